/*
 * Shows downloads in a two-group expandable list: group 0 holds in-progress items and group 1
 * holds finished items read from the download provider. Updates arrive two ways. Download events
 * from EventController move progress bars or shift finished items across, and messages on the
 * static handler requery, drop or move items. Both paths keep the in-memory lists, Controller's
 * download list and the provider records in step, then refresh the adapter. The manage button
 * clears whichever group was last expanded, after a confirmation dialog.
 */
package com.dalrarel.browser.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalrarel.browser.R;
import com.dalrarel.browser.controllers.Controller;
import com.dalrarel.browser.events.EventConstants;
import com.dalrarel.browser.events.EventController;
import com.dalrarel.browser.events.IDownloadEventsListener;
import com.dalrarel.browser.model.adapters.DownloadExpandableListAdapter;
import com.dalrarel.browser.model.items.DownloadItem;
import com.dalrarel.browser.providers.DownloadProviderWrapper;
import com.dalrarel.browser.utils.ApplicationUtils;
import com.dalrarel.browser.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadsListActivity extends BaseActivity implements IDownloadEventsListener, View.OnClickListener , ExpandableListView.OnGroupExpandListener {

	private ExpandableListView list;
	/**
	 * Index 0 is the very list Controller returns, so removals here also change Controller's list.
	 * Index 1 is replaced by a fresh provider query whenever finished records change.
	 */
	private List<List<DownloadItem>> allList=new ArrayList<List<DownloadItem>>();
	private DownloadExpandableListAdapter mAdapter;
	/**
	 * Static, so each onCreate overwrites it with the newest activity's handler.
	 */
	public static Handler mHandler;
	/**
	 * Index of the last expanded group; -1 means none, and then the clear dialog removes nothing
	 * and only refreshes the view.
	 */
	private int expandindex=-1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloads_list_activity);
		allList=new ArrayList<List<DownloadItem>>();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_title_back);
		//頁面的功能
		findViewById(R.id.lk_download_mangage_btn).setOnClickListener(this);
		findViewById(R.id.lk_download_back_btn).setOnClickListener(this);
		// Paired with the removal in onDestroy so the event source stops calling back into a
		// destroyed activity.
		EventController.getInstance().addDownloadListener(this);
		//page inite 初始化listview數據
		list=(ExpandableListView)findViewById(R.id.download_list);
		// Registered before expandGroup below, so that call already sets expandindex to 0 and the
		// clear button targets in-progress items by default.
		list.setOnGroupExpandListener(this);
		List<DownloadItem> finishList=DownloadProviderWrapper.queryDownload(getContentResolver());
		List<DownloadItem> beginList = Controller.getInstance().getDownloadList();
		// Order matters because the adapter, the handler and the clear dialog address the groups
		// by index 0 and 1.
		allList.add(beginList);
		allList.add(finishList);
		mAdapter=new DownloadExpandableListAdapter(this, allList);
		list.setAdapter(mAdapter);
		list.expandGroup(0);
		//上面已經完成初始化
		//1 重新查詢已完成列表，2 刪除未完成的項，其他 把下載項移到已完成列表。每次都要刷新view
		mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==1){
					List<DownloadItem> finishList=DownloadProviderWrapper.queryDownload(getContentResolver());
					allList.set(1,finishList);
					mAdapter.notifyDataSetChanged();
				}else if(msg.what==2){
					DownloadItem item=(DownloadItem)msg.obj;
					item.cancleNotification();			
					allList.get(0).remove(item);
					DownloadProviderWrapper.deleteUnfinishDownload(getContentResolver(), item);
					mAdapter.notifyDataSetChanged();
				}else {
					//情況1 首先對listview刪除
					DownloadItem item=(DownloadItem)msg.obj;
					item.cancleNotification();
					Controller.getInstance().removeDownloadItem(item);
					allList.get(0).remove(item);
					//情況3 把記錄移出數據庫
					DownloadProviderWrapper.deleteUnfinishDownload(getContentResolver(), item);
					//情況2 判斷文件是否已經被下載 需要新加入數據庫
					if(!item.getExist()){
						//添加到download數據庫
						DownloadProviderWrapper.insertDownload(getContentResolver(),item);
					}
					//情況1 更新list
					allList.set(1, DownloadProviderWrapper.queryDownload(getContentResolver()));
					mAdapter.notifyDataSetChanged();		
				}
			};
		};
	}
	@Override
	protected void onDestroy() {
		EventController.getInstance().removeDownloadListener(this);
		super.onDestroy();
	}
	@Override
	public void onGroupExpand(int groupPosition) {
		// With two groups there is always an index other than groupPosition, so each expansion
		// records groupPosition.
		for(int i=0; i<allList.size(); i++){
			if(i != groupPosition){
				expandindex=groupPosition;
			}
		}		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lk_download_mangage_btn:
			//提示是否需要清空數據
			ApplicationUtils.showYesNoDialog(this, android.R.drawable.ic_dialog_alert, R.string.DownloadListActivity_ClearDownloads, R.string.Commons_NoUndoMessage, 
					new DialogInterface.OnClickListener() {			
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Only the group last expanded is cleared; for example, after opening
							// group 1, the finished files and their records are deleted.
							if(expandindex == 0){
								// A copy: allList.get(0) is Controller's own list, which the loop removes from.
								for (DownloadItem item : new ArrayList<DownloadItem>(allList.get(0))) {
									item.cancleNotification();

										// A null runnable means no download is running, so only a
										// leftover file is removed. With a runnable, the download
										// is aborted instead.
										if(item.getRunable()==null){
											//清空文件的操作 爲了避免未下載完成就刪除文件，這裏還要先判斷是否正在下載。獲取Runnable對象
											File file=new File(Constants.DOWNLOADPATH+item.getFileName());
											// Deletion is skipped when the download root is not
											// writable or the file is absent.
											if(Constants.root.canWrite()&&file.exists()){
												file.delete();
											}	
										}else{
											if(item.getRunable().getPause()){
												//先恢復暫停的下載再停止
												item.getRunable().myResume();
												item.abortDownload();
											}else{
												//把要刪除的項停止下載
												item.abortDownload();
											}
										}
									//從Controller把正在下載的對象刪除
									Controller.getInstance().removeDownloadItem(item);
								}
								//清空正在下載的列表 包括 抽中列表和 數據庫
								allList.get(0).clear();
								// Clears every unfinished row in the provider, not only the rows
								// for listed items.
								DownloadProviderWrapper.deleteAllUnfinishDownload(getContentResolver());
								//提示信息
								Toast.makeText(DownloadsListActivity.this, "\u6240\u6709\u6b63\u5728\u4e0b\u8f7d\u4efb\u52a1\u5df2\u7ecf\u5168\u90e8\u5220\u9664", 2000).show();
							}else if(expandindex == 1){		
								//1.先刪除文件
								for (DownloadItem item : allList.get(1)) {
									File file=new File(Constants.DOWNLOADPATH, item.getFileName());
									if(Constants.root.canWrite()&&file.exists()){
										file.delete();
									}
									//2.取消文件的通知
									item.cancleNotification();
									//3.刪除數據庫
									DownloadProviderWrapper.deleteDownload(getContentResolver(), item);							
								}
								//.4 更新list
								allList.get(1).clear();
								//.5提示信息
								Toast.makeText(DownloadsListActivity.this, "\u6240\u6709\u5df2\u4e0b\u8f7d\u6587\u4ef6\u5df2\u7ecf\u5168\u90e8\u5220\u9664", 2000).show();
							}
							//6.刷新界面
							mAdapter.notifyDataSetChanged();
						}
					});
			break;
		case R.id.lk_download_back_btn:
			finish();
			break;
		default:
			break;
		}
				
	}
	
	@Override
	public void onDownloadEvent(String name, Object data) {
		if(name.equals(EventConstants.EVT_DOWNLOAD_ON_START)){
			// Start events need no work in this screen.
			return;
		}else if(name.equals(EventConstants.EVT_DOWNLOAD_ON_PROGRESS)){	
			//只負責更新進度條
			if(data!=null){
				DownloadItem item=(DownloadItem)data;
				// The adapter keeps a bar per item; when none is stored for this item, the
				// progress update is dropped.
				ProgressBar bar=mAdapter.getBarMap().get(item);
				if(bar != null){
					bar.setProgress(item.getProgress());
				}	
			}
		}else if(name.equals(EventConstants.EVT_DOWNLOAD_ON_FINISHED)){
			//全部重新在數據庫查詢對象，然後通知刷新
			if(data!=null){
				// Same steps as the handler's default branch, except that the item's notification
				// is not cancelled.
				DownloadItem item = (DownloadItem) data;
				//.0.正在下載列表刪除
				allList.get(0).remove(item);
				//.1.數據庫刪除數據
				DownloadProviderWrapper.deleteUnfinishDownload(getContentResolver(), item);
				//.2.已完成數據插入數據庫
				if(!item.getExist()){
					//添加到download數據庫
					DownloadProviderWrapper.insertDownload(getContentResolver(),item);
				}
				//完成了從controller移除
				Controller.getInstance().removeDownloadItem(item);
				//3.更新已完成列表的數據
				allList.set(1, DownloadProviderWrapper.queryDownload(getContentResolver()));
				//4.通知刷新view
				mAdapter.notifyDataSetChanged();		
			}

		}
	}
}
