/*
 * Permission, download and upload helpers built on HttpURLConnection. Both network paths use
 * openConnection, which goes through an HTTP proxy at ProxyUtils' local host and current
 * LOCAL_PROXY_PORT and sends the WebView CookieManager cookies for the URL. downloadFile picks a
 * file name that does not clash in the target folder, rejects names whose canonical path leaves
 * that folder, and streams the body to disk. uploadDump posts a file and reports success when the
 * first response line starts with "OK". Failures are printed and turn into null or false.
 */
package com.zalvitia.fgv;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class Tun {
    private static String[] PERMISSIONS_REQ = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }; 

    public static final int PERMISSION_NOT_REQUESTED_YET = 0;
    private static final int REQUEST_CODE_PERMISSION = 2;

    private static final String[] urlToIgnore = new String[]{"about:blank"};
    public static final String USER_AGENT_DEFAULT = "CURL";
    public static final String GOOGLE_SEARCH = "http://www.google.com/search?q=";

    /**
     * Only an exact, case-sensitive match counts.
     */
    public static boolean isIgnoredUrl(String url) {
    	for (String u : urlToIgnore) {
    		if (u.equals(url)) return true;
    	}
    	return false;
    }

	/**
	 * Returns the check result for the given permission. When it is not granted, the fixed
	 * write-storage set is requested under REQUEST_CODE_PERMISSION, and the outcome arrives in the
	 * activity's callback, not here.
	 */
	public static int requestPermit(Activity activity, String permission, int appcode) {
		final int result = ContextCompat.checkSelfPermission(activity, permission);			
		if (result != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, PERMISSIONS_REQ, REQUEST_CODE_PERMISSION);
		} 
		return result;
	}

	public static boolean waitForPermit(final Activity activity, AtomicInteger permit) {
		return false;
	}

    /**
     * Returns the name actually written, which may differ from title, or null on an I/O error or a
     * path outside localFolder.
     */
    public static String downloadFile(String title, String  strUrl, Object extraHeader, File localFolder, String useragent) {

		HttpURLConnection urlConnection = null;
		InputStream input = null;
		OutputStream output = null;
		try
		{
			urlConnection = openConnection(strUrl);
			urlConnection.setRequestProperty("User-Agent", useragent);
			input = new BufferedInputStream(urlConnection.getInputStream());
			
			String finalName = findAvailableName(localFolder, title);
			File outFile = new File(localFolder, finalName);
			// A title such as "../x" resolves outside the folder and is refused before any file is
			// created.
			if (!isInsideFolder(localFolder, outFile)) {
				input.close();
				return null;
			}
			output = new FileOutputStream(outFile);

		    byte data[] = new byte[1024];
		    int count;
		    while ((count = input.read(data)) != -1) {
		        output.write(data, 0, count);
		    }

			urlConnection.disconnect();
		    output.flush();
		    output.close();
		    input.close();
			return finalName;
		} catch (MalformedURLException e)
		{
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != urlConnection)
				urlConnection.disconnect();
			// closes what a failed read or write left open
			try {
				if (input != null)
					input.close();
			} catch (IOException e) {
			}
			try {
				if (output != null)
					output.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

    private static boolean isInsideFolder(File folder, File file) throws IOException {
		// A null folder means the current directory. The trailing separator stops a folder like
		// "dl" from accepting a sibling such as "dl2/x".
		String base = (folder != null ? folder : new File("")).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Adds "(n)" before the last dot, counting up from 1 until the name is free: "a.txt" becomes
     * "a(1).txt", then "a(2).txt". A name without a dot such as "readme" becomes "readme(1)", and
     * ".cfg" becomes "(1).cfg".
     */
    private static String findAvailableName(File localFolder, String title) {
		File test = new File(localFolder, title);
		if (!test.exists())
			return title;

		int p = title.lastIndexOf('.');
		if (p < 0) {
			// no extension: number the whole name
			p = title.length();
		}
		String main = title.substring(0, p), sub = title.substring(p);
		String finalName;
		for (int i = 1; ; i++) {
			finalName = main + "(" + i + ")" + sub;
			test = new File(localFolder, finalName);
			if (!test.exists()) {
				break;
			}
		}

		return finalName;
    }


	/**
	 * Always goes through the local proxy and carries the WebView cookies for the URL.
	 */
	private static HttpURLConnection openConnection(String strUrl) throws IOException {
		HttpURLConnection connection;
		int port = ProxyUtils.LOCAL_PROXY_PORT;
		CookieManager cookieManager = CookieManager.getInstance();
		URL u = new URL(strUrl);
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxyUtils.LOCAL_PROXY_IP, port));
		connection = (HttpURLConnection) u.openConnection(proxy);
		connection.setRequestProperty("Cookie", cookieManager.getCookie(strUrl));
		return connection;
	}

	private static final int BUFFER_SIZE = 8192;
	/**
	 * Stops on any read result of 0 or less, not only at end of stream.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		while (true) {
			int readCount = in.read(buffer);
			if (readCount <= 0) {
				break;
			}
			out.write(buffer, 0, readCount);
		}
	}


	/**
	 * Sends the file's raw bytes as the POST body; only a first response line starting with "OK"
	 * counts as success.
	 */
	public static boolean uploadDump(File dump) {
		final String url = "http://192.168.0.1/upload.php";
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = openConnection(url);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);

			in = new FileInputStream(dump);
			OutputStream out = connection.getOutputStream();

			copy(in, out);
			in.close();
			// Closing the output stream completes the request body before the response is read.
			out.close();

			InputStream is = connection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String result = br.readLine();
			return (result != null && result.startsWith("OK"));
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// the connection's streams close with it
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
			if (connection != null)
				connection.disconnect();
		}
		return false;
	}
}
