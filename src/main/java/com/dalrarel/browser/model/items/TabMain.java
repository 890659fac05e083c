/*
 * Shows a two-page swipeable panel with an image that marks the current page. Construction
 * inflates the layout, finds the indicator and the pager, then attaches an adapter that registers
 * itself as the pager's page listener and is given two page classes. The adapter builds each page
 * view from its recorded class when the pager asks for it, and swaps the indicator image whenever
 * a page is selected. The indicator is looked up before the adapter is created, so the selection
 * callback can use it.
 */
package com.dalrarel.browser.model.items;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalrarel.browser.R;
import com.dalrarel.browser.ui.activities.MainActivity;

import java.util.ArrayList;

public class TabMain extends FrameLayout implements View.OnClickListener {

	private MainActivity mActivity;
	private View tabmain;

	private LayoutInflater layoutinflater;
	private ViewPager viewPager;
	private ViewPagerAdapter mViewPagerAdapter;
	private ImageView mIvPageIndex;

	public TabMain(MainActivity activity) {
		super(activity);
		init(activity);
	}

	public TabMain(MainActivity context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TabMain(MainActivity context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		init(context);
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	private void init(MainActivity activity) {
		mActivity = activity;
		layoutinflater = LayoutInflater.from(activity);
		initview();

	}

	private void initview() {

		// Inflating with a null parent and then adding the result makes it this frame's only
		// child, without applying the layout root's parameters against this frame.
		tabmain = layoutinflater.inflate(R.layout.indextabmainlayout, null);
		addView(tabmain);

		mIvPageIndex = (ImageView) tabmain.findViewById(R.id.iv_page_index);

		viewPager = (ViewPager) tabmain.findViewById(R.id.lk_viewpager);
		mViewPagerAdapter = new ViewPagerAdapter(mActivity, viewPager);

		viewPager.setAdapter(mViewPagerAdapter);

		// The order of these calls sets the page order: index 0 builds a NavigateWebPage and index
		// 1 a GridNavigateWebPage, matching the first and second indicator images in
		// onPageSelected.
		mViewPagerAdapter.addItem(NavigateWebPage.class);
		mViewPagerAdapter.addItem(GridNavigateWebPage.class);

	}

	/**
	 * Records which page class a pager slot should build.
	 */
	class TabInfo {
		public Class<?> sClass;

	}

	class ViewPagerAdapter extends PagerAdapter implements
			ViewPager.OnPageChangeListener {

		private FragmentActivity mActivity;

		private ViewPager mViewPager;

		/**
		 * Page slots in display order; getCount reports its size and instantiateItem reads the
		 * class at each position.
		 */
		private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

		public ViewPagerAdapter(FragmentActivity activity, ViewPager viewpager) {

			mActivity = activity;
			mViewPager = viewpager;
			mViewPager.setOnPageChangeListener(this);

		}

		public void addItem(Class<?> sClass) {

			TabInfo sTabInfo = new TabInfo();
			sTabInfo.sClass = sClass;
			tabs.add(sTabInfo);

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the view itself, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			if (object != null) {
				View sview = (View) object;
				if (sview != null)
					((ViewPager) container).removeView(sview);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View sChild = null;

			// Pages are built from the outer view's MainActivity, not this adapter's field, and
			// are added to the container before being returned as their own key.
			if (tabs.get(position).sClass == NavigateWebPage.class) {

				sChild = new NavigateWebPage(TabMain.this.mActivity);
			} else if (tabs.get(position).sClass == GridNavigateWebPage.class) {

				sChild = new GridNavigateWebPage(TabMain.this.mActivity);
			}

			container.addView(sChild);

			return sChild;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Positions past the second fall back to the first image, e.g. a page at position 2
			// would show iv_tab_1.
			switch (position) {
			case 0:
				mIvPageIndex.setImageResource(R.drawable.iv_tab_1);
				break;
			case 1:
				mIvPageIndex.setImageResource(R.drawable.iv_tab_2);
				break;
			default:
				mIvPageIndex.setImageResource(R.drawable.iv_tab_1);
				break;
			}

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

	}
}
