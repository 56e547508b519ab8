/*
 * Shows a pager of tab snapshots, one FragmentImage per entry in LaunchPad.webviewmap, next to a
 * row of radio buttons whose ids equal the tab indices. currPos is the shared selection: the page
 * listener, the radio listener and both delete paths write it, and setPagerTitle reads it to label
 * the title button and the activity title. Opening, choosing or adding a tab finishes the activity
 * with RESULT_OK and a "tabaction" extra holding the index, or "-1" for a new tab, so the caller
 * acts on it. Deleting removes web views through LaunchPad first, then the fragments and radio
 * buttons, then notifies the adapter.
 */
package com.zalvitia.fgv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class TabActivity extends BaseActivity {

    protected static final String ARG_PAGE = "page";
    /**
     * Time of the previous switchView call; it starts at 0, so the first call only records the
     * time.
     */
    private long m_lTime;
    private PagerAdapter mPagerAdapter;
    private FragmentManager fm = null;
    /**
     * addTab refuses once frags holds this many fragments.
     */
    protected static int TAB_LIMIT = 8;
    private static final String TAG = "tab";

    private RadioGroup mGroup;
    private ArrayList<FragmentImage> frags = null;
    private ViewPager mPager;
    private int webviewsize = 0;
    private int currPos = 0;
    private Button btnPagerTitle;

    /**
     * The index is sent as a string extra, as is the "-1" sent by addTab.
     */
    private void gotoTab(int tab) {
        Intent intent = new Intent();
        intent.putExtra("tabaction", String.valueOf(tab));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void delTabs() {
        // 删除所有webview，仅保留第一个webview
        int allwebviews = frags.size();
        if (allwebviews == 1) return; // 没有其它tab可以关，直接返回

        currPos = 0;
        // Selecting button 0 first lets the radio listener move the pager to page 0 while the
        // other pages still exist.
        mGroup.check(0);

        // Deleting from the last index down to 1 keeps the lower indices valid while items are
        // removed. For example, with 4 tabs it removes 3, 2 and then 1, which leaves only button
        // id 0.
        for (int i = allwebviews - 1; i > 0; i--) {
            LaunchPad.deleteWebView(i);
            FragmentImage fgmt = frags.get(i);
            fgmt.onDestroy();
            frags.remove(i);
            mGroup.removeViewAt(i);
        }
        this.webviewsize = 1;
        // getItemPosition returns POSITION_NONE for the removed fragments, so the pager drops
        // their pages.
        mPager.getAdapter().notifyDataSetChanged();
        mPager.setOffscreenPageLimit(1);
        setPagerTitle();
        LaunchPad.setSupportMW(true);
    }

    /**
     * Deletes the current tab. webviewsize is read back from LaunchPad after deleteWebView, so it
     * relies on that call having already shrunk the map.
     */
    public void delTab(View v) {
        int allwebviews = frags.size();
        if (allwebviews == 1) return; // 没有其它tab可以关，直接返回

        LaunchPad.deleteWebView(this.currPos);
        this.webviewsize = LaunchPad.webviewmap.size();

        FragmentImage fgmt = frags.get(this.currPos);
        fgmt.onDestroy();
        frags.remove(this.currPos);
        // Renumbers the surviving fragments so that each mPageNumber again equals its list
        // position.
        for (int i = 0; i < this.webviewsize; i++) {
            frags.get(i).mPageNumber = i;
        }
        mPager.getAdapter().notifyDataSetChanged();
        mPager.setOffscreenPageLimit(this.webviewsize);

        // The last button is removed, not the one at currPos, because the ids must stay equal to
        // 0..n-1. For example, deleting tab 0 of 3 leaves webviewsize 2 and removes the view
        // holding id 2, so ids 0 and 1 remain.
        mGroup.removeViewAt(this.webviewsize);

        // Clamps the selection when the last tab was deleted; for example, currPos 2 of 3 becomes
        // 1.
        if (this.currPos >= this.webviewsize)
            this.currPos = this.webviewsize - 1;

        mGroup.check(this.currPos);
        // The checked id may be unchanged, and then the listener does not run: the title is set here.
        setPagerTitle();
        LaunchPad.setSupportMW(true);
    }

    public void openTab(View v) {
        gotoTab(this.currPos);
    }

    public void addTab(View v) {
        // At the limit, the activity stays open, shows a toast and calls setSupportMW(false)
        // instead of returning a result.
        if (frags.size() >= TAB_LIMIT) {
            Util.toast2(R.string.tablimited);
            LaunchPad.setSupportMW(false);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("tabaction", "-1");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Lists every tab in a dialog. Untitled tabs show the new-tab text, and PAGE_NOT_OPEN titles
     * get the snapshot URL on a second line. Tapping an entry returns its index through gotoTab.
     */
    public void allTab(View v) {
        int allwebviews = mPagerAdapter.getCount();
        int curr_tab = LaunchPad.curWebView;
        String[] thetabs = new String[allwebviews];
        String title;
        String str;
        for (int i = 0; i < allwebviews; i++) {
            title = (String) mPagerAdapter.getPageTitle(i);
            if (title == null || title.length() == 0) {
                str = getString(R.string.newtab);
            } else {
                str = title;
                if (str.equals(Util.PAGE_NOT_OPEN))
                    str += "\n" + LaunchPad.webviewmap.get(i).snapshot_url;
            }
            // A colon marks the current tab and a period marks the others; for example, the
            // current tab at i=1 reads "2: title".
            thetabs[i] = (i + 1) + (i == curr_tab ? ": " : ". ") + str;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setItems(thetabs, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int n) {
                        gotoTab(n);
                    }
                });
        // The dialog title shows the current position over the total, for example "(2/3)".
        builder.setTitle(getString(R.string.opentab) + " (" + (curr_tab + 1) + "/" + allwebviews + ")").setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Intentionally saves nothing, so no fragments get restored
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_main);

        setTitle(R.string.tab);

        // The tab count and selection are read once here; later changes come only through this
        // activity's delete methods.
        this.webviewsize = LaunchPad.webviewmap.size();

        this.currPos = LaunchPad.curWebView;

        // All fragments are built up front, each with its ARG_PAGE index and a reference back to
        // this activity. The adapter hands out these instances instead of creating new ones.
        this.frags = new ArrayList<>(this.webviewsize);
        FragmentImage fgmt;
        for (int i = 0; i < this.webviewsize; i++) {
            fgmt = new FragmentImage();
            fgmt.setParentAct(this);
            Bundle args = new Bundle();
            args.putInt(ARG_PAGE, i);
            fgmt.setArguments(args);
            this.frags.add(fgmt);
        }

        View delTab = findViewById(R.id.deltab);
        delTab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                delTabs();
                return true;  // 消费掉事件
                // 返回true，事件执行到此结束。onClick()函数不会被触发
            }
        });

        btnPagerTitle = findViewById(R.id.btnPagerTitle);
        if (Util.V9P) {
            btnPagerTitle.setLineSpacing(-Util.dp2px(this, 3), 1f); // 缩小行距
        }

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        fm = getSupportFragmentManager();
        mPagerAdapter = new WebviewPagerAdapter(fm);
        mPager.setAdapter(mPagerAdapter);
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // A swipe sets currPos and checks the matching button, whose listener then jumps the pager
        // to the same item without animation and updates the title.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                currPos = arg0;
                mGroup.check(arg0);
            }
        });

        // Setting the limit to the tab count keeps every page alive instead of recreating it on
        // swipe.
        mPager.setOffscreenPageLimit(this.webviewsize);

        mGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // Buttons are 30dp square with 6dp margins; for example, a density of 2 gives 60px buttons
        // and 12px margins.
        float f = getResources().getDisplayMetrics().density;
        int d = (int) (30f * f);
        RadioGroup.LayoutParams adaptParams = new RadioGroup.LayoutParams(d, d);
        d = (int) (6f * f);
        adaptParams.setMargins(d, d, d, d);

        LayoutInflater inflater = LayoutInflater.from(TabActivity.this);
        for (int i = 0; i < this.webviewsize; i++) {
            RadioButton rb = (RadioButton) inflater.inflate(R.layout.tab_radio, null);
            // Each id equals its tab index, which the listener passes straight to setCurrentItem.
            rb.setId(i);
            if (i == 0) rb.setChecked(true); // 默认是选中第一个
            mGroup.addView(rb, adaptParams);
        }

        // The listener is installed after the buttons are added. The check(currPos) call below
        // therefore moves the pager to the saved tab, and setPagerTitle still runs afterwards in
        // case the id did not change.
        mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int checkedId) {
                mPager.setCurrentItem(checkedId, false);
                currPos = checkedId;
                setPagerTitle();
            }
        });
        mGroup.check(this.currPos);

        setPagerTitle();

        // On recreation, the controls are disabled and the pager, buttons and title are hidden,
        // because onSaveInstanceState keeps no fragment state to rebuild them from.
        if (savedInstanceState != null) {
            findViewById(R.id.addtab).setEnabled(false);
            findViewById(R.id.deltab).setEnabled(false);
            findViewById(R.id.alltab).setEnabled(false);
            btnPagerTitle.setVisibility(View.INVISIBLE);
            mPager.setVisibility(View.INVISIBLE);
            mGroup.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any Throwable here is swallowed, for example when frags is already null.
        try {
            this.frags.clear();
            this.frags = null;
            mPager.setVisibility(View.GONE);
            mPager.removeAllViews();
        } catch (Throwable t) {
        }
    }

    private void setPagerTitle() {
        int allwebviews = mPagerAdapter.getCount();
        // After a deletion currPos can be one past the end; for example, with a count of 2 and
        // currPos 2 it becomes 1.
        if (this.currPos == allwebviews) {
            this.currPos -= 1;
        }
        String title = (String) mPagerAdapter.getPageTitle(this.currPos);
        if (null == title || title.length() == 0)
            title = getString(R.string.newtab);
        // The button shows a 1-based label such as "2: title", and the activity title shows
        // something like "2/3".
        btnPagerTitle.setText((this.currPos + 1) + ": " + title);
        TabActivity.this.setTitle(getString(R.string.tab) + " " + (this.currPos + 1)+"/"+allwebviews);
    }

    protected void switchView() {
        long m = Util.rnow();
        // Two calls within 500 ms open the current tab; a slower call only restarts the timing.
        if ((m - m_lTime) > 500) {
            m_lTime = m;
        } else {
            gotoTab(this.currPos);
        }
    }

    /**
     * Shrinks and fades pages as they slide. Position is measured in page widths from the centre,
     * and pages beyond one width on either side are made fully transparent.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                //This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (Math.abs(position) <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // For example, at position 0.1 the scale is 0.9, so the margins are 5% of the
                // height and width and the alpha becomes 0.5 + (0.05/0.15)*0.5, about 0.67. From
                // |position| 0.15 onward the scale stays at 0.85 and the alpha at 0.5.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    // The translation pulls a shrinking page back toward the centre, so the gap
                    // between neighbouring pages stays small.
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * getItemPosition reports each fragment's current index in frags, or POSITION_NONE once it has
     * been removed. This lets notifyDataSetChanged drop deleted pages and shift the survivors.
     */
    private class WebviewPagerAdapter extends FragmentStatePagerAdapter {
        public WebviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object)
        {
            if (frags.contains(object)) {
                return frags.indexOf(object);
            }
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return frags.get(position);
        }

        @Override
        public int getCount() {
            return frags.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from LaunchPad by position, so they follow the web view list rather than
            // the fragments.
            return LaunchPad.getPageTitle(position, true);
        }
    }
}
