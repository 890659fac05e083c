/*
 * Builds the browser's home page: a search box, a weather strip and an expandable list of website
 * links. Construction inflates the layout, fills the weather views from values cached in SPUtil,
 * loads the link list from bundled assets and, when online, from the network, then starts
 * location. MyHandler is stored on the application object; a location message carrying a
 * BDLocation sets the shared city field and starts the weather task, whose parsed result updates
 * the views and is saved under the same SPUtil keys read at startup. Each task start first cancels
 * the previous task of its kind.
 */
package com.dalrarel.browser.model.items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dalrarel.browser.MyApp;
import com.dalrarel.browser.R;
import com.dalrarel.browser.entity.BaseWebInfo;
import com.dalrarel.browser.entity.NavWebInfo;
import com.dalrarel.browser.loadimage.FileIconHelper;
import com.dalrarel.browser.log.StatisticsUtil;
import com.dalrarel.browser.net.HttpController;
import com.dalrarel.browser.net.NetworkStatus;
import com.dalrarel.browser.ui.activities.MainActivity;
import com.dalrarel.browser.utils.SPUtil;
import com.dalrarel.browser.utils.Util;
import com.dalrarel.browser.weather.BaiduWeather;

import java.util.ArrayList;

/**
 * Needs a MainActivity rather than any Context because links and the search button call
 * navigateToUrl and the list tasks check isResume.
 */
@SuppressLint("InlinedApi")
@SuppressWarnings("deprecation")
public class NavigateWebPage extends FrameLayout implements View.OnClickListener {
	private MainActivity mActivity;
	private View mainView;

	private ExpandableListView mExpandableListView;
	private WebPageAdapter mWebPageAdapter;

	/**
	 * Shared client taken from MyApp; this page only configures and starts it.
	 */
	public LocationClient mLocationClient;
	/**
	 * Also published on MyApp so location results can be handed to this page.
	 */
	public MyHandler myHandler;
	private LinearLayout weatherLayout;
	private TextView nowTemperatureTxt;
	private TextView temperatureTxt;
	private TextView cityTxt;

	private TextView descTxt;
	private ImageView descImage;

	/**
	 * Empty until a location message arrives; LoadWeatherTask reads it on its background thread.
	 */
	private String city = "";
	/**
	 * The three task fields are kept so a new start can cancel a still-running older task of the
	 * same kind.
	 */
	private InitDataTask mInitDataTask;
	private LoadDataTask mLoadDataTask;

	private LoadWeatherTask mLoadWeatherTask;

	/**
	 * Everything, including starting location, happens here, so the page is live as soon as it is
	 * built.
	 */
	public NavigateWebPage(MainActivity context) {
		super(context);
		mActivity = context;
		initView();
	}

	/**
	 * The view lookups must come before initdata(), which writes cached values into them, and the
	 * handler is stored on MyApp before locationCity() starts the client.
	 */
	private void initView() {
		mainView = LayoutInflater.from(mActivity).inflate(R.layout.index_one_layout, null);
		this.addView(mainView);
		mainView.findViewById(R.id.btn_search).setOnClickListener(this);

		mExpandableListView = (ExpandableListView) mainView.findViewById(R.id.index_one_list);
		mWebPageAdapter = new WebPageAdapter(mActivity, mExpandableListView);
		// The adapter starts empty; rows appear only when a list task delivers data.
		mExpandableListView.setAdapter(mWebPageAdapter);// 设置Adapter
		weatherLayout = (LinearLayout) mainView.findViewById(R.id.weatherLayout);
		nowTemperatureTxt = (TextView) mainView.findViewById(R.id.nowTemperatureTxt);
		temperatureTxt = (TextView) mainView.findViewById(R.id.temperatureTxt);
		cityTxt = (TextView) mainView.findViewById(R.id.cityTxt);
		descTxt = (TextView) mainView.findViewById(R.id.descTxt);
		descImage = (ImageView) mainView.findViewById(R.id.descImage);

		mLocationClient = ((MyApp) mActivity.getApplication()).mLocationClient;
		myHandler = new MyHandler();
		((MyApp) mActivity.getApplication()).mhandler = myHandler;
		initdata();
		loaddata();
		locationCity();
	}

