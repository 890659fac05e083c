/*
 * Hosts the bookmark grid and the history list as two swipeable pages under a pair of tab labels
 * and an animated underline. onCreate builds the views, then creates ViewPagerAdapter, which
 * registers itself as the pager's page listener, and adds the two fragment classes as pages 0 and
 * 1. Tapping a label selects its page, and each page change slides the half-width underline under
 * the selected label. The adapter keeps one TabInfo per page holding the class, arguments and live
 * fragment instance.
 */
package com.dalrarel.browser.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrarel.browser.R;
import com.dalrarel.browser.controllers.Controller;

import java.util.ArrayList;

/**
 * saves/history
 */
public class BookmarksHistoryActivity extends BaseActivity implements View.OnClickListener {
    private ViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    private TextView bookmarkView, historyView;
    private View underLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GeneralHideTitleBars defaults to true, so the title bar is hidden unless it is set
        // false; requestWindowFeature has to run before setContentView.
        if (Controller.getInstance().getPreferences().getBoolean("GeneralHideTitleBars", true)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.lk_bookmarks_history_activity);
        setTitle(R.string.BookmarksListActivity_Title);
        underLine = findViewById(R.id.bookmark_viewpagerunderline);
        // The underline spans half the display width, one tab's width for two tabs, and is 5
        // pixels tall with a 1-pixel bottom margin.
        LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(
                getWindowManager().getDefaultDisplay().getWidth() / 2, 5);
        pa.setMargins(0, 0, 0, 1);
        underLine.setLayoutParams(pa);
        bookmarkView = (TextView) findViewById(R.id.bookmark_viewpager_text1);
        historyView = (TextView) findViewById(R.id.bookmark_viewpager_text2);

        bookmarkView.setOnClickListener(this);
        historyView.setOnClickListener(this);
        mViewPager = (ViewPager) findViewById(R.id.bookmark_history_viewpager);
        mViewPagerAdapter = new ViewPagerAdapter(this, mViewPager);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPagerAdapter.addItem(BookmarkListFragment.class, null);
        mViewPagerAdapter.addItem(HistoryListFragment.class, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the half width for the new orientation; the replacement params are 2 pixels
        // tall with no margin.
        underLine.setLayoutParams(new LinearLayout.LayoutParams(
                getWindowManager().getDefaultDisplay().getWidth() / 2, 2));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bookmark_viewpager_text1:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.bookmark_viewpager_text2:
                mViewPager.setCurrentItem(1);
                break;
        }
    }

    public int getCurrentPosition() {
        // Before onCreate sets up the pager this reports page 0.
        return mViewPager == null ? 0 : mViewPager.getCurrentItem();
    }

    /**
     * This method will update the position of Current ViewPager to the given
     * position. Note: the given position must be less than {@code
     * getCount()}, and not negative.
     *
     * @param position
     */
    public void setCurrentPosition(int position) {
        if (position < 0 || mViewPager == null
                || position >= mViewPagerAdapter.getCount())
            return;
        mViewPager.setCurrentItem(position);
    }

    class ViewPagerAdapter extends FragmentPagerAdapter implements
            ViewPager.OnPageChangeListener {
        private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
        private Context mContext;
        private ViewPager mViewPager;
        private int lastCurrTab, offset;

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public ViewPagerAdapter(Activity activity, ViewPager viewPager) {
            super(getSupportFragmentManager());
            mContext = activity;
            mViewPager = viewPager;
            mViewPager.setOnPageChangeListener(this);
            // The offset is one tab's width: on a 720-pixel display it is 360, the distance the
            // underline moves per page.
            offset = getWindowManager().getDefaultDisplay().getWidth() / 2;
        }

        public void addItem(Class<?> sClass, Bundle args) {
            TabInfo sTabInfo = new TabInfo();
            sTabInfo.sClass = sClass;
            sTabInfo.args = args;
            tabs.add(sTabInfo);
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Returns the cached fragment for the page when one is alive, otherwise creates it
            // from the stored class and arguments; an out-of-range position yields null.
            if (tabs != null && getCount() > 0 && position < tabs.size()) {
                TabInfo sTabInfo = tabs.get(position);
                fragment = sTabInfo.sFragment == null ? Fragment.instantiate(
                        mContext, sTabInfo.sClass.getName(), sTabInfo.args)
                        : sTabInfo.sFragment;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Keeps the fragment the base class found or created, so getItem can hand back the
            // same instance.
            Object sObject = super.instantiateItem(container, position);
            TabInfo sTabInfo = tabs.get(position);
            sTabInfo.sFragment = (Fragment) sObject;
            return sObject;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clears the page's cached fragment reference.
            if (object != null) {
                TabInfo mInfo = tabs.get(position);
                mInfo.sFragment = null;
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Slide the underline from the previous tab to the selected one
            Animation animation = new TranslateAnimation(lastCurrTab * offset,
                    offset * position, 0, 0);
            // Example: going from page 0 to page 1 with an offset of 360 moves the underline from
            // x 0 to x 360; lastCurrTab records the page so the next slide starts there, and
            // setFillAfter keeps the line at its end point.
            lastCurrTab = position;
            animation.setFillAfter(true);
            animation.setDuration(300);
            underLine.startAnimation(animation);
        }
    }

    /**
     * Per-page record: sClass and args come from addItem, while sFragment is set in
     * instantiateItem and cleared in destroyItem.
     */
    class TabInfo {
        public Class<?> sClass;
        public Bundle args;
        public Fragment sFragment;
    }
}
