/*
 * Application subclass that registers itself as the static instance, starts CommonService and
 * wires a Baidu LocationClient to a listener. Results that carry a non-empty city are posted as
 * message what=1 to mhandler, which must be assigned from outside before results arrive. It also
 * supplies cache directories for images and apks, using external storage when Util reports an SD
 * card and the internal cache otherwise.
 */
package com.dalrarel.browser;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.dalrarel.browser.service.CommonService;
import com.dalrarel.browser.utils.Util;

import java.io.File;

public class MyApp extends Application {
	/**
	 * Assigned in onCreate; if getInstance is called before onCreate runs, it constructs a
	 * separate MyApp instead.
	 */
	private static MyApp mInstance = null;
	public LocationClient mLocationClient; // 百度location的SDK
	public GeofenceClient mGeofenceClient;
	public MyLocationListener mMyLocationListener;
	public Handler mhandler;

	public static MyApp getInstance() {
		if (mInstance == null) {
			mInstance = new MyApp();
		}
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		CommonService.actionCommonService(getApplicationContext(), "g");
		/***
		 * 百度地图SDK初始化.
		 */
		mLocationClient = new LocationClient(getApplicationContext());
		mMyLocationListener = new MyLocationListener();
		// The listener is registered here, but the client is not started in this class.
		mLocationClient.registerLocationListener(mMyLocationListener);
		mGeofenceClient = new GeofenceClient(getApplicationContext());
		/********** END OF 百度地图SDK初始化. **********/

	}

	/**
	 * Uses the external app cache when an SD card is available, falling back to <external
	 * storage>/<package>/cache when getExternalCacheDir returns null, and otherwise the internal
	 * cache; the mkdirs results are ignored, so a path is returned even if creation fails.
	 */
	public String getImageCacheDir() {
		File cacheDir = null;
		if (Util.isSDCardAvailable()) {
			cacheDir = this.getExternalCacheDir();
			if (cacheDir == null) {
				cacheDir = new File(Environment.getExternalStorageDirectory()
						.toString() + "/" + this.getPackageName() + "/cache");
				cacheDir.mkdirs();
			}
		} else {
			cacheDir = this.getCacheDir();
		}
		File ret = new File(cacheDir, "image");
		ret.mkdirs();
		return ret.getAbsolutePath();
	}

	/**
	 * Same directory choice as getImageCacheDir, with an "apk" subdirectory.
	 */
	public String getApkCacheDir() {
		File cacheDir = null;
		if (Util.isSDCardAvailable()) {
			cacheDir = this.getExternalCacheDir();
			if (cacheDir == null) {
				cacheDir = new File(Environment.getExternalStorageDirectory()
						.toString() + "/" + this.getPackageName() + "/cache");
				cacheDir.mkdirs();
			}
		} else {
			cacheDir = this.getCacheDir();
		}
		File ret = new File(cacheDir, "apk");
		ret.mkdirs();
		return ret.getAbsolutePath();
	}

	/**
	 * 接收定位实体类，获取定位列表信息
	 * 
	 * @param location 定位结果
	 */
	public void logMsg(BDLocation location) {
		try {
			System.out.println("定位结果" + location.getCity());
			Message msg = new Message();
			// what=1 tells the handler that obj is a BDLocation.
			msg.what = 1;
			msg.obj = location;
			// If mhandler is still null, the NullPointerException is caught below and only
			// printed.
			this.mhandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Null results and results with a null or empty city are dropped silently.
			if (null != location && location.getCity() != null
					&& !location.getCity().equals("")) {
				logMsg(location);
			}
		}

	}
}
