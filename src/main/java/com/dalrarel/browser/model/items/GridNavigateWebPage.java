/*
 * Shows a four-column grid of hot websites and opens the tapped site through MainActivity. At
 * construction the grid is first filled from bundled asset data by InitDataTask, and then, if the
 * network is connected, LoadDataTask fetches the list over HTTP and replaces the grid contents.
 * Both tasks run in the background and hand their lists to the shared GridAdapter on the main
 * thread. GridAdapter sizes each cell and icon once from the screen width, so every item has the
 * same square icon.
 */
package com.dalrarel.browser.model.items;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.browser.R;
import com.dalrarel.browser.entity.HotWebInfo;
import com.dalrarel.browser.loadimage.FileIconHelper;
import com.dalrarel.browser.log.StatisticsUtil;
import com.dalrarel.browser.net.HttpController;
import com.dalrarel.browser.net.NetworkStatus;
import com.dalrarel.browser.ui.activities.MainActivity;
import com.dalrarel.browser.utils.Util;

import java.util.ArrayList;

public class GridNavigateWebPage extends FrameLayout implements AdapterView.OnItemClickListener {

    private GridAdapter mGridAdapter;
    private View mainView;
    private MainActivity mActivity;
    private GridView gridview;

    /**
     * The activity is kept because clicks navigate through it, and it also serves as the context
     * for inflation.
     */
    public GridNavigateWebPage(MainActivity activity) {
        super(activity);
        mActivity = activity;
        initView();
    }

    private void initView() {
        mainView = LayoutInflater.from(mActivity).inflate(R.layout.index_two_layout, null);
        this.addView(mainView);
        gridview = (GridView) mainView.findViewById(R.id.gridview);

        mGridAdapter = new GridAdapter(mActivity, gridview);
        gridview.setAdapter(mGridAdapter);
        gridview.setOnItemClickListener(this);

        // Assets are loaded before the network request so the grid has content even when offline.
        initData();
        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Navigation is skipped when offline, and a short toast is shown instead.
        if (NetworkStatus.getInstance().isConnected()) {
            HotWebInfo sHotWebInfo = mGridAdapter.getItem(position);
            if (sHotWebInfo != null) {
                // The statistics call receives a 1-based position, so the first cell reports 1.
                StatisticsUtil.addOpenGridUrl(sHotWebInfo.url, position + 1);
                String url = sHotWebInfo.url;
                mActivity.navigateToUrl(url);
            }
        } else {
            Toast.makeText(getContext(),"请连接互联网",Toast.LENGTH_SHORT).show();
        }
    }

    private void initData() {
        // The previous task, which is null on the first call, goes to Util.cancelTask before the
        // field is replaced.
        Util.cancelTask(mInitDataTask, true);
        mInitDataTask = new InitDataTask();
        mInitDataTask.execute();
    }

    private void loadData() {
        // When there is no connection no request is made, and the asset list stays in place.
        if (NetworkStatus.getInstance().isConnected()) {
            Util.cancelTask(mLoadDataTask, true);
            mLoadDataTask = new LoadDataTask();
            mLoadDataTask.execute();
        }
    }

    /**
     * 适配器类
     */
    public class GridAdapter extends BaseAdapter {

        /**
         * 行列为4
         */
        public int rows = 4;

        private ArrayList<HotWebInfo> mList = new ArrayList<HotWebInfo>();

        private Context mContext;

        private LayoutInflater infalayout;

        private ViewGroup.LayoutParams mImageParams;

        private GridView mGridView;

        private AbsListView.LayoutParams mParentParams;

        private int mWidth;

        private int mImgWidth;

        public GridAdapter(Context context, GridView gridView) {
            this.mContext = context;
            this.mGridView = gridView;

            infalayout = LayoutInflater.from(mContext);
            int displayWidth;

            // In landscape the height is used, so the column width comes from the shorter screen
            // side and does not change with rotation.
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                displayWidth = mContext.getResources().getDisplayMetrics().heightPixels;
            } else {
                displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
            }

            // With a 1080 px width, 20 px padding on each side and four columns, each cell is
            // (1080 - 40) / 4 = 260 px wide.
            mWidth = (displayWidth - mGridView.getPaddingLeft() - mGridView.getPaddingRight()) / rows;
            mParentParams = new AbsListView.LayoutParams(mWidth, LayoutParams.WRAP_CONTENT);
            // Division comes before multiplication, so a 260 px cell gives 260 / 4 * 3 = 195 px
            // for the square icon.
            mImgWidth = mWidth / 4 * 3;
        }

        /**
         * Clears the list without notifying the grid, so callers are expected to follow with
         * addItems, which does notify.
         */
        public void removeItems() {
            if (mList != null) {
                mList.clear();
            }
        }

        /**
         * Appends to the existing items rather than replacing them.
         */
        public void addItems(ArrayList<HotWebInfo> list) {
            mList.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public HotWebInfo getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New views get the fixed cell width, and recycled views already have it.
            if (convertView == null) {
                convertView = infalayout.inflate(R.layout.item, null);
                convertView.setLayoutParams(mParentParams);
            }
            ImageView img = (ImageView) convertView.findViewById(R.id.iv_icon);
            // The shared params object is resized on every call so that recycled views also get
            // the square icon size.
            mImageParams = img.getLayoutParams();
            mImageParams.width = mImgWidth;
            mImageParams.height = mImgWidth;
            img.setLayoutParams(mImageParams);
            HotWebInfo sHotWebInfo = getItem(position);
            // Icon and title are set only for a non-null entry.
            if (sHotWebInfo != null) {
                FileIconHelper.getInstance().setIcon(img, sHotWebInfo.icon);
                TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                tvTitle.setText(sHotWebInfo.title);
            }

            return convertView;
        }
    }

    private InitDataTask mInitDataTask;
    // 读取本地assets数据用
    class InitDataTask extends AsyncTask<String, String, ArrayList<HotWebInfo>> {

        @Override
        protected ArrayList<HotWebInfo> doInBackground(
                String... params) {
            return HttpController.getInstance().getHotWebListsFromAssets();
        }

        @Override
        protected void onPostExecute(ArrayList<HotWebInfo> result) {
            super.onPostExecute(result);
            // Asset results are appended, and a null result leaves the grid unchanged.
            if (result != null) {
                mGridAdapter.addItems(result);
            }
        }

    }

    private LoadDataTask mLoadDataTask;
    // 获取网络数据用
    class LoadDataTask extends AsyncTask<String, String, ArrayList<HotWebInfo>> {

        @Override
        protected ArrayList<HotWebInfo> doInBackground(
                String... params) {
            return HttpController.getInstance().getHotWebList();
        }

        @Override
        protected void onPostExecute(ArrayList<HotWebInfo> result) {
            super.onPostExecute(result);
            if (result != null) {
                // The network list replaces whatever is shown, for example the asset entries,
                // before the grid is notified.
                mGridAdapter.removeItems();
                mGridAdapter.addItems(result);
            }
        }

    }
}
