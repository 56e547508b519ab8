/*
 * Shows the installed apps that request a permission ending in ".INTERNET" as a checklist for a
 * VPN blacklist or whitelist, chosen by the "bl" intent extra. An app is a default when it matches
 * the built-in list for that mode; defaults start checked and other apps start unchecked. Two
 * preference keys hold the user's changes: the plain key stores checked non-defaults and the key
 * with suffix 2 stores unchecked defaults. saveList writes both keys, and the static getList
 * applies the same rule to produce the effective package list without the UI.
 */
package com.zalvitia.fgv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VPNListActivity extends BaseActivity {
	/**
	 * An entry ending in '.' matches as a package prefix and any other entry only as an exact
	 * name; see isDefApp.
	 */
	private static final String[] DEF_BL = { // 默认VPN黑名单
			"com.huawei.", "com.xiaomi.", "com.miui.", "com.oppo.", "com.vivo.", // 四大手机厂商
			"com.tencent.", "com.taobao.", "com.alibaba.", "com.eg.android.AlipayGphone", "com.tmall.wireless", // 阿里腾讯
			"com.autonavi.", "com.baidu.", "com.jingdong.", "com.jd.", "com.xunmeng.",
			"com.ss.android.", "com.smile.gifmaker", "com.kuaishou.nebula", "com.qihoo.", "com.qihoo360.", // 字节快手奇虎
			"com.sina.", "com.netease.", "com.sohu.", "com.sogou.", "com.lenovo.", "com.youku.", "com.qiyi.",
			"com.kugou.", "cn.kuwo.", "com.iflytek.", "tv.danmaku.bili",
			"com.sdu.didi.", "com.sankuai.", "me.ele", "so.ofo.labofo", "com.MobileTicket", "com.wuba",
			"ctrip.android.", "com.zhihu.", "com.ximalaya.", "com.dianping.", "com.xingin.xhs", "com.moji.",
			"com.snda.wifilocating", "com.chinamworld.bocmbci", "com.icbc", "com.chinamworld.main",
			"com.android.bankabc", "com.bankcomm.Bankcomm",
	};
	private static final String[] DEF_WL = { // 默认VPN白名单
			"com.android.chrome" };

	private static final boolean SYS_APP = true, DEF_APP = true, DEF_APP_MOD = true;
	private static final Collator COLL = Collator.getInstance();
	/**
	 * Defaults sort first, then non-system apps before system apps, then by locale-aware
	 * comparison of the displayed label; saveList's second loop depends on defaults coming first.
	 */
	private static final Comparator<SMS> COMP = new Comparator<SMS>() {
		@Override
		public int compare(SMS o1, SMS o2) {
			return o1.m_bDef != o2.m_bDef ? (o1.m_bDef ? -1 : 1)
					: (o1.m_bSys != o2.m_bSys ? (o2.m_bSys ? -1 : 1) : COLL.compare(o1.m_sInfo, o2.m_sInfo));
		}
	};
	private boolean m_bBL;
	private ListView lvSMS;
	private PackageManager pm;
	private MyAdapter ma;
	private TextView tvTitle1, tvTitle2;
	/**
	 * One builder is reused by SMS constructors, setTitle and saveList, so each use resets its
	 * length first.
	 */
	private StringBuilder sb = new StringBuilder(256);

	/**
	 * Appends rather than clears, walking installed packages from the end; uids below 1022 and the
	 * shell uid are skipped.
	 */
	private static void getAppList(PackageManager pm, ArrayList<ApplicationInfo> list) {
		final List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		PackageInfo pi;
		int i, j, k;
		String[] perms;
		for (i = apps.size() - 1; i >= 0; i--) {
			if ((pi = apps.get(i)).applicationInfo.uid >= 1022 && pi.applicationInfo.uid != Process.SHELL_UID
					&& pi.requestedPermissions != null) {
				perms = pi.requestedPermissions;
				for (j = perms.length - 1; j >= 0; j--) {
					// k is the index just before the eight letters "INTERNET", so a '.' there
					// matches e.g. "android.permission.INTERNET" (length 27, '.' at 18).
					if ((k = perms[j].length() - 9) > 0 && perms[j].charAt(k) == '.'
							&& perms[j].endsWith("INTERNET")) {
						list.add(pi.applicationInfo);
						break;
					}
				}
			}
		}
	}

	/**
	 * Packages come out in the reverse of installed order, with the same checked rule SMS uses.
	 */
	static ArrayList<String> getList(Context context, boolean bBL) {
		final ArrayList<ApplicationInfo> list = new ArrayList<ApplicationInfo>(160); // 所有程序
		final ArrayList<String> listWL = new ArrayList<String>(), // 我的白名单
				listBL = new ArrayList<String>();
		final ArrayList<String> listApp = new ArrayList<String>();
		getAppList(context.getPackageManager(), list);
		loadList(context, bBL, listWL, listBL);
		for (int i = list.size() - 1; i >= 0; i--) {
			final String pkg = list.get(i).packageName;
			if (isDefApp(pkg, bBL) ? !listBL.contains(pkg) : listWL.contains(pkg))
				listApp.add(pkg);
		}
		return listApp;
	}

	private static boolean isDefApp(String pkg, boolean bBL) {
		final String[] DEF = bBL ? DEF_BL : DEF_WL;
		for (String isDef : DEF) {
			if (isDef.charAt(isDef.length() - 1) == '.') {
				if (pkg.startsWith(isDef))
					return true;
			} else if (pkg.equals(isDef))
				return true;
		}
		return false;
	}

	/**
	 * Updated system apps count as third-party, as do apps without the system flag.
	 */
	private static boolean isThirdApp(int flags) {
		return ((flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) || ((flags & ApplicationInfo.FLAG_SYSTEM) == 0);
	}

	/**
	 * listWL receives the plain key and listBL the key with suffix 2; a stored empty string yields
	 * one empty entry, which matches no package.
	 */
	private static void loadList(Context context, boolean bBL, ArrayList<String> listWL, ArrayList<String> listBL) {
		String sList;
		final String sSPN = bBL ? "blacklist" : "whitelist", sSPN2 = sSPN + 2;
		int j;
		String[] split;
		SharedPreferences pref;
		pref = context.getSharedPreferences(Util.SPN_LIST, Context.MODE_PRIVATE);
		if ((sList = pref.getString(sSPN, null)) != null)
			for (split = sList.split(","), j = split.length - 1; j >= 0; j--)
				listWL.add(split[j]);
		if ((sList = pref.getString(sSPN2, null)) != null)
			for (split = sList.split(","), j = split.length - 1; j >= 0; j--)
				listBL.add(split[j]);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final int keyCode;
		// Long-pressing DPAD_LEFT jumps to the top of the list and DPAD_CENTER to the bottom, then
		// focus returns to the list.
		if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) > 0) {
			final boolean isUp = (keyCode = event.getKeyCode()) == KeyEvent.KEYCODE_DPAD_LEFT;
			if (isUp || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				setSelect(isUp);
				lvSMS.requestFocus();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final View.OnLongClickListener oLongClick;
		final View.OnClickListener oClick;
		final Button btnMenu, btnOK, btnCancel;

		pm = getApplicationContext().getPackageManager();
		// Without the extra the screen edits the blacklist.
		m_bBL = getIntent().getBooleanExtra("bl", true);
		setContentView(R.layout.cc_vpn);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.cc_vpn_title);
		final View view = actionBar.getCustomView();
		((Toolbar) view.getParent()) //
				.setBackgroundColor(Color.rgb(51, 51, 51));
		tvTitle1 = (TextView) view.findViewById(R.id.tvTitle1);
		tvTitle2 = (TextView) view.findViewById(R.id.tvTitle2);
		lvSMS = (ListView) findViewById(R.id.lvSMS);

		// Long-pressing Menu jumps to the top; long-pressing Cancel jumps to the bottom.
		oLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setSelect(v.getId() == R.id.btnMenu);
				return true;
			}
		};
		oClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int id;
				if ((id = v.getId()) == R.id.btnMenu) {
					showMenu();
					return;
				}
				// OK saves first so RESULT_OK and its intent are set before finish.
				if (id == R.id.btnOK)
					saveList();
				else
					setResult(RESULT_CANCELED, null);
				finish();
			}
		};

		(btnMenu = (Button) findViewById(R.id.btnMenu)).setOnClickListener(oClick);
		btnMenu.setOnLongClickListener(oLongClick);
		(btnOK = (Button) findViewById(R.id.btnOK)).setOnClickListener(oClick);
		(btnCancel = (Button) findViewById(R.id.btnCancel)).setOnClickListener(oClick);
		btnCancel.setOnLongClickListener(oLongClick);
		lvSMS.setDivider(new ColorDrawable(Color.rgb(74, 74, 74)));
		lvSMS.setDividerHeight(1);
		// Lets row checkboxes take focus for D-pad navigation.
		lvSMS.setItemsCanFocus(true);
		lvSMS.setAdapter(ma = new MyAdapter());
		ma.init();
	}

	/**
	 * reset follows the menu order: 0 restores defaults, 1 checks all, 2 unchecks all; the checked
	 * count is rebuilt to match.
	 */
	private void resetList(int reset) {
		final boolean bSel = reset == 1;
		int nChecked = 0;
		for (SMS sms : ma.m_alSMS)
			if (reset == 0) {
				if (sms.m_bDef)
					nChecked++;
				sms.m_bChk = sms.m_bDef;
			} else {
				sms.m_bChk = bSel;
				if (bSel)
					nChecked++;
			}
		ma.m_nChecked = nChecked;
		ma.notifyDataSetChanged();
		ma.setTitle();
	}

	private void saveList() {
		final SharedPreferences.Editor editor;
		int checked = ma.m_nChecked;
		editor = getSharedPreferences(Util.SPN_LIST, Context.MODE_PRIVATE).edit();
		sb.setLength(0);
		// Only checked non-defaults are stored; defaults are checked by default and need no entry.
		if (checked > 0) // 我的白名单
			for (SMS sms : ma.m_alSMS)
				if (sms.m_bChk) {
					if (!sms.m_bDef)
						sb.append(sms.m_sPKG).append(',');
					// Stops once every checked row has been seen, since m_nChecked counts them.
					if (--checked == 0)
						break;
				}
		// Drops the trailing comma, e.g. "a,b," becomes "a,b".
		if ((checked = sb.length()) > 0)
			sb.setLength(checked - 1);
		editor.putString(m_bBL ? "blacklist" : "whitelist", sb.toString());
		sb.setLength(0);
		// Because defaults sort first, the loop ends at the first non-default and records only
		// unchecked defaults.
		for (SMS sms : ma.m_alSMS) // 我的黑名单
			if (!sms.m_bDef)
				break;
			else if (!sms.m_bChk)
				sb.append(sms.m_sPKG).append(',');
		if ((checked = sb.length()) > 0)
			sb.setLength(checked - 1);
		editor.putString(m_bBL ? "blacklist2" : "whitelist2", sb.toString());
		// commit writes synchronously, so getList sees the new lists once the screen closes.
		editor.commit();
		setResult(RESULT_OK, new Intent(this, LaunchPad.class).putExtra("bl", m_bBL));
	}

	private void setSelect(boolean isUp) {
		lvSMS.setSelection(isUp ? 0 : ma.getCount() - 1);
	}

	private void showMenu() {
		final String[] items = { getString(R.string.vpn_reset), getString(R.string.vpn_checkall),
				getString(R.string.vpn_uncheckall) };
		new AlertDialog.Builder(this) //
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resetList(which);
					}
				}) //
				.setTitle(R.string.select) //
				.setNegativeButton(R.string.cancel, null) //
				.show();
	}

	/**
	 * State of one app row; m_bIcon marks that an icon load was tried and m_dIcon caches the
	 * result, which may be null.
	 */
	private class SMS {
		private String m_sPKG;
		private boolean m_bChk, m_bDef, m_bSys;
		private String m_sInfo;
		private boolean m_bIcon;
		private Drawable m_dIcon;

		public SMS(ApplicationInfo info, ArrayList<String> listWL, ArrayList<String> listBL) {
			final String sTitle;
			m_sPKG = info.packageName;
			m_bSys = !isThirdApp(info.flags);
			if (m_bDef = isDefApp(m_sPKG, m_bBL))
				m_bChk = !listBL.contains(m_sPKG);
			else
				m_bChk = listWL.contains(m_sPKG);

			sb.setLength(0);
			// Gives "Label (uid)", or just "(uid)" when the label equals the package name.
			if (!m_sPKG.equals(sTitle = info.loadLabel(pm).toString()))
				sb.append(sTitle).append(' ');
			sb.append('(').append(info.uid).append(')');
			m_sInfo = sb.toString();
		}
	}

	/**
	 * m_nChecked is kept equal to the number of checked rows by init, resetList and onClick.
	 */
	private class MyAdapter extends BaseAdapter implements View.OnClickListener {
		private int m_nChecked;
		private ArrayList<SMS> m_alSMS = new ArrayList<SMS>();

		private void init() {
			tvTitle1.setText(m_bBL ? getString(R.string.vpn_blacklist) : "VPN 白名单");
			int i, j;
			m_alSMS.clear();
			m_nChecked = 0;
			ArrayList<ApplicationInfo> list = new ArrayList<ApplicationInfo>(160);
			ArrayList<String> listWL = new ArrayList<String>(), listBL = new ArrayList<String>();
			getAppList(pm, list);
			loadList(getApplicationContext(), m_bBL, listWL, listBL);
			for (i = 0, j = list.size(); i < j; i++) {
				final SMS sms = new SMS(list.get(i), listWL, listBL);
				m_alSMS.add(sms);
				if (sms.m_bChk)
					m_nChecked++;
			}
			// Sorting after counting is fine since the order does not change the count.
			Collections.sort(m_alSMS, COMP);
			notifyDataSetChanged();
			setTitle();
		}

		private void setTitle() {
			sb.setLength(0);
			// Shows checked over total, e.g. "12/80".
			tvTitle2.setText(sb.append(m_nChecked).append('/').append(m_alSMS.size()));
		}

		@Override
		public int getCount() {
			return m_alSMS.size();
		}

		@Override
		public Object getItem(int i) {
			return m_alSMS.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			final SMS sms;
			final ViewHolder vh;
			final int color;
			final Drawable dBack;

			sms = m_alSMS.get(i);
			if (view == null) {
				view = LayoutInflater.from(VPNListActivity.this).inflate(R.layout.cc_lvsms, null);
				vh = new ViewHolder();
				vh.m_cb = (CheckBox) view.findViewById(R.id.cb1);
				// On ripple backgrounds, the checkbox background is swapped for the ripple's layer
				// with id 0.
				if ((dBack = vh.m_cb.getBackground()) instanceof RippleDrawable)
					vh.m_cb.setBackground(((RippleDrawable) dBack).findDrawableByLayerId(0));
				vh.m_cb.setOnClickListener(this);
				vh.m_tv1 = (TextView) view.findViewById(R.id.tv1);
				vh.m_tv2 = (TextView) view.findViewById(R.id.tv2);
				vh.m_iv = (ImageView) view.findViewById(R.id.iv);
				view.setTag(vh);
			} else
				vh = (ViewHolder) view.getTag();

			// Tagging the checkbox with its row lets onClick find the right SMS after views are
			// recycled.
			vh.m_cb.setTag(sms);
			// Default apps are green, system apps white and other apps pale yellow; both texts
			// share the colour.
			vh.m_tv1.setTextColor(color = sms.m_bDef ? Color.GREEN : (sms.m_bSys ? Color.WHITE : 0xFFffffa0));
			vh.m_tv1.setText(sms.m_sInfo);
			vh.m_tv2.setTextColor(color);
			vh.m_tv2.setText(sms.m_sPKG);
			vh.m_cb.setChecked(sms.m_bChk);
			vh.m_cb.setEnabled(true);

			// Icons load lazily on first display; the flag is set before loading so a failure is
			// not retried on each bind.
			if (!sms.m_bIcon)
				try {
					final ApplicationInfo info;
					sms.m_bIcon = true;
					sms.m_dIcon = null;
					// An icon id of 0 means none; the inner drawable is cached with 40x40 bounds.
					if ((info = pm.getApplicationInfo(sms.m_sPKG, PackageManager.GET_META_DATA)).icon > 0)
						(sms.m_dIcon = new ScaleDrawable(info.loadIcon(pm), Gravity.NO_GRAVITY, 40, 40).getDrawable())
								.setBounds(0, 0, 40, 40);
				} catch (Exception e) {
				}
			vh.m_iv.setImageDrawable(sms.m_dIcon);

			return view;
		}

		@Override
		public void onClick(View v) {
			final SMS sms = (SMS) v.getTag();
			sms.m_bChk = ((CheckBox) v).isChecked();
			m_nChecked += sms.m_bChk ? 1 : -1;
			setTitle();
		}
	}

	private class ViewHolder {
		private CheckBox m_cb;
		private TextView m_tv1, m_tv2;
		private ImageView m_iv;
	}
}
