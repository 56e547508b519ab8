/*
 * Static helpers shared across the app: version flags, preference keys, theme switching,
 * clipboard, pixel conversion, URL checks, file-name repair and two reusable toasts. createToast
 * must run before any toast, toast2 or hideToast call, because it creates both Toast objects and
 * fills in the app version and label the rest of the app reads.
 */
package com.zalvitia.fgv;

import android.Manifest;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import java.text.SimpleDateFormat;
import java.util.Locale;

/*
 * 应用工具类
 */
public class Util {
	static final String PREF_THEME = "sp_theme";
	static final String PREF_ALERT = "alert";
	static final String PREF_BLANKPAGE = "sp_blankpage";
	static final String PREF_BACKKEY = "sp_backkey";

	/**
	 * Last value given to setTheme: 0 follows the system, 1 forces light, any other value forces
	 * dark.
	 */
	static int m_nTheme;

	static String m_sAppVer, m_sAppLabel;

	// 4.1-16, 4.2-17, 4.3-18, 4.4-19, 5.0-21, 5.1-22, 6.0-23, 7.0-24
	// 7.1-25, 8.0-26, 8.1-27, 9.0-28, 10-29, 11-30
	static final int SDK_INT = android.os.Build.VERSION.SDK_INT;
	static final int OS = SDK_INT;
	/**
	 * Each flag is true from that release upward, e.g. OS > 20 means API 21 (5.0) or later; V6_9
	 * covers API 23 through 28.
	 */
	static final boolean V5P = OS > 20;
	static final boolean V6P = OS > 22;
	static final boolean V7P = OS > 23;
	static final boolean V71P = OS > 24;
	static final boolean V8P = OS > 25;
	static final boolean V9P = OS > 27;
	static final boolean V10P = OS > 28;
	static final boolean V6_9 = V6P && !V10P;

	static final String SPN_APK = "apk";

	/**
	 * m_toast is short and m_toast2 long; reusing one instance of each lets a new message replace
	 * the one on screen.
	 */
	private static Toast m_toast, m_toast2;

	static void copyText(Context context, String copy) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("Copied Text", copy));
	}

	static void createToast(Context context) {
		m_toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		m_toast2 = Toast.makeText(context, "", Toast.LENGTH_LONG);
		try {
			m_sAppVer = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS)
					.versionName;
		} catch (Exception e) {
			// If the lookup fails the label becomes the app name followed by a lone space.
			m_sAppVer = "";
		}
		m_sAppLabel = context.getString(R.string.app_label) + ' ' + m_sAppVer;
	}

	static String getTimestamp() {
		// Gives an underscore, fourteen digits from year down to second in local time, and a
		// trailing dot.
		return new SimpleDateFormat("_yyyyMMddHHmmss.", Locale.US).format(System.currentTimeMillis());
	}

	static void hideToast() {
		m_toast.cancel();
		m_toast2.cancel();
	}

	static int dp2px(Context ctx, float dp) {
		// Adding 0.5 before truncating rounds to nearest, e.g. 10dp at density 2.625 is 26.25 +
		// 0.5 = 26.75, giving 26.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	static boolean isLandScape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	static boolean isTV(Context context) {
		return ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE))
				.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	/**
	 * A ".bin" name is swapped for the URL's last path segment when that segment has a 2 to 4
	 * character extension and the same stem, e.g. "setup.bin" with ".../setup.apk" becomes
	 * "setup.apk"; any other input is returned unchanged.
	 */
	public static String rectifyFileName(String oldName, String url) {
		String name;
		if (oldName.endsWith(".bin")) {
			int pos = url.lastIndexOf('/');
			if (pos > 7) {
				name = url.substring(pos + 1);
				final int dot = name.lastIndexOf('.');
				pos = name.length() - dot - 1;
				if (dot > 0 && pos > 1 && pos < 5 && oldName.equals(name.substring(0, dot) + ".bin")) {
					oldName = name;
				}
			}
		}
		return oldName;
	}
	
	public static long rnow() {
		// Boot-relative milliseconds that keep counting in deep sleep and ignore wall-clock
		// changes.
		return SystemClock.elapsedRealtime();
	}

	static void setTheme(int theme) {
		m_nTheme = theme;
		AppCompatDelegate.setDefaultNightMode(theme == 0 ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
				: (theme == 1 ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES));
	}

	static void toast(int stringId) {
		toast(stringId, false);
	}

	/**
	 * The other toast is cancelled first so only one message shows at a time.
	 */
	private static void toast(int stringId, boolean bLong) {
		(bLong ? m_toast : m_toast2).cancel();
		final Toast toast = bLong ? m_toast2 : m_toast;
		toast.setText(stringId);
		toast.show();
	}

	static void toast(String msg, boolean bLong) {
		(bLong ? m_toast : m_toast2).cancel();
		final Toast toast = bLong ? m_toast2 : m_toast;
		toast.setText(msg);
		toast.show();
	}

	static void toast2(int stringId) {
		toast(stringId, true);
	}

	static boolean validURL(String url) {
		// Case-sensitive prefix check; null counts as invalid.
		return (url != null) && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://"));
	}

	static final String SPN_LIST = "list";
	static final String PREF_SELECTION = "player_selection";
	static final boolean LOG = false;
	public static final boolean DEBUG = UpdateService.DEBUG;
	static final String PAGE_NOT_OPEN = "网页无法打开";
	static final String[] P_WRITE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
}
