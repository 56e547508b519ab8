/*
 * Checks a version endpoint for a newer release of the app, downloads the package with resume
 * support, verifies its MD5 and prompts the user to install it. An activity binds through
 * MyBinder, sets the loopback proxy port, then calls startUpdate. A worker thread runs check,
 * which parses a "ver,size,md5,url" reply and posts a result code to the main-thread handler;
 * _handleMessage then shows dialogs through ask, whose confirmation either starts download on
 * another worker thread or launches the installer. The flags m_bRun and volatile m_bStop are
 * shared between the activity-facing calls and the workers: workers poll m_bStop to cancel, and
 * stop resets the flags when a run ends. The foreground notification created in onCreate, the
 * progress updates and the result all use the id NT_ID, so each one replaces the last.
 */
package com.zalvitia.fgv;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;

public class UpdateService extends Service {
	/**
	 * When true, initConn connects without the proxy and download sleeps 100 ms after every chunk
	 * it reads.
	 */
	public static final boolean DEBUG = false;
	/**
	 * doNotify posts every type up to 100 (foreground, running and progress) on this
	 * low-importance channel; completed and failed results go on NC_ID2, which has high
	 * importance.
	 */
	private static final String NC_ID1 = "update1";
	private static final String NC_ID2 = "update2";
	static final int NT_ID = 999;

	/**
	 * Result codes that check and download post through sendMsg; _handleMessage handles them on
	 * the handler's thread.
	 */
	private static final int MSG_NEW = 1;
	private static final int MSG_FAIL = 2;
	private static final int MSG_NONEW = 3;
	private static final int MSG_SUCCESS = 4;

	/**
	 * Together with m_bMounted, this decides needCopy, which controls copying into the public
	 * Download folder.
	 */
	private static final boolean COPY_FILE = Util.V6P;
	/**
	 * ASK_DL is passed as bDL from MSG_NEW, so a new release first prompts for the download;
	 * ASK_CONT is stored in m_bAsk once the user confirms a dialog.
	 */
	private static final boolean ASK_DL = true;
	private static final boolean ASK_INSTALL = true;
	private static final boolean ASK_CONT = false;

	/**
	 * While this is null, initConn opens no connection, so every check or download attempt fails
	 * until setLocalProxyPort has been called.
	 */
	static Proxy PROXY = null;
	static final String UA = String.format("fgma (Linux; Android %s; %s Build/%s)", Build.VERSION.RELEASE, Build.MODEL, Build.ID);
	private static final String TAG = "upgrade";
	private static final String REFERER = "fgma " + TAG;
	private static final String VER_URL = "https://update-server.example/loc/admin/up/fgvpn.php";

	private ProgressDialog m_pd;

