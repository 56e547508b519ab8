/*
 * Runs a browser whose pages go through a VPN and local proxy provided by a bound service.
 * onCreate shows a connecting dialog and binds the VPN and update services. Once the VPN service
 * reports its status, the activity asks for VPN consent, and only after the VPN is on does
 * createUI inflate the layout and open the first tab. Tabs are MyWebView instances in the static
 * list webviewmap, selected by the static index curWebView. Only the current tab is attached to
 * the wv_group container, and setNewCurWebView swaps views on each switch. Handlers that touch
 * views check isUiReady, because those views are null until createUI finishes.
 */
package com.zalvitia.fgv;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalvitia.fgv.service.DownloadService;
import com.zalvitia.fgv.service.FgVpnService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Also receives editor actions from the URL field and from the two fields of the add-bookmark
 * dialog. Views, tabs and the database are held in static fields, so every static helper here
 * works on the single shared tab set.
 */
public final class LaunchPad extends BaseActivity implements OnEditorActionListener {
	/**
	 * When true, every navigation first sets the page's initial scale to currScale * 100, so a
	 * currScale of 1.5 gives setInitialScale(150).
	 */
	public static boolean bKeepScale = false;
	AlertDialog downloadDialog;
	private static final String FB_FILE = "fg_feedback.txt";
	private static final String TAG = "launch";
	private static Button btnClose;
	/**
	 * A find() match on this pattern treats typed text as an address; text with no match is turned
	 * into a search URL by onEditorAction and sendQuery.
	 */
	private static final String url_regex = "^[(http|ftp|https)://]*[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?";
	private static final Pattern urlPattern = Pattern.compile(url_regex);
	protected static boolean bScaled, isDebuggable = false;
	protected static ImageButton cancelSmall, refresh;
	protected static CookieManager cookiemgr = null;
	protected static float currScale = 1;
	/**
	 * Index into webviewmap of the visible tab. It is -1 while no tab exists, and curWV() must not
	 * be called in that state.
	 */
	protected static int curWebView = -1, screenWidthPX = 0;
	protected static ProgressBar progressBar;
	protected static View searchview, searchviewsmall, searchviewlarge, menuview;
	protected static int snapshot_compress_size = 2;
	protected static MyEditText urlText;
	protected static EditText urlTextSmall;
	/**
	 * Tabs in display order. Only the entry at curWebView is attached to the view tree; the others
	 * stay detached until setNewCurWebView attaches them.
	 */
	protected static ArrayList<MyWebView> webviewmap = new ArrayList<>();
	protected final static boolean bDangerMode = false;
	protected static SharedPreferences m_sp;
	protected static TextView tabtextview;
	protected static LocalStoreDB db = null;
	/**
	 * Filled from the bookmark dialog fields when the keyboard action is pressed; updateBookmark
	 * reads the fields directly rather than these values.
	 */
	private String abUrl = null, abTitle = null;
	private PopupWindow pwtool = null, pwaddbookmark = null, pwhistory = null,
			pwbookmark = null;
	private Context appcontext;
	private InputMethodManager imm;
	protected ImageButton ibForward;
	private HistoryAdapter historyArrayAdapter = null,
			bkArrayAdapter = null;
	private EditText gAbtitleText;
	private EditText gAburlText;
	/**
	 * Times of the last two unmatched key-downs, used by dispatchKeyEvent to detect two-key D-pad
	 * chords.
	 */
	private long m_lLastKeyTime, m_lLastKeyTime2;
	private boolean m_bBlankPage, m_bNightMode;
	/**
	 * m_nBackKey comes from preferences in checkOptions; m_nLastKeyCode is the first key of a
	 * possible chord.
	 */
	private int m_nBackKey, m_nLastKeyCode;
	private String m_sFeedback;
	public UpdateService m_us = null;
	/**
	 * Sets m_us when the update service binds and clears it on disconnect. Callers such as
	 * startManualUpdate and saveFeedback dereference m_us, so they assume binding has completed.
	 */
	private ServiceConnection m_upgConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			UpdateService.MyBinder binder = (UpdateService.MyBinder) service;
			m_us = binder.getService();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			m_us = null;
		}

	};
	private FgVpnService vpnService;
	protected ToggleButton vpnSwitch;
	private AlertDialog startDialog = null;
	private TextView tvTitle;
	private boolean isUiReady = false;
	/**
	 * A download held back while the storage permission request is pending;
	 * onRequestPermissionsResult runs it on grant and drops it on denial.
	 */
	private Runnable pendingDownload;
	/**
	 * On connect, stores the service and starts observing its status through onServiceAvailable. A
	 * disconnect leaves vpnService set, so askExit, exitApp and createUI keep using that
	 * reference.
	 */
	private ServiceConnection m_VpnConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			FgVpnService.LocalBinder binder = (FgVpnService.LocalBinder) service;
			vpnService = binder.getService();
			onServiceAvailable();
		}

		public void onServiceDisconnected(ComponentName arg0) {
		}

	};
	/**
	 * Opens a dialog for the tapped history row. Browse closes the history popup and loads the URL
	 * in the current tab, delete removes the URL from the database and the row from the adapter,
	 * and back only closes the dialog.
	 */
	AdapterView.OnItemClickListener historyClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			view.setTag(parent);
			final History history = (History) parent.getItemAtPosition(position);
			AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
			alertDialog.setCancelable(false);
			alertDialog.setMessage(history.getTitle());
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					appcontext.getResources().getText(R.string.browse).toString(),
					new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							pwhistory.dismiss();
							loadpage(curWV(), history.getUrl());
						}
					});
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
					appcontext.getResources().getText(R.string.delete).toString(),
					new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							db.deleteHistory(history.getUrl());
							if (historyArrayAdapter != null) {
								historyArrayAdapter.remove(history);
								historyArrayAdapter.notifyDataSetChanged();
							}
							dialog.dismiss();
						}
					});
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					appcontext.getResources().getText(R.string.back).toString(),
					new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alertDialog.show();
		}
	};
	/**
	 * Same three-button dialog as for history, applied to the tapped bookmark row and the bookmark
	 * popup.
	 */
	AdapterView.OnItemClickListener bookmarkClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			view.setTag(parent);
			final Bookmark bookmark = (Bookmark) parent.getItemAtPosition(position);
			AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
			alertDialog.setCancelable(false);
			alertDialog.setMessage(bookmark.getTitle());
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					appcontext.getResources().getText(R.string.browse).toString(),
					new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							pwbookmark.dismiss();
							loadpage(curWV(), bookmark.getUrl());
						}
					});
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
					appcontext.getResources().getText(R.string.delete).toString(),
					new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							db.deleteBookmark(bookmark.getUrl());
							bkArrayAdapter.remove(bookmark);
							bkArrayAdapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					});
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					appcontext.getResources().getText(R.string.back).toString(),
					new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alertDialog.show();
		}
	};
	/**
	 * showMenu leaves out the last entry of this array, so the log item is never listed although
	 * selectMenu handles it.
	 */
	private static final int[] MENU_MORE = { R.string.settings,
			R.string.help, R.string.about, R.string.log };
	private static final int[] MENU_LOG = { R.string.clear_log };

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void alert(int nResMsg, Runnable onClose) {
		alert(getString(nResMsg), onClose);
	}

	/**
	 * The dialog cannot be cancelled, so the callback runs only through OK; exitApp and the
	 * failure path depend on this.
	 */
	private void alert(String msg, Runnable onClose) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.alert)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
						if (onClose != null) {
							onClose.run();
						}

					}).show();
	}

	/**
	 * Lists every entry of the current tab's back/forward history, using the title or else the
	 * URL, and appends the URL when the title is the not-opened marker. The current entry gets ":
	 * " and the others ". ". Picking an entry moves by the offset from the current one: with five
	 * entries and the current index 3, picking index 1 calls goBackOrForward(-2).
	 */
	private void allPage() {
		hideMenuBar();
		final MyWebView wv = curWV();
		final WebBackForwardList currentList = wv.copyBackForwardList();
		final int size = currentList.getSize();
		final int nCurrentIndex = currentList.getCurrentIndex();

		final String[] items = new String[size];
		for (int i = 0; i < size; i++) {
			WebHistoryItem item = currentList.getItemAtIndex(i);
			String strText = item.getTitle();
			if ((strText == null) || (strText.length() == 0)) {
				strText = item.getUrl();
			} else if (strText.equals(Util.PAGE_NOT_OPEN)) {
				strText += "\n" + item.getUrl();
			}
			items[i] = (i + 1) + ((i == nCurrentIndex) ? ": " : ". ") + strText;
		}
		new AlertDialog.Builder(this)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (which != nCurrentIndex) {
							wv.goBackOrForward(which - nCurrentIndex);
						}
					}
				}).setTitle(getString(R.string.openpage) + " (" + (nCurrentIndex + 1) + "/" + size + ")")
				.setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Lists all tabs by title or URL and switches to the chosen one with gotoTab. The title shows
	 * the current position, for example "(2/4)" when curWebView is 1 of 4 tabs.
	 */
	private void allTab() {
		hideMenuBar();

		final int size = webviewmap.size();

		final String[] items = new String[size];
		for (int i = 0; i < size; i++) {
			String strText = getPageTitle(i, false);
			if ((strText == null) || (strText.length() == 0)) {
				strText = getString(R.string.newtab);
			} else if (strText.equals(Util.PAGE_NOT_OPEN)) {
				strText += "\n" + webviewmap.get(i).currentUrl;
			}
			items[i] = (i + 1) + ((i == curWebView) ? ": " : ". ") + strText;
		}
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						gotoTab(which);
					}
				}).setTitle(getString(R.string.opentab) + " (" + (curWebView + 1) + "/" + size + ")")
				.setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * OK calls saveFeedback(true), which may still first ask for storage permission.
	 */
	private void askSave(String msg) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.confirm)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveFeedback(true);
					}
				})
				.setNegativeButton(R.string.cancel, null).setCancelable(false)
				.setMessage(msg).show();
	}

	/**
	 * Ignores the request while a download dialog is already showing, so repeated download
	 * callbacks produce a single prompt. Both buttons share one listener, and only the positive
	 * button runs the download.
	 */
	protected void askDownload(String url, Runnable run) {
		if (downloadDialog != null && downloadDialog.isShowing()) {
			return;
		}

		OnClickListener dlgClick = (dialog, which) -> {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				run.run();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.download_file);
		builder.setMessage(url);
		builder.setPositiveButton(R.string.ok, dlgClick);
		builder.setNegativeButton(R.string.cancel, dlgClick);
		downloadDialog = builder.create();
		downloadDialog.show();
	}

	/**
	 * Asks for confirmation only while the VPN is on, because exiting also shuts the VPN down;
	 * otherwise it exits at once.
	 */
	public void askExit(View view) {
		if (vpnService.isVPNEnabled()) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.want_exit)
				.setMessage(getString(R.string.close_vpn))
				.setPositiveButton(R.string.exit, (dialog, which) -> {
					exitApp(view);
				}).setNegativeButton(R.string.cancel, (dialog, which) -> {
				}).show();
		} else {
			exitApp(view);
		}
	}

	/**
	 * Does nothing when the current tab has no back history, and leaves the menu open in that
	 * case.
	 */
	public void backQuery(View view) {
		if (curWV().canGoBack()) {
			hideMenuBar();
			goBack();
		}
	}

	/**
	 * Stops only the current tab. It resets the cancel and refresh buttons and hides the progress
	 * bar even when no tab exists.
	 */
	public void cancelQuery(View view) {
		if (webviewmap.size() > 0) {
			curWV().stopLoading();
		}
		setCancelBtn(false);
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	public void cancelUpdBookmark(View view) {
		if (pwaddbookmark != null) {
			pwaddbookmark.dismiss();
		}
	}

	/**
	 * Returns true when Util.V6_9 is false or write-storage permission is already held. Otherwise
	 * it requests the permission with code 133, first through an explanation dialog when the
	 * platform suggests a rationale, and returns false. Callers then park their work in
	 * pendingDownload until onRequestPermissionsResult answers.
	 */
	protected boolean checkDownloadPermission() {
		if (Util.V6_9
			&& ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				explainPermissionForDownload(
						() -> ActivityCompat.requestPermissions(LaunchPad.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 133));
			} else {
				ActivityCompat.requestPermissions(this, Util.P_WRITE, 133);
			}

			return false;
		}

		return true;
	}

	/**
	 * Clears the database and the open bookmark list; this assumes the bookmark popup, and so
	 * bkArrayAdapter, exists.
	 */
	public void clearAllBookmark(View view) {
		db.deleteAllBookmark();
		bkArrayAdapter.removeAll();
		bkArrayAdapter.notifyDataSetChanged();
	}

	public void clearAllHistory(View view) {
		if (db != null) {
			db.deleteAllHistory();
			if (historyArrayAdapter != null) {
				historyArrayAdapter.removeAll();
				historyArrayAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Only the first tab is added to the container directly; later tabs are attached when
	 * setNewCurWebView swaps out the previous current view. The new tab is always made current:
	 * with two tabs, setNewCurWebView(1) detaches tab 0 and attaches tab 1. The tab counter is
	 * updated, and the close button shows only with more than one tab.
	 */
	protected MyWebView createWebView(boolean bMainThread) {
		final MyWebView wv = new MyWebView(appcontext);
		wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		if (webviewmap.size() == 0) {
			((RelativeLayout) findViewById(R.id.wv_group)).addView(wv);
		}
		wv.m_bMain = true;
		wv.setBackgroundColor(Color.rgb(248, 248, 248));
		wv.setParentActivity(this);
		webviewmap.add(wv);
		int nSize = webviewmap.size();
		curWebView = setNewCurWebView(nSize - 1);
		tabtextview.setText(String.valueOf(nSize));

		btnClose.setVisibility(nSize > 1 ? View.VISIBLE : View.GONE);
		return wv;
	}

	public void delTab(View view) {
		// deleteWebView returns the index of the tab that is now current, and gotoTab then resumes
		// it and syncs the URL bar.
		gotoTab(deleteWebView(curWebView));
		setSupportMW(true);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent pEvent) {
		if (isUiReady && pEvent.getAction() == KeyEvent.ACTION_DOWN) {
			int nKey = pEvent.getKeyCode();
			if ((pEvent.getFlags() & KeyEvent.FLAG_LONG_PRESS) > 0) {
				m_lLastKeyTime2 = m_lLastKeyTime = 0;
				if (nKey == KeyEvent.KEYCODE_DPAD_LEFT) {
					backQuery(null);
					return true;
				} else if (nKey == KeyEvent.KEYCODE_DPAD_RIGHT) {
					forwardQuery(null);
					return true;
				}
			} else {
				long lNow = Util.rnow();
				// two keys pressed within 500 ms form a shortcut
				if (((lNow - m_lLastKeyTime) < 500L)
						&& ((m_lLastKeyTime - m_lLastKeyTime2) >= 500L)) {
					// Zeroing both times after a matched timing keeps a third quick key from
					// chaining onto this pair; an unmatched pair falls through to normal handling.
					m_lLastKeyTime2 = m_lLastKeyTime = 0;
					if (nKey == KeyEvent.KEYCODE_DPAD_UP) {
						if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
							showSearchView(true);
							((urlText.isShown()) ? urlText : urlTextSmall).requestFocus();
							return true;
						} else if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
							curWV().scrollTo(0, 0);
							return true;
						} else if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
							allPage();
							return true;
						}
					} else if (nKey == KeyEvent.KEYCODE_DPAD_DOWN) {
						if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
							curWV().scrollTo(0, Integer.MAX_VALUE);
							return true;
						} else if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
							allTab();
							return true;
						} else if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_UP) {
							goNTD(null);
							return true;
						}
					} else if (nKey == KeyEvent.KEYCODE_DPAD_RIGHT) {
						if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
							toggleMenuBar(null);
							return true;
						}
					}
				} else {
					// Shifts the history so that the next key can test both the 500 ms gap and
					// whether this key started fresh.
					m_lLastKeyTime2 = m_lLastKeyTime;
					m_lLastKeyTime = lNow;
					m_nLastKeyCode = nKey;
				}
			}
		}
		return super.dispatchKeyEvent(pEvent);
	}

	/**
	 * When called from the menu button it also closes the menu; the null call from the first-run
	 * alert skips that.
	 */
	public void editVpnRule(View v) {
		if (v != null) {
			toggleMenuBar(v);
		}
		openVPNList();
	}

	/**
	 * Sets m_bExit on the VPN service before the exit activity ends the app, so the service can
	 * tell a deliberate exit from other stops.
	 */
	public void exitApp(View view) {
		if (menuview != null) {
			menuview.setVisibility(View.GONE);
		}
		vpnService.m_bExit = true;
		ExitActivity.exitApplication(this);
	}

	/**
	 * Drops the adapter after clearing it; mgrBookmark builds a new one each time, so list state
	 * is never reused between openings.
	 */
	public void exitBookmark(View view) {
		hideMenuBar();
		if (pwbookmark != null) {
			pwbookmark.dismiss();
		}
		if (bkArrayAdapter != null) {
			bkArrayAdapter.clear();
			bkArrayAdapter = null;
		}
	}

	public void exitHistory(View view) {
		hideMenuBar();
		if (pwhistory != null) {
			pwhistory.dismiss();
		}
		if (historyArrayAdapter != null) {
			historyArrayAdapter.clear();
			historyArrayAdapter = null;
		}
	}

	/**
	 * Copies the feedback text to the clipboard first, then offers to also save it as a file.
	 */
	public void feedback(View view) {
		m_sFeedback = getFeedback();
		Util.copyText(this, m_sFeedback);
		askSave(getString(R.string.feedback_copy) + "\n"
				+ getString(R.string.feedback_asksave));
	}

	/**
	 * Applies the kept scale before navigating and redraws afterwards, the same sequence as
	 * goBack.
	 */
	public void forwardQuery(View view) {
		if (curWV().canGoForward()) {
			hideMenuBar();
			if (bKeepScale) {
				curWV().setInitialScale((int) (currScale * 100));
			}
			curWV().goForward();
			if (bKeepScale) {
				curWV().invalidate();
			}
		}
	}

	public void goHome(View view) {
		hideMenuBar();
		loadpage(curWV(), getHomepageUrl());
	}

	public void goNTD(View view) {
		startActivity(new Intent(this, CardActivity.class));
		hideMenuBar();
	}

	/**
	 * Reads bookmarks on a worker thread and builds the adapter there. The popup is created on the
	 * UI thread and anchored at the top left of the current tab.
	 */
	public void mgrBookmark(View view) {
		hideMenuBar();
		new Thread(() -> {
				final List<Bookmark> bklist = db.getBookmark();
				List<HisBkBase> bkalist = new ArrayList<HisBkBase>();
				int n = bklist.size();
				for (int i = 0; i < n; i++) {
					bkalist.add(bklist.get(i));
				}
				bkArrayAdapter = new HistoryAdapter(
						LaunchPad.this, bkalist);
				runOnUiThread(() -> {
						LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view1 = layoutInflater.inflate(R.layout.bookmark, null,
								false);
						ListView lvbookmarklist = (ListView) view1
								.findViewById(R.id.bookmarklist);
						lvbookmarklist.setAdapter(bkArrayAdapter);
						lvbookmarklist.setOnItemClickListener(bookmarkClickListener);
						pwbookmark = new PopupWindow(view1,
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT, true);
						pwbookmark.setBackgroundDrawable(new BitmapDrawable());
						pwbookmark.setOutsideTouchable(true);
						pwbookmark.showAtLocation(curWV(), Gravity.NO_GRAVITY, 0,
								0);
					});
			}).start();
	}

	public void moreMenu(View view) {
		showMenu(MENU_MORE, null);
	}

	/**
	 * Request codes: 1 returns from settings and re-reads options including theme. 6 returns from
	 * the tab screen, where "-1" opens a blank tab and any other value is a tab index, while
	 * cancel stays on the current tab. 10 is VPN consent, which applies the block list and starts
	 * the VPN or exits after an alert. 11 returns from the VPN list and reloads the block list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			checkOptions(false);
		} else if (requestCode == 6) {
			int nTab;
			if (resultCode == RESULT_OK) {
				String tabAction = data.getExtras().getString("tabaction");
				if (tabAction.equals("-1")) {
					// Passing null opens an empty tab with the keyboard up instead of loading a
					// page.
					createWebView(null);
					return;
				}
				nTab = Integer.parseInt(tabAction);
			} else {
				nTab = curWebView;
			}
			gotoTab(nTab);
		} else if (requestCode == 10) {
			if (resultCode == RESULT_OK) {
				vpnService.setBlackList(VPNListActivity.getList(this, true));
				vpnService.startVPN();
			} else {
				alert(R.string.vpn_rejected, () -> exitApp(null));
			}
		} else if (requestCode == 11 && resultCode == RESULT_OK) {
			vpnService.setBlackList(VPNListActivity.getList(this, true));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (Util.m_nTheme == 0 && m_bNightMode != isNightMode()) {
			recreate();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appcontext = getApplicationContext();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		m_sp = ((MyApp) getApplication()).m_sp;
		m_bNightMode = isNightMode();
		db = new LocalStoreDB(this);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.cc_main_title);
		View titleView = actionBar.getCustomView();
		tvTitle = (TextView) titleView.findViewById(R.id.tvTitle);
		btnClose = (Button) titleView.findViewById(R.id.btnClose);
		if (!Util.V5P) {
			btnClose.setTextSize(22);
		}
		tvTitle.setLineSpacing(-Util.dp2px(this, Util.V9P ? 5 : 1), 1);
		Toolbar toolbar = (Toolbar) titleView.getParent();
		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setContentInsetsAbsolute(10, 0);
		// The title bar acts only once createUI has built the menu and the first tab.
		titleView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (isUiReady) {
						hideMenuBar();
						normalTab();
					}
				}
			});
		titleView.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					if (isUiReady) {
						allTab();
					}
					return true;
				}
			});
		setTitle(getString(R.string.app_name));
		if (Util.V71P) {
			setupShortcuts();
		}
		startDialog = new AlertDialog.Builder(this)
				.setTitle(Util.m_sAppLabel)
				.setMessage(getString(R.string.connecting))
				.setCancelable(false)
				.create();
		startDialog.show();
		if (savedInstanceState != null) {
			// The handler is created on the main thread, so startServices runs there after the
			// delay.
			new Handler().postDelayed(() -> startServices(), 2000);
		} else {
			startServices();
		}
	}

	@Override
	public void onDestroy() {
		// Tabs and the database are static. The tabs are destroyed and cleared here so a later
		// instance starts with no tabs.
		endServices();
		for (MyWebView wv : webviewmap) {
			wv.destroy();
		}
		webviewmap.clear();
		curWebView = -1;
		if (db != null) {
			db.close();
			db = null;
		}
		m_sp = null;
		super.onDestroy();
	}

	/**
	 * Shows the download prompt at once if storage access is available; otherwise it keeps the
	 * prompt so a later grant shows it.
	 */
	public void onDownloadFile(String url, Runnable run) {
		if (checkDownloadPermission()) {
			askDownload(url, run);
		} else {
			pendingDownload = () -> askDownload(url, run);
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		int id = view.getId();
		if (id == R.id.urlText) {
			if ((actionId != EditorInfo.IME_ACTION_GO)
					&& (actionId != KeyEvent.ACTION_DOWN)
					&& (actionId != EditorInfo.IME_ACTION_DONE)) {
				return false;
			}
			if (view.getText().toString().trim().length() > 0) {
				String newUrl = view.getText().toString();
				if (!urlPattern.matcher(newUrl).find()) {
					try {
						newUrl = Tun.GOOGLE_SEARCH
								+ URLEncoder.encode(newUrl, "utf-8") + "&ud=1";
					} catch (UnsupportedEncodingException uee) {
					}
				}
				hideInput();
				if (!Util.validURL(newUrl)) {
					newUrl = "http://" + newUrl;
				}
				loadpage(curWV(), newUrl);
				return true;
			}
			return false;
		} else if (id == R.id.aburledit) {
			if ((actionId != EditorInfo.IME_ACTION_GO)
					&& (actionId != KeyEvent.ACTION_DOWN)
					&& (actionId != EditorInfo.IME_ACTION_DONE)) {
				return false;
			}
			abUrl = view.getText().toString();
			hideInput(gAburlText);
			if (!Util.validURL(abUrl)) {
				abUrl = "http://" + abUrl;
			}
		} else if (id == R.id.abtitleedit) {
			if ((actionId != EditorInfo.IME_ACTION_GO)
					&& (actionId != KeyEvent.ACTION_DOWN)
					&& (actionId != EditorInfo.IME_ACTION_DONE)) {
				return false;
			}
			abTitle = view.getText().toString();
			hideInput(gAbtitleText);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back-key option: 0 means back navigates, stops loading or opens the menu, and 1
		// means back and menu both only toggle the menu. Until createUI has built the menu, keys
		// take their default action.
		if (!isUiReady) {
			return super.onKeyDown(keyCode, event);
		}
		if (m_nBackKey == 0) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// A visible menu is closed first and consumes the key.
				if (hideMenuBar()) {
					return true;
				}
				boolean bToStop = false;
				// A visible cancel button means a page is loading; back stops it, and if there is
				// no history to go back to, that stop is the only effect.
				if ((webviewmap.size() > 0) && cancelSmall.isShown()) {
					bToStop = true;
					curWV().stopLoading();
				}

				// With no tabs and a valid index goBack is still attempted; otherwise, with no
				// back history, the menu opens instead of leaving the activity.
				if ((curWebView >= 0) && ((webviewmap.size() <= 0) || curWV().canGoBack())) {
					goBack();
				} else {
					if (bToStop) {
						return true;
					}
					View ev = getCurrentFocus();
					if (ev != null) {
						ev.clearFocus();
					}
					if (menuview != null) {
						menuview.setVisibility(View.VISIBLE);
					}
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MENU) {
				toggleMenuBar(null);
				return true;
			}
		} else if (m_nBackKey == 1) {
			if ((keyCode == KeyEvent.KEYCODE_BACK)
					|| (keyCode == KeyEvent.KEYCODE_MENU)) {
				toggleMenuBar(null);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (webviewmap.size() > 0) {
			curWV().onPause();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 134) {
			saveFeedback(false);
		} else if (requestCode == 133) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (pendingDownload != null) {
					pendingDownload.run();
				}
			} else {
				pendingDownload = null;
				explainDownloadCantStart();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (webviewmap.size() > 0) {
			registerForContextMenu(curWV());
			curWV().onResume();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void onServiceAvailable() {
		vpnService.getLiveStatus().observe(LaunchPad.this, status -> {
			if (status.equals("READY")) {
				// A non-numeric port string throws NumberFormatException here, before the UI is
				// built.
				ProxyUtils.LOCAL_PROXY_PORT = Integer.parseInt(vpnService.getProxyPort());
				runOnUiThread(() -> {
						startDialog.setMessage(getString(R.string.connected));
						if (Util.V5P) {
							startVPN();
						} else {
							showUI(false);
						}
						closeStartDialog();
						showVPNListAlert();
					});
			} else if (status.equals("FAILED")) {
				closeStartDialog();
				alert(R.string.conn_failed, () -> {
						exitApp(null);
					});
			} else if (status.equals("VPN_On")) {
				closeStartDialog();
				showUI(true);
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Prefills both fields from the current tab and keeps references in gAburlText and
	 * gAbtitleText, which updateBookmark reads. The positive slot carries the cancel label and
	 * only closes the dialog, while the negative slot carries the save label and calls
	 * updateBookmark.
	 */
	public void popAddBookmark(View view) {
		hideMenuBar();
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view1 = layoutInflater.inflate(R.layout.addbookmark, null, false);

		final EditText aburltext = (EditText) view1.findViewById(R.id.aburledit);
		final EditText abtitletext = (EditText) view1
				.findViewById(R.id.abtitleedit);

		aburltext.setOnEditorActionListener(this);
		abtitletext.setOnEditorActionListener(this);

		gAburlText = aburltext;
		gAbtitleText = abtitletext;

		aburltext.setHint(curWV().currentUrl);
		aburltext.setText(curWV().currentUrl);
		abtitletext.setHint(curWV().currentTitle);
		abtitletext.setText(curWV().currentTitle);
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(false);
		alertDialog.setView(view1);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				LaunchPad.this.appcontext.getResources().getText(R.string.cancel)
				.toString(), new OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						cancelUpdBookmark(null);
						dialog.dismiss();
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				LaunchPad.this.appcontext.getResources().getText(R.string.save)
				.toString(), new OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						updateBookmark(null);
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}

	/**
	 * Like mgrBookmark, but the adapter is created on the UI thread, and only the database read
	 * happens on the worker thread.
	 */
	public void popHistory(View view) {
		hideMenuBar();
		new Thread(new Runnable() {
				public void run() {
					final List<History> hislist = db.getHistory();
					final List<HisBkBase> halist = new ArrayList<HisBkBase>();
					int n = hislist.size();
					for (int i = 0; i < n; i++) {
						halist.add(hislist.get(i));
					}

					runOnUiThread(new Runnable() {
							public void run() {
								historyArrayAdapter = new HistoryAdapter(
										LaunchPad.this, halist);
								LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
								View view1 = layoutInflater.inflate(R.layout.history,
										null, false);
								ListView lvhistorylist = (ListView) view1
										.findViewById(R.id.historylist);
								lvhistorylist.setAdapter(historyArrayAdapter);
								lvhistorylist.setOnItemClickListener(historyClickListener);
								pwhistory = new PopupWindow(view1,
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.MATCH_PARENT, true);
								pwhistory.setBackgroundDrawable(new BitmapDrawable());
								pwhistory.setOutsideTouchable(true);
								pwhistory.showAtLocation(curWV(),
										Gravity.NO_GRAVITY, 0, 0);
							}
						});
				}
			}).start();
	}

	/**
	 * Captures the current tab before opening the tab screen, whose answer arrives in
	 * onActivityResult with code 6.
	 */
	public void popTab(View view) {
		hideMenuBar();
		curWV().capture();
		startActivityForResult(new Intent(LaunchPad.this, TabActivity.class),
				6);
	}

	/**
	 * A tab with no recorded URL is not reloaded and the cancel button stays hidden.
	 */
	public void refresh(View view) {
		final MyWebView wv = curWV();

		String strUrl = wv.currentUrl;
		if ((strUrl == null) || (strUrl.length() <= 0)) {
			return;
		}
		setCancelBtn(true);
		wv.reload();
	}

	/**
	 * Runs the save at once with storage access, otherwise parks it for
	 * onRequestPermissionsResult.
	 */
	public void saveUrlAsFile(Runnable run) {
		if (checkDownloadPermission()) {
			run.run();
		} else {
			pendingDownload = run;
		}
	}

	/**
	 * Same address-or-search decision as onEditorAction, but without the "&ud=1" suffix. If
	 * encoding fails the URL starts empty before the validURL check.
	 */
	public void sendQuery(View view) {
		String query = urlText.getText().toString().trim();
		String newUrl;
		if (query.length() == 0) {
			return;
		}
		if (!urlPattern.matcher(query).find()) {
			try {
				newUrl = Tun.GOOGLE_SEARCH
						+ URLEncoder.encode(query, "utf-8");
			} catch (UnsupportedEncodingException uee) {
				newUrl = "";
			}
		} else {
			newUrl = query;
		}
		hideInput();
		if (!Util.validURL(newUrl)) {
			newUrl = "http://" + newUrl;
		}
		loadpage(curWV(), newUrl);
	}

	/**
	 * An empty or null title shows the new-tab label instead.
	 */
	public void setTitle(String str) {
		if ((str == null) || (str.length() == 0)) {
			str = getString(R.string.newtab);
		}
		this.tvTitle.setText(str);
	}

	/**
	 * Clears focus first so a focused text field does not keep the keyboard or key input while the
	 * menu is shown.
	 */
	public void showMenuBar() {
		View _v = getCurrentFocus();
		if (_v != null) {
			_v.clearFocus();
		}
		menuview.setVisibility(View.VISIBLE);
	}

	/**
	 * bScaled records that the user changed the zoom by hand.
	 */
	public void sizeDown(View view) {
		bScaled = true;
		curWV().zoomOut();
		curWV().invalidate();
	}

	public void sizeUp(View view) {
		bScaled = true;
		curWV().zoomIn();
		curWV().invalidate();
	}

	/**
	 * Refuses a manual check while one is already running, instead of starting a second one.
	 */
	public void startManualUpdate(View view) {
		hideMenuBar();
		if (m_us.isRun()) {
			alert(R.string.checking_upgrade);
		} else {
			startUpdate(false);
		}
	}

	/**
	 * VpnService.prepare returns null when consent is already given; the result path then runs
	 * directly with RESULT_OK and null data, which code 10 never reads.
	 */
	protected void startVPN() {
		Intent intent = VpnService.prepare(this);
		if (intent != null) {
			startActivityForResult(intent, 10);
		} else {
			onActivityResult(10, RESULT_OK, null);
		}
	}

	/**
	 * hideMenuBar reports whether the menu was visible, which turns this into a toggle.
	 */
	public void toggleMenuBar(View v) {
		if (!hideMenuBar()) {
			showMenuBar();
		}
	}

	/**
	 * Saves the current text of both dialog fields, so edits count even if the keyboard action was
	 * never pressed.
	 */
	public void updateBookmark(View view) {
		if (pwtool != null) {
			pwtool.dismiss();
		}
		db.updateBookmark(gAbtitleText.getText().toString(), gAburlText
						  .getText().toString());
		if (pwaddbookmark != null) {
			pwaddbookmark.dismiss();
		}
	}

	/**
	 * Preferences hold numbers as strings, read through getSPInt. With true only the back-key and
	 * blank-page options are read, which is what createUI passes; with false the theme is also
	 * applied and the activity is rebuilt when the effective night mode changes.
	 */
	private void checkOptions(boolean checkTheme) {
		m_nBackKey = getSPInt(Util.PREF_BACKKEY, 0);
		m_bBlankPage = m_sp.getBoolean(Util.PREF_BLANKPAGE, false);
		if (checkTheme) {
			return;
		}
		int theme = getSPInt(Util.PREF_THEME, 0);
		if (theme != Util.m_nTheme) {
			Util.setTheme(theme);
			if (m_bNightMode != isNightMode()) {
				recreate();
			}
		}
	}

	/**
	 * Nulling the field lets the READY, FAILED and VPN_On paths all call this without dismissing
	 * twice.
	 */
	private void closeStartDialog() {
		if (startDialog == null) {
			return;
		}
		startDialog.dismiss();
		startDialog = null;
	}

	/**
	 * Runs once, guarded by isUiReady, and needs vpnService already bound. It inflates the main
	 * layout, wires the toolbar buttons and URL fields, sets the VPN switch, then opens the first
	 * tab. isUiReady is set last, so the guarded handlers only act once the menu view and the
	 * first tab exist.
	 */
	private void createUI() {
		if (isUiReady) {
			return;
		}
		checkOptions(true);
		setContentView(R.layout.main);
		if (!Util.V5P) {
			findViewById(R.id.llVpnRule).setVisibility(View.GONE);
		}
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		refresh = (ImageButton) findViewById(R.id.refresh);
		cancelSmall = (ImageButton) findViewById(R.id.cancelSmall);
		ibForward = (ImageButton) findViewById(R.id.forward);
		// Long-press actions: search clears the URL text, the tab image lists tabs, home jumps to
		// the first history entry, and back or forward list pages. With the current index at 4,
		// home calls goBackOrForward(-4).
		OnLongClickListener ocl = new OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (v.getId() == R.id.buttonSearch) {
					urlText.setText("");
				} else if (v.getId() == R.id.tabimg) {
					allTab();
				} else if (v.getId() == R.id.home) {
					WebView wv = curWV();
					wv.goBackOrForward(-wv.copyBackForwardList().getCurrentIndex());
				} else {
					allPage();
				}
				return true;
			}
		};
		findViewById(R.id.home).setOnLongClickListener(ocl);
		findViewById(R.id.back).setOnLongClickListener(ocl);
		findViewById(R.id.forward).setOnLongClickListener(ocl);
		findViewById(R.id.tabimg).setOnLongClickListener(ocl);
		findViewById(R.id.buttonSearch).setOnLongClickListener(ocl);
		setCancelBtn(false);
		searchview = findViewById(R.id.searchview);
		searchviewsmall = findViewById(R.id.searchviewsmall);
		searchviewlarge = findViewById(R.id.searchviewlarge);
		tabtextview = (TextView) findViewById(R.id.tabtext);
		menuview = findViewById(R.id.menuhome);
		hideMenuBar();
		if (!Util.isTV(this)) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) menuview.getLayoutParams();
			lp.setMargins(0, 0, 0, 0);
			menuview.setLayoutParams(lp);
		}
		urlText = (MyEditText) findViewById(R.id.urlText);
		urlText.setOnEditorActionListener(this);
		urlText.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					hideMenuBar();
					return false;
				}
			});
		urlText.setFocusableInTouchMode(true);
		urlText.setFocusable(true);
		urlTextSmall = (EditText) findViewById(R.id.urlTextSmall);
		// Touching the compact URL field always opens the full editor and consumes the touch, so
		// it never takes focus by touch itself.
		urlTextSmall.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					startEditUrl();
					return true;
				}
			});
		urlTextSmall.setFocusableInTouchMode(false);
		urlTextSmall.setFocusable(true);
		// In the compact field, D-pad right moves focus to refresh or, while loading, to cancel.
		// Left moves to forward, and centre on release opens the editor.
		urlTextSmall.setOnKeyListener(new OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					int action = event.getAction();
					if (action == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
							((refresh.isShown()) ? refresh : cancelSmall).requestFocus();
							return true;
						} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
							ibForward.requestFocus();
							return true;
						}
					} else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
							   && (action == KeyEvent.ACTION_UP)) {
						startEditUrl();
						return true;
					}
					return false;
				}
			});

		vpnSwitch = findViewById(R.id.toggleVpn);
		// The initial state is set before the listener is attached, so reflecting an already
		// running VPN does not call startVPN again.
		if (vpnService.isVPNEnabled()) {
			vpnSwitch.setChecked(true);
		}
		vpnSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (isChecked) {
					startVPN();
				} else {
					vpnService.stopVPN();
				}
				toggleMenuBar(null);
			});

		initializeUI();
		registerForContextMenu(curWV());
		isUiReady = true;
	}

	/**
	 * With a URL, shows it in the bar and loads it. With null, clears the title and URL, expands
	 * the large search view and raises the keyboard on the URL field.
	 */
	private void createWebView(String strUrl) {
		createWebView(true);
		if (strUrl != null) {
			setURL(strUrl);
			loadpage(curWV(), strUrl);
		} else {
			setTitle("");
			setURL("");
			switchSearchView(true, "");
			imm.showSoftInput(urlText, InputMethodManager.SHOW_IMPLICIT);
			urlText.requestFocus();
		}
	}

	/**
	 * Requires at least one tab; with curWebView at -1, ArrayList.get throws
	 * IndexOutOfBoundsException.
	 */
	protected static MyWebView curWV() {
		return webviewmap.get(curWebView);
	}

	/**
	 * Returns the new current index. An index past the end changes nothing, and a single tab is
	 * never removed. Deleting the current last tab selects the previous one. Deleting the current
	 * inner tab attaches the next one, which slides into the same index: with three tabs and the
	 * current at 1, deleting 1 leaves the old tab 2 at index 1. Deleting a tab before the current
	 * one shifts the index down by one.
	 */
	protected static int deleteWebView(int nCur) {
		int nSize = webviewmap.size();
		if (nCur >= nSize) {
			return curWebView;
		}
		if (nSize < 2) {
			curWebView = 0;
			return 0;
		}
		if (curWebView == nCur) {
			if (nCur == (nSize - 1)) {
				curWebView = setNewCurWebView(nCur - 1);
			} else {
				// the next tab moves into this index once the current one is removed
				setNewCurWebView(nCur + 1);
			}
		} else if (curWebView > nCur) {
			curWebView--;
		}

		webviewmap.get(nCur).destroy();
		webviewmap.remove(nCur);

		nSize = webviewmap.size();

		tabtextview.setText(String.valueOf(nSize));
		btnClose.setVisibility(nSize > 1 ? View.VISIBLE : View.GONE);
		return curWebView;
	}

	/**
	 * Unbinds only connections whose service actually connected, then nulls each connection, so a
	 * second call does nothing.
	 */
	private void endServices() {
		stopService(new Intent(this, DownloadService.class));

		if (m_upgConn != null) {
			if (m_us != null) {
				unbindService(m_upgConn);
			}
			m_upgConn = null;
		}
		if (m_VpnConn != null) {
			if (vpnService != null) {
				unbindService(m_VpnConn);
			}
			m_VpnConn = null;
		}
	}

	private void explainDownloadCantStart() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.download_no_permit)
				.setMessage(R.string.download_permission_explain)
				.setPositiveButton(R.string.ok, null).show();
	}

	private void explainPermissionForDownload(Runnable run) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.request_for_permission)
				.setMessage(R.string.download_permission_explain)
				.setPositiveButton(R.string.ok, (dialog, which) -> run.run()).show();
	}

	private String getFeedback() {
		return "test";
	}

	private String getHomepageUrl() {
		return "http://m.newsportal.example";
	}

	/**
	 * Falls back to the URL when the title is blank; the snapshot flag reads the values kept by
	 * the tab's capture instead of the live page.
	 */
	public static String getPageTitle(int i, boolean snapshot) {
		MyWebView omw = webviewmap.get(i);
		String t = snapshot ? omw.snapshot_title : omw.currentTitle;
		if ((t == null) || (t.trim().length() == 0)) {
			t = snapshot ? omw.snapshot_url : omw.currentUrl;
		}
		return t;
	}

	/**
	 * A stored value that is not an integer throws NumberFormatException, and a missing key gives
	 * defVal.
	 */
	private int getSPInt(String key, int defVal) {
		String val = m_sp.getString(key, null);
		return (val != null) ? Integer.parseInt(val) : defVal;
	}

	private void goBack() {
		if (bKeepScale) {
			curWV().setInitialScale((int) (currScale * 100));
		}
		curWV().goBack();
		if (bKeepScale) {
			curWV().invalidate();
		}
	}

	/**
	 * Switches to the tab, clamped by setNewCurWebView, and resumes it. With the blank-page option
	 * the view is hidden and drawn in software, then after 10 ms returned to a hardware layer and
	 * shown. The URL bar and title are then synced, and the bar collapses to its compact form.
	 */
	private void gotoTab(int nWebView) {
		curWebView = setNewCurWebView(nWebView);
		final MyWebView wv = curWV();
		if (m_bBlankPage) {
			wv.setVisibility(View.GONE);
			wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			wv.onResume();
			wv.postDelayed(() -> {
					wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					wv.setVisibility(View.VISIBLE);
				}, 10);
		} else {
			wv.onResume();
		}

		setURL(wv.currentUrl);
		setTitle(wv.currentTitle);
		normalTab();
	}

	private void hideInput(EditText v) {
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Returns true only when it actually hid a visible menu, which toggleMenuBar and the back key
	 * rely on.
	 */
	private boolean hideMenuBar() {
		if (menuview.isShown()) {
			menuview.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	/**
	 * Disables file-scheme cookies and clears all cookies; any failure there is swallowed so the
	 * first tab is still created. Then it turns cookies on and opens the home page in a new tab.
	 */
	private void initializeUI() {
		try {
			CookieManager.setAcceptFileSchemeCookies(false);
			cookiemgr = CookieManager.getInstance();
			cookiemgr.removeAllCookie();
		} catch (Throwable ce) {
		}
		setCookie();
		createWebView(getHomepageUrl());
		curWV().reload();
	}

	private boolean isNightMode() {
		return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
		       == Configuration.UI_MODE_NIGHT_YES;
	}

	/**
	 * Records the URL on the view before loading, so currentUrl is set even before the page
	 * reports back; exceptions are swallowed and leave the cancel button showing.
	 */
	private void loadpage(MyWebView wv, String url) {
		try {
			setCancelBtn(true);
			if (bKeepScale) {
				wv.setInitialScale((int) (currScale * 100));
			}
			wv.setCurrentUrl(url);
			wv.loadUrl(url);
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the search bar in its compact form and hides the keyboard, the resting state after any
	 * tab change.
	 */
	private void normalTab() {
		showSearchView(true);
		switchSearchView(false, null);
		hideInput();
	}

	/**
	 * The "bl" extra asks the list screen for the block list, and code 11 reloads it into the
	 * service on return.
	 */
	private void openVPNList() {
		Intent i = new Intent(this, VPNListActivity.class);
		i.putExtra("bl", true);
		startActivityForResult(i, 11);
	}

	/**
	 * When the update service needs storage permission, only the first call requests it, with code
	 * 134. The retry from the permission result returns quietly if permission is still lacking.
	 * The file name replaces the dot in FB_FILE with Util.getTimestamp(), so the stamp sits
	 * between the base name and "txt".
	 */
	private void saveFeedback(boolean bFirstTime) {
		if (m_us.needSP()) {
			if (bFirstTime) {
				requestPermissions(Util.P_WRITE, 134);
			}
			return;
		}
		String fn = FB_FILE.replace(".", Util.getTimestamp());
		if (m_us.copyToDownload(m_sFeedback, fn, true)) {
			alert(getString(R.string.feedback_save) + ":\n/sdcard/Download/"
				+ fn);
		}
	}

	/**
	 * menu is compared by identity with the constant arrays. The log entry opens a second menu and
	 * returns early, leaving the menu bar as it is; the other choices close it.
	 */
	private void selectMenu(final int[] menu, int which) {
		int nResMsg = menu[which];
		if (menu == MENU_MORE) {
			if (nResMsg == R.string.help) {
				startActivity(new Intent(
						LaunchPad.this, HelpActivity.class));
			} else if (nResMsg == R.string.settings) {
				startActivityForResult(new Intent(LaunchPad.this,
									  OptionsActivity.class), 1);
			} else if (nResMsg == R.string.about) {
				showAbout();
			} else if (nResMsg == R.string.log) {
				showMenu(MENU_LOG, null);
				return;
			}
		} else if (menu == MENU_LOG) {
		}
		hideMenuBar();
	}

	/**
	 * Exactly one of cancel and refresh is visible: cancel while loading, refresh otherwise.
	 */
	protected static void setCancelBtn(boolean bShow) {
		cancelSmall.setVisibility(bShow ? View.VISIBLE : View.GONE);
		refresh.setVisibility(bShow ? View.GONE : View.VISIBLE);
	}

	protected static void setCookie() {
		try {
			cookiemgr.setAcceptCookie(true);
		} catch (Throwable ce) {
		}
	}

	/**
	 * Returns the index to make current and leaves curWebView for the caller to assign. An empty
	 * list gives -1. A single tab is marked current without a swap, because it is already
	 * attached. Indexes past the end are clamped, so 7 with three tabs gives 2. The same index
	 * returns unchanged. Otherwise the old view is paused and replaced by the new one in the
	 * container, and the isCurrent flags follow.
	 */
	protected static int setNewCurWebView(int nWebView) {
		int nSize = webviewmap.size();
		if (nSize == 0) {
			return -1;
		} else if (nSize == 1) {
			webviewmap.get(0).isCurrent = true;
			return 0;
		}
		if (nWebView >= nSize) {
			nWebView = nSize - 1;
		}
		if (nWebView == curWebView) {
			return curWebView;
		}
		MyWebView omw = webviewmap.get(nWebView);
		MyWebView nmw = curWV();
		nmw.onPause();
		ViewGroup vg = (ViewGroup) nmw.getParent();
		vg.removeView(nmw);
		vg.addView(omw);
		nmw.isCurrent = false;
		omw.isCurrent = true;
		return nWebView;
	}

	/**
	 * Support for multiple windows is only ever on for tabs flagged m_bMain, and false turns it
	 * off for every tab.
	 */
	static void setSupportMW(boolean b) {
		for (int i = webviewmap.size() - 1; i >= 0; i--) {
			MyWebView omw = webviewmap.get(i);
			omw.getSettings().setSupportMultipleWindows(b && omw.m_bMain);
		}
	}

	private static void setURL(String url) {
		if (url == null) {
			url = "";
		}
		urlText.setText(url);
		int nPos = url.indexOf("://");
		if (nPos > 0) {
			nPos += 3;
			url = url.substring(nPos);
		}
		String shortUrl = url.startsWith("www.") ? url.substring(4) : url;
		urlTextSmall.setText(shortUrl);
	}

	@TargetApi(Build.VERSION_CODES.N_MR1)
	private void setupShortcuts() {
		List<ShortcutInfo> shortcuts = new ArrayList<>();
		shortcuts.add(new ShortcutInfo.Builder(this, "id")
				.setIntent(new Intent(this, StartActivity.class).setAction(Intent.ACTION_MAIN))
				.setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher_round))
				.setShortLabel(Util.m_sAppLabel)
				.setLongLabel(Util.m_sAppLabel)
				.build());

		getSystemService(ShortcutManager.class).addDynamicShortcuts(shortcuts);
	}

	/**
	 * Fills the about text with the app version, device model, hardware, Android release and
	 * WebView version, which is empty when unknown.
	 */
	private void showAbout() {
		String version = WebViewVersionChecker.getWebViewVer();
		if (version == null) {
			version = "";
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_label)
				.setIcon(Util.V5P ? R.mipmap.ic_launcher_round : R.drawable.ic_launcher)
				.setMessage(String.format(getString(R.string.about_info),
							Util.m_sAppVer, Build.MODEL, Build.HARDWARE, Build.VERSION.RELEASE,
							version))
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/**
	 * For MENU_MORE the count is reduced by one, so four entries become three items. Because the
	 * dropped entry is the last, a tapped position still indexes the same array in selectMenu.
	 */
	private void showMenu(final int[] menu, String title) {
		int nMax = menu.length;
		if (menu == MENU_MORE) {
			--nMax;
		}
		String[] items = new String[nMax];
		while (--nMax >= 0) {
			items[nMax] = getString(menu[nMax]);
		}
		new AlertDialog.Builder(this)
				.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							selectMenu(menu, which);
						}
					}).setTitle((title == null) ? getString(R.string.select) : title)
				.setNegativeButton(R.string.cancel, null).show();
	}

	static void showSearchView(boolean bShow) {
		searchview.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void showUI(boolean bFirst) {
		if (m_us != null) {
			m_us.setLocalProxyPort(ProxyUtils.LOCAL_PROXY_PORT);
			startUpdate(true);
		}

		if (bFirst) {
			Util.toast(R.string.vpn_ready);
		}

		if (ProxyUtils.PROXY_OVERRIDE) {
			ProxyUtils.setProxy(() -> createUI());
		} else {
			new MyWebView(appcontext); // instance is created and discarded before the UI is built
			new Handler().postDelayed(() -> createUI(), 2000);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void showVPNListAlert() {
		if (!Util.V5P) {
			return;
		}
		boolean bShown = m_sp.getBoolean(Util.PREF_ALERT, false);
		if (!bShown){
			SharedPreferences.Editor e = m_sp.edit();
			e.putBoolean(Util.PREF_ALERT, true);
			e.apply();
		} else {
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.alert)
				.setCancelable(false)
				.setMessage(getString(R.string.vpn_set_alert))
				.setNeutralButton(R.string.vpn_set_exceptions,
								  (dialog, which) -> editVpnRule(null))
				.setNegativeButton(R.string.close, null)
				.show();
	}

	/**
	 * Expands the large URL field and focuses it before asking for the keyboard, which needs a
	 * focused target.
	 */
	private void startEditUrl() {
		hideMenuBar();
		switchSearchView(true, null);
		urlText.requestFocus();
		imm.showSoftInput(urlText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Both services are created on demand by binding, and their connections deliver the instances
	 * asynchronously.
	 */
	private void startServices() {
		bindService(new Intent(this, FgVpnService.class), m_VpnConn, Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, UpdateService.class), m_upgConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Does nothing while an update run is already in progress.
	 */
	private void startUpdate(boolean bAuto) {
		if (!m_us.isRun()) {
			m_us.startUpdate(bAuto);
		}
	}

	/**
	 * true shows the large field and hides the compact one. A null url leaves the field text
	 * unchanged.
	 */
	protected static void switchSearchView(boolean bsmall, String url) {
		searchviewsmall.setVisibility(bsmall ? View.GONE : View.VISIBLE);
		searchviewlarge.setVisibility(bsmall ? View.VISIBLE : View.GONE);
		if (url != null) {
			setURL(url);
		}
	}

	/**
	 * Uploads each non-empty entry of the tombstones folder on its own thread, and deletes it with
	 * a toast when the upload succeeds. A missing folder makes requireNonNull throw. nCount counts
	 * started uploads, not successful ones.
	 */
	private void uploadLog() {
		String dir = this.getFilesDir() + "/tombstones";
		File f = new File(dir);
		String[] lf = f.list();
		Objects.requireNonNull(lf);
		int nCount = 0;
		for (String logfile: lf) {
			if (logfile.isEmpty()) {
				continue;
			}
			nCount++;
			new Thread(() -> {
					File f2 = new File(dir + "/" + logfile);
					if (Tun.uploadDump(f2)) {
						LaunchPad.this.runOnUiThread(() ->
								Util.toast("upload " + logfile, true));
						f2.delete();
					}
				}).start();
		}
		if (nCount == 0) {
			alert(R.string.no_log);
		}
	}

	static {
		// Lets vector drawables be loaded from resources on older platforms through AppCompat, set
		// once when the class is loaded.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	void alert(int nResMsg) {
		alert(getString(nResMsg), null);
	}

	void alert(String msg) {
		alert(msg, null);
	}

	/**
	 * Hides the keyboard using the large URL field's window token.
	 */
	void hideInput() {
		hideInput(urlText);
	}

}