	/**
	 * Starts the asset task, then shows cached weather at once. Each SPUtil literal acts both as
	 * the key and, in some cases, as the default, so on first run the city shows "北京市" and the
	 * current temperature shows "20" followed by the temperature unit string.
	 */
	private void initdata() {
		Util.cancelTask(mInitDataTask, true);
		mInitDataTask = new InitDataTask();
		mInitDataTask.execute();
		cityTxt.setText(SPUtil.getInstant(mActivity).get("北京市", "北京市").toString());
		nowTemperatureTxt.setText(SPUtil.getInstant(mActivity).get("20℃", "20" + getResources().getString(R.string.temperature)).toString());
		temperatureTxt.setText(SPUtil.getInstant(mActivity).get("16~20℃", "16~20" + getResources().getString(R.string.temperature)).toString());
		descTxt.setText(SPUtil.getInstant(mActivity).get("阴", "阴").toString());
		FileIconHelper.getInstance().setIcon(descImage, SPUtil.getInstant(mActivity).get("TemperatureImage", "").toString());
	}

	/**
	 * Offline, no network list is requested, and nothing in this class asks again later; the asset
	 * list stays.
	 */
	private void loaddata() {

		if (NetworkStatus.getInstance().isConnected()) {
			Util.cancelTask(mLoadDataTask, true);
			mLoadDataTask = new LoadDataTask();
			mLoadDataTask.execute();
		}
	}

	/**
	 * Created in initView, so it runs messages on the looper of the thread that built the view,
	 * where touching the views is allowed.
	 */
	class MyHandler extends Handler {
		public static final int MSG_CITY = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_CITY:
	
					// msg.obj must be a BDLocation; any other object makes this cast throw.
					BDLocation location = (BDLocation) msg.obj;
					StatisticsUtil.addLocationLog(location.getLatitude() + "," + location.getLongitude());
	