	/**
	 * Created together with the service, so _handleMessage runs on the main looper and can show
	 * dialogs; worker threads reach it only through sendMsg.
	 */
	private Handler m_h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			_handleMessage(msg.what, msg.arg1);
		}
	};

	private HttpURLConnection m_conn;
	private boolean m_bRun;
	/**
	 * Set from the main thread by stopUpdate and onUnbind, and read by the worker loops and by
	 * delay.
	 */
	private volatile boolean m_bStop;
	private boolean m_bAuto;
	private Thread m_thread;
	private String m_sMD5, m_sVer;
	/**
	 * m_sFile is m_sDir plus the name taken from the URL; m_sTemp is m_sFile plus "." and the
	 * expected MD5, so a partial file is tied to one exact build.
	 */
	private String m_sFile;
	private String m_sURL, m_sFileName, m_sTemp;
	/**
	 * Expected total size from the version reply; in download, a response whose resumed total
	 * differs from it discards the partial file.
	 */
	private int m_nFileSize;
	/**
	 * A 64 KiB buffer shared by the hashing, download and copy code; stop releases it.
	 */
	private byte[] m_buf;

	private NotificationChannel m_nc1, m_nc2;
	private PendingIntent m_pi1, m_pi2;

	/**
	 * m_bAsk is true while a dialog is pending and more than one activity was counted; m_bMounted
	 * records whether external storage was mounted in getDir.
	 */
	private boolean m_bAsk, m_bMounted;
	private String m_sDir;
	String m_sDLDir;

	private final IBinder mb = new MyBinder();

	public class MyBinder extends Binder
	{
		public UpdateService getService() {
			return UpdateService.this;
		}
	}

	// interface from Activity
	public void setLocalProxyPort(int nPort)
	{
		// Each call replaces the static proxy, so connections opened later go through an HTTP
		// proxy on the given loopback port.
		PROXY = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", nPort));
	}

	/**
	 * bAuto true suppresses the progress dialog and the "no new" and "failed" alerts; the run
	 * continues on a background thread started by update.
	 */
	public void startUpdate(boolean bAuto)
	{
		m_bRun = true;
		m_bStop = false;
		m_bAuto = bAuto;

		if( !bAuto )
			startPD();

		update(false);
	}

	void stopUpdate()
	{
		if( isRun() )
		{
			// Only raises the flag: workers notice it between reads or within one 100 ms step of
			// delay, and stop() runs once their loop ends.
			m_bStop = true;
		}
	}

	//interface end

	private void alert(int nId)
	{
		AppManager.launchPad().alert(getString(nId));
	}

	// show msg and response for check or download ok
	private void ask(boolean bDL)
	{
		// check if already download
		if( m_bAuto && bDL && isFileExist(m_sTemp) )
		{
			// The prompt is skipped, and download resumes through a Range request from the partial
			// file's length.
			doIt(bDL);
			return;
		}

		StringBuilder s = new StringBuilder(64);
		// The text gets a download or install verb and the version; the install prompt also shows
		// the final file path.
		s.append(String.format(getString(R.string.new_release), getString(bDL?R.string.download:R.string.install), m_sVer));

		if( !bDL )
		{
			s.append("\n\n");
			s.append(m_sFile);
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if( which == DialogInterface.BUTTON_POSITIVE )
				{
					m_bAsk = ASK_CONT;

					// requestSP returns true when it has asked for write permission; the download
					// then resumes through afterRequestSP. The install prompt never asks.
					if( !bDL || !requestSP() )
						doIt(bDL);
				}
				else
					stop();
			}
		};

		new AlertDialog.Builder(AppManager.currentActivity()).setTitle(R.string.confirm)
			.setPositiveButton(R.string.ok, listener)
			.setNegativeButton(R.string.cancel, listener)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					stop();
				}
			})
			.setCancelable(false)
			.setMessage(s)
			.show();

		// Set after show(); isRun stops the run if AppManager.size() later drops to one while this
		// is still true.
		m_bAsk = AppManager.size() > 1;
	}

	/**
	 * Makes up to three attempts. nRes ends as -1 on failure, 0 when no newer version exists, 1
	 * when a newer file must be fetched or installed, and 2 when a verified package is ready.
	 */
	private void check()
	{
		long nStart = Util.rnow();
		InputStream is = null;
		byte[] buf = null;
		int nRes = -1;

		for(int i = 0; i < 3; i++)
		{
			try
			{
				m_conn = null;

				// Retries wait about one second first and give up at once if a stop was requested.
				if( i > 0 && delay() )
					break;

				initConn(VER_URL);

				m_conn.connect();

				if( m_bStop )
					break;

				int nRespCode = m_conn.getResponseCode();
				if( nRespCode != HttpURLConnection.HTTP_OK )
				{
					continue;
				}

				int nLength = m_conn.getContentLength();
				// unknown length falls back to a 256 byte buffer
				boolean bLengthRequired = nLength >= 0;
				// When the length is known, replies shorter than 40 bytes are retried.
				if( bLengthRequired && nLength < 40 )
					continue;

				buf = new byte[bLengthRequired?nLength:256];
				is = m_conn.getInputStream();
				nLength = is.read(buf);
				// Takes a single read: for a reply declared as 80 bytes, a read returning 60 is
				// retried rather than completed.
				if( bLengthRequired && nLength != buf.length )
					continue;

				// format: ver,size,md5,url
				String[] as = new String(buf, 0, nLength).trim().split(",", -1);
				nLength = as.length;
				// The -1 limit keeps empty trailing fields, so "1.2,,," still splits into four;
				// any other count breaks out with nRes still -1.
				if( nLength != 4 )
				{
					break;
				}

				nRes = 0;
				m_sVer = as[0];
				String s = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;

				// An equal or older version, or a matching version already installed under a
				// similar label, counts as no update (nRes 0).
				if( compareVer(m_sVer, s) <= 0 || hasInstalled() )
				{
					break;
				}

				m_nFileSize = getInt(as[1]);
				m_sMD5 = as[2];
				m_sURL = as[3];

				// For a URL ending in "/fgvpn-2.apk" and m_sDir "/d/", m_sFile becomes
				// "/d/fgvpn-2.apk" and m_sTemp becomes "/d/fgvpn-2.apk.<md5>".
				m_sFileName = m_sURL.substring(m_sURL.lastIndexOf('/') + 1);
				StringBuilder so = new StringBuilder(64);
				so.append(m_sDir);
				so.append(m_sFileName);
				m_sFile = so.toString();
				so.append('.');
				so.append(m_sMD5);
				m_sTemp = so.toString();

				nRes = 1;
				// check if the temp file is already complete
				if( m_nFileSize > 0 && m_nFileSize == getFileSize(m_sTemp) )
				{
					// A full-size temp file whose hash matches is renamed and reported as
					// MSG_SUCCESS; one that does not match is deleted, so the download starts from
					// zero.
					if( checkApk(true) )
					{
						renameFile();
						nRes = 2;
					}
					else
						delFile(m_sTemp);
				}
				break;
			}
			catch(Exception e)
			{
			}
			finally
			{
				try
				{
					if( is != null )
						is.close();
				}
				catch(Exception e)
				{
				}

				// Runs for every attempt, including those that break, so each connection is closed
				// before a retry or exit.
				disconnect();
			}
		}

		closePD();

		if( !m_bAuto )
		{
			long nLength = Util.rnow() - nStart;
			// A manual check that finished in under 500 ms waits 300 ms before posting its result.
			if( nLength < 500 )
			{
				try
				{
					Thread.sleep(300);
				}
				catch(Exception e){}
			}
		}

		if( nRes > 0 )
			sendMsg(nRes<=1?MSG_NEW:MSG_SUCCESS);
		else
		{
			if( !m_bAuto )
				sendMsg(nRes>=0?(MSG_NONEW):MSG_FAIL);
			stop();
		}
	}

	/**
	 * With bDeep false this returns true without reading anything. With bDeep true it hashes
	 * m_sTemp, and %032x keeps leading zeros, so the server's digest must be exactly 32 lowercase
	 * hex digits to match. Any read error gives false.
	 */
	private boolean checkApk(boolean bDeep)
	{
		if( bDeep )
		{
			boolean bRes = false;

			try
			{
				MessageDigest md = MessageDigest.getInstance("MD5");

				FileInputStream fis = new FileInputStream(new File(m_sTemp));
				byte[] buf = getBuf();
				int nLength;

				while( (nLength = fis.read(buf)) != -1 )
					md.update(buf, 0, nLength);

				fis.close();

				bRes = m_sMD5.equals(String.format("%032x", new BigInteger(1, md.digest())));
			}
			catch(Exception e)
			{
			}

			if( !bRes )
				return false;
		}

		return true;
	}

	private void closePD()
	{
		if( m_pd != null )
		{
			m_pd.dismiss();
			m_pd = null;
		}
	}

	private static boolean delFile(String sFile)
	{
		return new File(sFile).delete();
	}

	/**
	 * bTemp true removes "fgvpn" partial files (names containing ".apk."); false removes finished
	 * ".apk" files that already exist under the same name in the Download folder. The current
	 * m_sFileName is always kept.
	 */
	private void delTemp(boolean bTemp)
	{
		File[] files = new File(m_sDir).listFiles();
		if( files == null )
			return;
		for(int i = files.length - 1; i >= 0; i--)
		{
			String s = files[i].getName();
			if( s.startsWith("fgvpn")
				&& !s.equals(m_sFileName)
				&& (bTemp?s.contains(".apk."):s.endsWith(".apk"))
				&& (bTemp || isFileExist(m_sDLDir + s)) )
				files[i].delete();
		}
	}

	/**
	 * Waits up to one second in 100 ms steps and returns true as soon as a stop is requested.
	 */
	private boolean delay()
	{
		for(int n = 0; n < 10 && !m_bStop; n++)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e){}
		}

		return m_bStop;
	}

	private void disconnect()
	{
		if( m_conn != null )
		{
			m_conn.disconnect();
			m_conn = null;
		}
	}

	private void doIt(boolean bDL)
	{
		if( bDL )
			update(true);
		else
			install();
	}

	/**
	 * Makes up to 20 attempts. Each one resumes from the temp file's current length, so bytes
	 * received before a failure are kept.
	 */
	private void download()
	{
		if( m_bStop )
		{
			stop();
			return;
		}

		boolean bRes = false;
		int nLength, nTotalLength = 0, nStart, nPrev = 0;
		long nLastNotify;
		InputStream is = null;
		OutputStream os = null;

		m_conn = null;

		for(int i = 0; i < 20; i++)
		{
			try
			{
				m_conn = null;

				if( i > 0 && delay() )
					break;

				nStart = (int)getFileSize(m_sTemp);
				initConn(m_sURL);

				if( nStart > 0 )
				{
					m_conn.setRequestProperty("Range", "bytes=" + nStart + "-");
				}

				m_conn.connect();

				if( m_bStop )
					break;

				int nRespCode = m_conn.getResponseCode();
				// Accepts 200 or 206 with a known length; nTotalLength then holds the length of
				// the remaining bytes only.
				if( nRespCode != HttpURLConnection.HTTP_OK
					&& nRespCode != HttpURLConnection.HTTP_PARTIAL
					|| (nTotalLength = m_conn.getContentLength()) < 0 )
				{
					continue;
				}

				nTotalLength += nStart;
				// check length again
				if( m_nFileSize != nTotalLength )
				{
					delFile(m_sTemp);
					continue;
				}

				// The long multiply avoids int overflow: 300000 * 100 / 1000000 gives a starting
				// value of 30 percent.
				nPrev = nStart > 0 ? (int)(nStart * 100L / nTotalLength) : 0;

				// A fresh start clears partial files left by other versions; the current temp file
				// is empty at this point.
				if( nStart == 0 )
					delTemp(true);

				nLength = nStart;
				doNotify(nPrev);
				nLastNotify = Util.rnow();
				byte[] buf = getBuf();
				if( nStart < nTotalLength )
				{
					int nLastLength = nPrev;
					os = new FileOutputStream(new File(m_sTemp), true);

					is = m_conn.getInputStream();
					// nPrev is reused here as the byte count of each chunk.
					while(!m_bStop && (nPrev = is.read(buf)) != -1)
					{
						os.write(buf, 0, nPrev);
						nLength += nPrev;

						int n = (int)(nLength * 100L/nTotalLength);
						// notify on percent change, at most every 333 ms
						if( nLastLength != n && Util.rnow() - nLastNotify > 333 )
						{
							doNotify(n);
							nLastNotify = Util.rnow();
							nLastLength = n;
						}

						if( DEBUG )
							Thread.sleep(100);
					}

					os.flush();
					os.close();
				}

				// A stopped or short transfer falls through to another attempt, whose delay ends
				// the loop if stopped. A completed file that fails the hash is deleted and not
				// retried.
				if( nLength == nTotalLength )
				{
					if( (bRes = checkApk(true)) )
						renameFile();
					else
						delFile(m_sTemp);
					break;
				}
			}
			catch(Exception e)
			{
			}
			finally
			{
				try
				{
					if( is != null )
						is.close();
				}
				catch(Exception e){}

				try
				{
					if( os != null )
					{
						os.flush();
						os.close();
					}
				}
				catch(Exception e){}

				disconnect();
			}
		}

		// 101 shows the completed notice; -1 (stopped) shows the running title with empty text;
		// 102 shows the failed notice.
		doNotify(bRes?101:m_bStop?-1:102);

		if( bRes )
			sendMsg(MSG_SUCCESS);
		else
			stop();
	}

	private byte[] getBuf()
	{
		if( m_buf == null )
			m_buf = new byte[64*1024];
		return m_buf;
	}

	private void getDir()
	{
		m_bMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		m_sDLDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/";

		// Without mounted storage, the app's internal files directory is used; otherwise the
		// Download folder when Util.V6P is false, else the app's external files directory.
		m_sDir = m_bMounted?(!Util.V6P?m_sDLDir:getExternalFilesDir(null).getAbsolutePath()+"/"):(getFilesDir().getAbsolutePath()+"/");

		mkDir(m_sDir);
	}

	private static long getFileSize(String sFile)
	{
		return new File(sFile).length();
	}

	// dotted versions compare part by part, so 1.10 is newer than 1.9
	private static int compareVer(String sVer1, String sVer2)
	{
		String[] as1 = sVer1.split("\\."), as2 = sVer2.split("\\.");
		for(int i = 0; i < as1.length || i < as2.length; i++)
		{
			// Missing parts count as zero and non-numeric parts parse as zero, so "1.2" equals
			// "1.2.0" and "2.1b" compares like "2.0".
			int n = Integer.compare(i < as1.length ? getInt(as1[i]) : 0, i < as2.length ? getInt(as2[i]) : 0);
			if( n != 0 )
				return n;
		}
		return 0;
	}

	private static int getInt(String sInt)
	{
		try
		{
			return Integer.parseInt(sInt);
		}
		catch(Exception e){return 0;}
	}

	private boolean hasInstalled()
	{
		// app name without trailing digits
		String sUpdate = getString(R.string.app_name);
		// A label such as "App12" becomes "App"; an all-digit label leaves an empty prefix that
		// every label starts with.
		int nLen = sUpdate.length() - 1;
		for(; nLen >= 0; nLen--)
		{
			char c = sUpdate.charAt(nLen);
			if( c < '0' || c > '9' )
				break;
		}
		sUpdate = sUpdate.substring(0, nLen + 1);

		String sApp;
		PackageManager pm = getApplicationContext().getPackageManager();
		List<PackageInfo> list = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		for(int i = list.size() - 1; i >= 0; i--)
		{
			PackageInfo pi = list.get(i);
			sApp = pi.applicationInfo.loadLabel(pm).toString();

			// Matches any installed package, not only this one, whose label has the prefix and
			// whose versionName equals the advertised version.
			if( sApp != null && sApp.startsWith(sUpdate) && m_sVer.equals(pi.versionName) )
			{
				return true;
			}
		}

		return false;
	}

	private void initConn(String sURL) throws IOException
	{
		if( PROXY == null )
			return;

		m_conn = DEBUG?(HttpURLConnection)new URL(sURL).openConnection():(HttpURLConnection)new URL(sURL).openConnection(PROXY);
		// Connect timeout is 10 s and read timeout 20 s; caches are off so every check reaches the
		// server.
		m_conn.setConnectTimeout(10000);
		m_conn.setReadTimeout(20000);
		m_conn.setUseCaches(false);
		m_conn.setRequestProperty("User-Agent", UA);
		m_conn.setRequestProperty("Referer", REFERER);
	}

	private void install()
	{
		if( Util.V8P && !getPackageManager().canRequestPackageInstalls() )
		{
			// The path is kept under sp_apk in the Util.SPN_APK preferences before the permission
			// screen opens with request code 20.
			SharedPreferences.Editor e = getSharedPreferences(Util.SPN_APK, Context.MODE_PRIVATE).edit();
			e.putString("sp_apk", m_sFile);
			e.commit();
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
			AppManager.currentActivity().startActivityForResult(intent, 20);
		}
		else
			install(m_sFile);

		// Either way the run ends here.
		stop();
	}

	static void install(String sFile)
	{
		File file = new File(sFile);
		Intent intent = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Context context = AppManager.currentActivity();
		if( Util.V7P )
		{
			String sProvider = context.getPackageName() + ".fileProvider";
			// Shares the file through the FileProvider authority "<package>.fileProvider" with a
			// read grant; any failure to start the installer is ignored.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).setDataAndType(FileProvider.getUriForFile(context, sProvider, file), "application/vnd.android.package-archive");
		}
		else
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		try
		{
			context.startActivity(intent);
		}
		catch(Exception e){}
	}

	private static boolean isFileExist(String sFile)
	{
		return new File(sFile).exists();
	}

	private static boolean mkDir(String sDir)
	{
		File dir = new File(sDir);

		if (!dir.exists())
			return dir.mkdirs();
		return true;
	}

	private boolean needCopy()
	{
		return COPY_FILE && m_bMounted;
	}

	private void renameFile()
	{
		// The public copy is attempted only after a successful rename; old finished packages are
		// then cleared whenever copying applies.
		if( new File(m_sTemp).renameTo(new File(m_sFile)) )
			copyToDownload();

		if( needCopy() )
			delTemp(false);
	}

	private boolean requestSP()
	{
		if( needCopy() && needSP() )
		{
			// Returns true once permission has been requested, so the caller waits; the download
			// resumes through afterRequestSP.
			AppManager.currentActivity().requestPermissions(Util.P_WRITE, 136);
			return true;
		}

		return false;
	}

	private void sendMsg(int nType)
	{
		m_h.sendEmptyMessage(nType);
	}

	private void startPD()
	{
		m_pd = ProgressDialog.show(AppManager.launchPad(), null, getString(R.string.checking_upgrade), false, false, null);
	}

	private void stop()
	{
		m_bRun = false;
		// m_bStop is cleared too, so a stop request cannot carry over into the next startUpdate.
		m_bStop = false;
		m_bAsk = false;
		m_buf = null;
	}

	private void update(final boolean bDL)
	{
		// Every call starts a new thread; m_thread keeps the latest one so that onUnbind can
		// interrupt it.
		m_thread = new Thread(){public void run(){
			if( bDL )
				download();
			else
				check();
			}};
		m_thread.start();

		if( bDL )
			Util.toast(R.string.download_upgrade);
	}

	// interface
	void afterRequestSP()
	{
		doIt(true);
	}

	void copyToDownload()
	{
		if( !needCopy() )
			return;

		// Copies only when no permission is needed and no file of that name already exists in
		// Download.
		if( !needSP() && !isFileExist(m_sDLDir + m_sFileName) )
			copyToDownload(m_sFile, m_sFileName, false);
	}

	/**
	 * With bStr true, sSrc is written as text in the default charset instead of being read as a
	 * path. From Util.V10P on, a MediaStore Downloads entry is inserted; a null URI or any
	 * exception returns false.
	 */
	boolean copyToDownload(String sSrc, String sFile, boolean bStr)
	{
		InputStream is = null;
		OutputStream os = null;

		try
		{
			if( Util.V10P )
			{
				ContentResolver cr = getContentResolver();
				ContentValues values = new ContentValues();
				values.put(MediaStore.Downloads.DISPLAY_NAME, sFile);
				boolean bApk = sFile.endsWith(".apk");
				if( bApk )
					values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.android.package-archive");

				Uri uri = cr.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
				if( uri == null )
					return false;
				os = cr.openOutputStream(uri);
			}
			else
				os = new FileOutputStream(m_sDLDir + sFile);
			if( !bStr )
			{
				is = new FileInputStream(sSrc);
				int nLength;
				byte[] buf = getBuf();
				while( (nLength = is.read(buf)) > 0 )
					os.write(buf, 0, nLength);
			}
			else
			{
				os.write(sSrc.getBytes());
			}

			os.flush();
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			try
			{
				if( is != null )
					is.close();
			}
			catch(Exception e){}

			try
			{
				if( os != null )
					os.close();
			}
			catch(Exception e){}
		}

		return true;
	}

	void doNotify(int nType)
	{
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Types: -2 foreground, -1 running, 0 to 100 progress percent, 101 completed, 102 failed.
		String sChannelId = nType<=100?NC_ID1:NC_ID2;
		if( Util.V8P )
		{
			// Both channels are created once, on the first call, and reused afterwards.
			if( m_nc1 == null )
			{
				m_nc1 = new NotificationChannel(NC_ID1, getString(R.string.freegate), NotificationManager.IMPORTANCE_LOW);
				m_nc1.setShowBadge(false);
				nm.createNotificationChannel(m_nc1);

				m_nc2 = new NotificationChannel(NC_ID2, getString(R.string.update_result), NotificationManager.IMPORTANCE_HIGH);
				m_nc2.setShowBadge(true);
				nm.createNotificationChannel(m_nc2);
			}
		}
		NotificationCompat.Builder nb = new NotificationCompat.Builder(this, sChannelId);
		Notification nt;
		String sMsg;

		if( m_pi1 == null )
		{
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(this, StartActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			m_pi1 = PendingIntent.getActivity(this, 0, intent, 0);

			intent = new Intent(this, NotifyClickReceiver.class);
			m_pi2 = PendingIntent.getBroadcast(this, 0, intent, 0);
		}

		int nIcon = R.drawable.ic_launcher;
		if( nType < 0 )
			sMsg = "";
		else if( nType <= 100 )
		{
			sMsg = getString(R.string.downloading) + " " + m_sFileName + " " + nType + "%";
			nb.setProgress(100, nType, false);
			nIcon = android.R.drawable.stat_sys_download;
		}
		else
		{
			sMsg = getString(nType==101?R.string.download_completed:R.string.download_failed) + ' ' + m_sFileName;
			nb.setDefaults(NotificationCompat.DEFAULT_SOUND);

			nIcon = nType == 101 ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error;
		}

		nb.setContentTitle(nType < 0 ? String.format(getString(R.string.freegate_running), Util.m_sAppLabel) : getString(R.string.freegate_upgrade))
			.setContentText(sMsg)
			.setWhen(System.currentTimeMillis())
			.setOngoing(true)
			.setSmallIcon(nIcon)
			.setContentIntent(nType <= 100 ? m_pi1 : m_pi2);

		nt = nb.build();

		if( nType == -2 )
		{
			startForeground(NT_ID, nt);
		}
		else
			nm.notify(NT_ID, nt);
	}

	public boolean isRun()
	{
		// Ends a run whose pending dialog was left once only one activity is counted.
		if( m_bAsk && AppManager.size() == 1 )
			stop();

		return m_bRun;
	}

	boolean needSP()
	{
		return Util.V6_9 && checkSelfPermission(Util.P_WRITE[0]) != PackageManager.PERMISSION_GRANTED;
	}
	// interface end

	@Override
	public IBinder onBind(Intent intent)
	{
		return mb;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Cancels any worker, breaks its connection and interrupts its thread; pending handler
		// messages are dropped so no dialog appears after the unbind.
		if( !m_bStop )
		{
			m_bStop = true;
			disconnect();
			if( m_thread != null )
				m_thread.interrupt();
		}

		m_h.removeCallbacksAndMessages(null);
		stopForeground(true);

		return super.onUnbind(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		getDir();

		doNotify(-2);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The service is not recreated after the process is killed.
		return START_NOT_STICKY;
	}

	// handler
	void _handleMessage(int nType, int nTag)
	{
		switch(nType)
		{
		case MSG_NONEW:
			alert(R.string.check_nonew);
			return;

		case MSG_FAIL:
			alert(R.string.check_failed);
			return;

		case MSG_SUCCESS:
			ask(false);
			return;

		case MSG_NEW:
			// Without a final file the user is asked to download; auto mode leaves an existing
			// file alone; otherwise checkApk(false) returns true, so the user is offered the
			// existing file to install.
			if( !isFileExist(m_sFile) )
			{
				ask(ASK_DL);
				return;
			}
			else if( m_bAuto )
			{
				stop();
				return;
			}
			else if( !checkApk(false) )
			{
				delFile(m_sFile);
				stop();
			}
			else
				ask(false);
			return;

		default:
			return;
		}
	}
}