					// 更新位置界面
					city = location.getCity();
					cityTxt.setText(city);
					// The city is saved under the key "北京市", which initdata() reads back on the
					// next start.
					SPUtil.getInstant(mActivity).save("北京市", city);
					// Weather is fetched only after a city is known, since the task queries by the
					// city field.
					getWeatherInfo();
					break;
			}
		}
	}

	/**
	 * 启动定位，获取当前所在城市
	 */
	private void locationCity() {
		// Address information is requested so the location result can carry a city name for the
		// handler.
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 设置定位模式
		option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度，默认值gcj02
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		// Options are applied before start() so the first fix already uses them.
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			EditText sEditText = (EditText) mainView.findViewById(R.id.et_search);
			String url = sEditText.getText().toString().trim();
			mActivity.navigateToUrl(url);
			break;
		default:
			break;
		}
	}

	/**
	 * Cancels any running weather task so an older result cannot overwrite a newer city's weather.
	 */
	private void getWeatherInfo() {
		Util.cancelTask(mLoadWeatherTask, true);
		mLoadWeatherTask = new LoadWeatherTask();
		mLoadWeatherTask.execute();
	}

	/**
	 * Reads the bundled link list; its result handling matches LoadDataTask, so whichever task
	 * finishes later with a non-empty list sets the rows.
	 */
	class InitDataTask extends AsyncTask<String, String, ArrayList<NavWebInfo>> {

		@Override
		protected ArrayList<NavWebInfo> doInBackground(String... params) {
			return HttpController.getInstance().getNavWebListFromAssets();
		}

		@Override
		protected void onPostExecute(ArrayList<NavWebInfo> result) {
			super.onPostExecute(result);

			// A null or empty list leaves the current rows untouched, so a failed load never
			// blanks the page.
			if (!mActivity.isResume() || result == null || result.size() <= 0) {// 如果当前页面不可见
				return;
			}

			// removeItems does not notify, so addItems, which does, must follow; together they
			// replace the whole list.
			mWebPageAdapter.removeItems();
			mWebPageAdapter.addItems(result);
			mExpandableListView.setAdapter(mWebPageAdapter);
			mWebPageAdapter.notifyDataSetChanged();

			// 热门Group默认展开
			int count = mExpandableListView.getCount();
			// count is read once before any group is expanded, so it equals the number of groups
			// and group i is result.get(i). With types [1, 2, 2] only group 0 is expanded.
			for (int i = 0; i < count; i++) {
				if (result.get(i).type == 1) {
					mExpandableListView.expandGroup(i);
				}
			}
		}

	}

	/**
	 * Network version of InitDataTask; a successful result replaces the asset rows.
	 */
	class LoadDataTask extends AsyncTask<String, String, ArrayList<NavWebInfo>> {

		@Override
		protected ArrayList<NavWebInfo> doInBackground(String... params) {
			return HttpController.getInstance().getNavWebList();
		}

		@Override
		protected void onPostExecute(ArrayList<NavWebInfo> result) {
			super.onPostExecute(result);

			if (!mActivity.isResume() || result == null || result.size() <= 0) {// 如果当前页面不可见
				return;
			}

			mWebPageAdapter.removeItems();
			mWebPageAdapter.addItems(result);
			mExpandableListView.setAdapter(mWebPageAdapter);
			mWebPageAdapter.notifyDataSetChanged();

			// 热门Group默认展开
			int count = mExpandableListView.getCount();
			for (int i = 0; i < count; i++) {
				if (result.get(i).type == 1) {
					mExpandableListView.expandGroup(i);
				}
			}
		}
	}

	/**
	 * 获取天气
	 */
	class LoadWeatherTask extends AsyncTask<String, String, String> {

		/**
		 * Reads the city field as set by the handler; the printed text is the raw service reply.
		 */
		@Override
		protected String doInBackground(String... params) {
			String weatherInfo = BaiduWeather.GetWeater(city);
			System.out.println("weatherInfo" + weatherInfo);
			return weatherInfo;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// split takes a regex, so the pipe is escaped; unescaped it would split between
				// every character.
				String[] weather = result.split("\\|");
				// Any part missing, or a missing ℃, throws (substring with -1) and is swallowed,
				// so the strip and cache keep older values except for views already set before the
				// throw.
				try {
					// Takes the text between the full-width colon and ℃; for "实时：23℃" it yields
					// "23". With no colon, indexOf gives -1 and the start becomes 0.
					nowTemperatureTxt.setText(weather[0].substring(weather[0].indexOf("：") + 1, weather[0].indexOf("℃")) + getResources().getString(R.string.temperature));
					// Keeps everything before the first ℃, e.g. "16~23℃" gives "16~23", then the
					// unit string is appended.
					temperatureTxt.setText(weather[1].substring(0, weather[1].indexOf("℃")) + getResources().getString(R.string.temperature));
					descTxt.setText(weather[2]);
					FileIconHelper.getInstance().setIcon(descImage, weather[3].trim());

					// The strip is shown only after all four parts parsed, and the cache is
					// written only then.
					weatherLayout.setVisibility(View.VISIBLE);
					// Saved under the same keys initdata() reads, so the next launch shows this
					// weather before any network reply.
					SPUtil.getInstant(mActivity).save("20℃", nowTemperatureTxt.getText().toString());
					SPUtil.getInstant(mActivity).save("16~20℃", temperatureTxt.getText().toString());
					SPUtil.getInstant(mActivity).save("阴", descTxt.getText().toString());

					SPUtil.getInstant(mActivity).save("TemperatureImage", weather[3].trim());
				} catch (Exception e) {

				}

			}

		}
	}

	/**
	 * Groups are NavWebInfo and children ClassifyWebInfo. A group of type 1 has no visible header
	 * and its children are drawn as tile rows; other groups get a header and link-row children.
	 */
	@SuppressLint("InflateParams")
	public class WebPageAdapter extends BaseExpandableListAdapter {
		private Context context;
		private ExpandableListView mExpandableListView;
		private LayoutInflater layoutIflater;
		/**
		 * Owned by the adapter; callers add and clear it only through addItems and removeItems.
		 */
		private ArrayList<NavWebInfo> mList = new ArrayList<NavWebInfo>();

		public WebPageAdapter(Context context, ExpandableListView expandableListView) {
			this.context = context;
			this.mExpandableListView = expandableListView;
			this.layoutIflater = LayoutInflater.from(this.context);
		}

		/**
		 * Appends rather than replaces; a null list is ignored.
		 */
		public void addItems(ArrayList<NavWebInfo> list) {
			if (list != null) {
				mList.addAll(list);
				notifyDataSetChanged();
			}
		}

		/**
		 * Does not notify the list, so it must be followed by addItems or a notify call.
		 */
		public void removeItems() {
			if (mList != null) {
				mList.clear();
			}
		}

		@Override
		public int getGroupCount() {
			return mList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A group whose child list is null counts as having no children.
			return mList.get(groupPosition).mList == null ? 0 : mList.get(groupPosition).mList.size();
		}

		@Override
		public NavWebInfo getGroup(int groupPosition) {
			// Positions past the end give null instead of throwing.
			return groupPosition >= mList.size() ? null : mList.get(groupPosition);
		}

		@Override
		public NavWebInfo.ClassifyWebInfo getChild(int groupPosition, int childPosition) {
			// Only the upper bound of childPosition is checked; past the end gives null.
			return childPosition >= mList.get(groupPosition).mList.size() ? null : mList.get(groupPosition).mList.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions, so child ids repeat across groups.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public int getGroupType(int groupPosition) {
			// Type 1 groups map to 1, all others to 2; getChildType uses the same rule.
			NavWebInfo sNavWebInfo = getGroup(groupPosition);
			return sNavWebInfo.type == 1 ? 1 : 2;
		}

		@Override
		public int getGroupTypeCount() {
			return 2;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			// A fresh empty layout each time leaves the type 1 group with no visible header; it is
			// not recycled.
			if (getGroupType(groupPosition) == 1) {// 如果是热门模块，子item直接展示
				convertView = new LinearLayout(context);
			} else {
				if (convertView == null) {
					convertView = layoutIflater.inflate(R.layout.list_item_group, null);
				}
				ImageView sImageView = (ImageView) convertView.findViewById(R.id.iv_icon);
				ImageView sExpandImageView = (ImageView) convertView.findViewById(R.id.iv_indicator);
				TextView sTvTitle = (TextView) convertView.findViewById(R.id.tv_title);
				TextView sTvDescript = (TextView) convertView.findViewById(R.id.tv_descript);

				NavWebInfo sNavWebInfo = getGroup(groupPosition);
				if (sNavWebInfo != null) {
					sTvTitle.setText(sNavWebInfo.title);
					sTvDescript.setText(sNavWebInfo.descript);
					// An empty icon hides the image so the title shifts left instead of leaving a
					// blank slot.
					if (TextUtils.isEmpty(sNavWebInfo.icon)) {
						sImageView.setVisibility(View.GONE);
					} else {
						sImageView.setVisibility(View.VISIBLE);
						FileIconHelper.getInstance().setIcon(sImageView, sNavWebInfo.icon);
					}
				}
				// The indicator follows the list's own expansion state, read at bind time.
				if (mExpandableListView.isGroupExpanded(groupPosition)) {
					sExpandImageView.setImageResource(R.drawable.list_indicator_close);
				} else {
					sExpandImageView.setImageResource(R.drawable.list_indicator_open);
				}
				LinearLayout.LayoutParams sLayoutParams = (LinearLayout.LayoutParams) convertView.findViewById(R.id.layout_group).getLayoutParams();
				// The margin is also reset for every other position because a recycled view may
				// still carry it from position 1.
				if (groupPosition == 1) {// 第一个bba条目，离搜索框间隔一定空间
					int marginTop = getResources().getDimensionPixelSize(R.dimen.window_padding_top);
					sLayoutParams.topMargin = marginTop;
				} else {
					sLayoutParams.topMargin = 0;
				}

				// 根据位置和展开状态设置背景
				if (getGroupCount() < 3) {
					if (mExpandableListView.isGroupExpanded(groupPosition)) {
						convertView.findViewById(R.id.layout_group).setBackgroundResource(R.drawable.bg_list_item_top);
					} else {
						convertView.findViewById(R.id.layout_group).setBackgroundResource(R.drawable.bg_nav_item_whole);
					}
				} else {
					if (groupPosition == 1) {
						convertView.findViewById(R.id.layout_group).setBackgroundResource(R.drawable.bg_list_item_top);
					} else if (groupPosition == getGroupCount() - 1) {
						if (mExpandableListView.isGroupExpanded(groupPosition)) {
							convertView.findViewById(R.id.layout_group).setBackgroundResource(R.drawable.bg_list_item_center);
						} else {
							convertView.findViewById(R.id.layout_group).setBackgroundResource(R.drawable.bg_list_item_bottom);
						}
					} else {
						convertView.findViewById(R.id.layout_group).setBackgroundResource(R.drawable.bg_list_item_center);
					}
				}
			}
			return convertView;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			NavWebInfo sNavWebInfo = getGroup(groupPosition);
			return sNavWebInfo.type == 1 ? 1 : 2;
		}

		@Override
		public int getChildTypeCount() {
			return 3;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// Children of type 1 groups become four-tile rows; all others become a title with up
			// to four links.
			return getChildType(groupPosition, childPosition) == 1 ? bindHotView(convertView, groupPosition, childPosition) : bindClassifyView(convertView, groupPosition, childPosition);
		}

		/**
		 * 绑定热门模块的子条目
		 */
		private View bindHotView(View convertView, int groupPosition, int childPosition) {
			// No holder is kept here, so each bind looks the views up again.
			if (convertView == null) {
				convertView = layoutIflater.inflate(R.layout.index_one_itemtop_layout, null);

			}

			// Checks run in this order: one child or none gives whole, then last gives bottom,
			// then first gives top. With 2 children, child 0 gets top and child 1 bottom.
			if (getChildrenCount(groupPosition) <= 1) {
				convertView.setBackgroundResource(R.drawable.bg_nav_item_whole);
			} else if (childPosition == this.getChildrenCount(groupPosition) - 1) {
				convertView.setBackgroundResource(R.drawable.bg_list_item_bottom);
			} else if (childPosition == 0) {
				convertView.setBackgroundResource(R.drawable.bg_list_item_top);
			} else {
				convertView.setBackgroundResource(R.drawable.bg_list_item_center);
			}

			NavWebInfo.ClassifyWebInfo sClassifyWebInfo = getChild(groupPosition, childPosition);
			if (sClassifyWebInfo != null) {
				TextView txt1 = (TextView) convertView.findViewById(R.id.tv_title1);
				TextView txt2 = (TextView) convertView.findViewById(R.id.tv_title2);
				TextView txt3 = (TextView) convertView.findViewById(R.id.tv_title3);
				TextView txt4 = (TextView) convertView.findViewById(R.id.tv_title4);

				LinearLayout layout1 = (LinearLayout) convertView.findViewById(R.id.layout1);
				LinearLayout layout2 = (LinearLayout) convertView.findViewById(R.id.layout2);
				LinearLayout layout3 = (LinearLayout) convertView.findViewById(R.id.layout3);
				LinearLayout layout4 = (LinearLayout) convertView.findViewById(R.id.layout4);

				// A slot with no entry is emptied, as a recycled row may still hold an older one.
				if (sClassifyWebInfo.mList != null && sClassifyWebInfo.mList.size() > 0) {
					txt1.setText(sClassifyWebInfo.mList.get(0).title);
					txt1.setTag(sClassifyWebInfo.mList.get(0));
					layout1.setTag(sClassifyWebInfo.mList.get(0));
					FileIconHelper.getInstance().setIcon(convertView.findViewById(R.id.iv_icon1), sClassifyWebInfo.mList.get(0).icon);
				} else {
					txt1.setText("");
					txt1.setTag(null);
					layout1.setTag(null);
				}
				if (sClassifyWebInfo.mList != null && sClassifyWebInfo.mList.size() > 1) {
					txt2.setText(sClassifyWebInfo.mList.get(1).title);
					txt2.setTag(sClassifyWebInfo.mList.get(1));
					layout2.setTag(sClassifyWebInfo.mList.get(1));
					FileIconHelper.getInstance().setIcon(convertView.findViewById(R.id.iv_icon2), sClassifyWebInfo.mList.get(1).icon);
					convertView.findViewById(R.id.divide1).setVisibility(View.VISIBLE);
				} else {
					convertView.findViewById(R.id.divide1).setVisibility(View.INVISIBLE);
					txt2.setText("");
					txt2.setTag(null);
					layout2.setTag(null);
				}
				if (sClassifyWebInfo.mList != null && sClassifyWebInfo.mList.size() > 2) {
					txt3.setText(sClassifyWebInfo.mList.get(2).title);
					txt3.setTag(sClassifyWebInfo.mList.get(2));
					layout3.setTag(sClassifyWebInfo.mList.get(2));
					FileIconHelper.getInstance().setIcon(convertView.findViewById(R.id.iv_icon3), sClassifyWebInfo.mList.get(2).icon);
					convertView.findViewById(R.id.divide2).setVisibility(View.VISIBLE);
				} else {
					convertView.findViewById(R.id.divide2).setVisibility(View.INVISIBLE);
					txt3.setText("");
					txt3.setTag(null);
					layout3.setTag(null);
				}
				if (sClassifyWebInfo.mList != null && sClassifyWebInfo.mList.size() > 3) {
					txt4.setText(sClassifyWebInfo.mList.get(3).title);
					txt4.setTag(sClassifyWebInfo.mList.get(3));
					layout4.setTag(sClassifyWebInfo.mList.get(3));
					FileIconHelper.getInstance().setIcon(convertView.findViewById(R.id.iv_icon4), sClassifyWebInfo.mList.get(3).icon);
					convertView.findViewById(R.id.divide3).setVisibility(View.VISIBLE);
				} else {
					convertView.findViewById(R.id.divide3).setVisibility(View.INVISIBLE);
					txt4.setText("");
					txt4.setTag(null);
					layout4.setTag(null);
				}

				// Listeners are set on every bind; each tap reads the entry from the tapped view's
				// tag.
				layout1.setOnClickListener(allclickListener);
				layout2.setOnClickListener(allclickListener);
				layout3.setOnClickListener(allclickListener);
				layout4.setOnClickListener(allclickListener);

			}

			return convertView;

		}

		/**
		 * 绑定分类模块的子条目
		 */
		private View bindClassifyView(View convertView, int groupPosition, int childPosition) {
			// Views are cached in a ViewHolder1 kept in the row's tag, so only freshly inflated
			// rows do lookups.
			ViewHolder1 viewholder = null;
			if (convertView == null) {
				viewholder = new ViewHolder1();
				convertView = layoutIflater.inflate(R.layout.index_one_item_layout, null);
				viewholder.headview = (TextView) convertView.findViewById(R.id.lk_urlitemheadname);
				viewholder.name1 = (TextView) convertView.findViewById(R.id.lk_urlitemname1);
				viewholder.name2 = (TextView) convertView.findViewById(R.id.lk_urlitemname2);
				viewholder.name3 = (TextView) convertView.findViewById(R.id.lk_urlitemname3);
				viewholder.name4 = (TextView) convertView.findViewById(R.id.lk_urlitemname4);
				viewholder.layout = convertView;
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder1) convertView.getTag();
			}

			// Only the last child of the last group gets the bottom background, closing the card;
			// every other row is center.
			if (groupPosition == this.getGroupCount() - 1 && childPosition == this.getChildrenCount(groupPosition) - 1) {
				viewholder.layout.setBackgroundResource(R.drawable.bg_list_item_bottom);
			} else {
				viewholder.layout.setBackgroundResource(R.drawable.bg_list_item_center);
			}
			NavWebInfo.ClassifyWebInfo sClassifyWebInfo = getChild(groupPosition, childPosition);
			if (sClassifyWebInfo != null) {
				// The header gets the title but no tag here, and the click listener ignores views
				// with a null tag.
				viewholder.headview.setText(sClassifyWebInfo.title);
				// A slot with no link is emptied, as a recycled row may still hold an older one.
				if (sClassifyWebInfo.mList != null && sClassifyWebInfo.mList.size() > 0) {
					viewholder.name1.setText(sClassifyWebInfo.mList.get(0).title);
					viewholder.name1.setTag(sClassifyWebInfo.mList.get(0));
				} else {
					viewholder.name1.setText("");
					viewholder.name1.setTag(null);
				}

				if (sClassifyWebInfo.mList != null && sClassifyWebInfo.mList.size() > 1) {
					viewholder.name2.setText(sClassifyWebInfo.mList.get(1).title);
					viewholder.name2.setTag(sClassifyWebInfo.mList.get(1));
				} else {
					viewholder.name2.setText("");
					viewholder.name2.setTag(null);
				}

				if (sClassifyWebInfo.mList != null && sClassifyWebInfo.mList.size() > 2) {
					viewholder.name3.setText(sClassifyWebInfo.mList.get(2).title);
					viewholder.name3.setTag(sClassifyWebInfo.mList.get(2));
				} else {
					viewholder.name3.setText("");
					viewholder.name3.setTag(null);
				}

				if (sClassifyWebInfo.mList != null && sClassifyWebInfo.mList.size() > 3) {
					viewholder.name4.setText(sClassifyWebInfo.mList.get(3).title);
					viewholder.name4.setTag(sClassifyWebInfo.mList.get(3));
				} else {
					viewholder.name4.setText("");
					viewholder.name4.setTag(null);
				}

				viewholder.headview.setOnClickListener(allclickListener);
				viewholder.name1.setOnClickListener(allclickListener);
				viewholder.name2.setOnClickListener(allclickListener);
				viewholder.name3.setOnClickListener(allclickListener);
				viewholder.name4.setOnClickListener(allclickListener);

			}

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public class ViewHolder {
			public ImageView img;
			public TextView text;
		}

		/**
		 * Holder for link rows; layout is the row's root view, used for its background.
		 */
		public class ViewHolder1 {
			public View layout;
			public TextView headview;
			public TextView name1;
			public TextView name2;
			public TextView name3;
			public TextView name4;
		}

		/**
		 * Shared by all rows. Offline, a tap only shows a toast; online, the tag must be a
		 * BaseWebInfo, and an empty slot with a null tag does nothing.
		 */
		private OnClickListener allclickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NetworkStatus.getInstance().isConnected()) {// 当前网络已connect才打开
					BaseWebInfo sBaseWebInfo = (BaseWebInfo) v.getTag();
					if (sBaseWebInfo != null) {// 统计
						// The title is logged before navigating, so statistics count each opened
						// link.
						StatisticsUtil.addOpenUrl(sBaseWebInfo.title);
						String url = sBaseWebInfo.url;
						mActivity.navigateToUrl(url);
					}
				} else {
					Toast.makeText(getContext(), "请连接互联网", Toast.LENGTH_SHORT).show();
				}

			}
		};
	}
}
