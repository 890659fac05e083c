/*
 * Performs the app's network work: fetching hot and navigation site lists with a one-hour local
 * cache, reading bundled copies of those lists from assets, downloading files, uploading encrypted
 * statistics and checking for app updates. One shared instance holds a single HTTP client and a
 * one-thread executor, so jobs submitted through execute run one at a time in submission order.
 * The list and download methods block their caller, while uploadStatistics and checkAppUpdate
 * return at once and do their work on the executor thread. An update check can start an APK
 * download on that same thread and then finds the file by the same URL-encoded name that
 * downloadApk writes.
 */
package com.dalrarel.browser.net;

import android.content.Context;
import android.text.TextUtils;

import com.dalrarel.browser.MyApp;
import com.dalrarel.browser.entity.HotWebInfo;
import com.dalrarel.browser.entity.NavWebInfo;
import com.dalrarel.browser.providers.StatisticsWrapper;
import com.dalrarel.browser.ui.activities.UpdateAlertDialog;
import com.dalrarel.browser.utils.AesUtil;
import com.dalrarel.browser.utils.ApiCacheInfo;
import com.dalrarel.browser.utils.SettingInfo;
import com.dalrarel.browser.utils.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.entity.InputStreamEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpController {
	private static HttpController mInstance;
	/**
	 * Futures of named jobs by name, so a new job under a name can cancel the one before it.
	 */
	private ConcurrentHashMap<String, Future<?>> mTasks = new ConcurrentHashMap<String, Future<?>>();
	/**
	 * Used as a set: only the keys matter, the value is always this controller, and adding the
	 * same listener again keeps one entry.
	 */
	private ConcurrentHashMap<HttpListener, Object> mListenersMap = new ConcurrentHashMap<HttpListener, Object>();
	private MyHttpClient mHttpClient = new MyHttpClient();
	private ExecutorService mThreadPool;

	/**
	 * Current APK download, kept so a later downloadApk call can cancel one still held here.
	 */
	private HttpDownloader mHttpDownloader;

	private HttpController() {
		// One worker thread serializes every job submitted through execute.
		mThreadPool = Executors.newFixedThreadPool(1);
	}

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static HttpController getInstance() {
		if (null == mInstance) {
			mInstance = new HttpController();
		}
		return mInstance;
	}

	public abstract static class HttpListener {

	}

	public void addListener(HttpListener listener) {
		mListenersMap.put(listener, this);
	}

	public void removeListener(HttpListener listener) {
		mListenersMap.remove(listener);
	}

	private String getApiUrl() {
		return "http://api.browser.example/api.aspx?m=";
	}

	private String getUpdateUrl() {
		return "http://update.browser.example/api.aspx?m=";
	}

	private String getUploadLogUrl() {
		return "http://logs.stats.example/?p=app";
	}

	/**
	 * Downloads the rich package zip and unpacks it into the "rich" directory.
	 * 
	 * @param downloadUrl
	 * @return true if the archive was unpacked
	 */
	public boolean downloadRich(String downloadUrl) {
		boolean ret = false;
		File cacheFile = null;
		FileOutputStream fos = null;
		try {
			if (downloadUrl == null || downloadUrl.length() == 0) {
				return ret;
			}
			Context context = MyApp.getInstance().getApplicationContext();
			cacheFile = context.getFileStreamPath("rich.zip");
			// Any zip left from an earlier run is removed before writing, and the finally block
			// deletes it again whether unpacking succeeded or not, so only the unpacked directory
			// is meant to remain.
			Util.deleteFile(cacheFile);
			fos = context.openFileOutput("rich.zip",
					Context.MODE_PRIVATE);
			HttpDownloader downloader = new HttpDownloader(mHttpClient,
					mHttpClient.createHttpGet(downloadUrl));
			downloader.download(fos, 0);
			// The archive is unpacked into a folder named rich beside it in the app's private
			// files directory; the result is upZipFile's own flag, and an empty URL or any
			// exception leaves it false.
			ret = Util.upZipFile(cacheFile,
					cacheFile.getParent() + File.separator + "rich");

		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				Util.deleteFile(cacheFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	// cache file to local file
	public boolean downloadThumbnail(String downloadUrl) {
		boolean ret = false;
		File cacheFile = null;
		FileOutputStream fos = null;
		try {
			if (downloadUrl == null || downloadUrl.length() == 0) {
				return ret;
			}

			String imgCache = MyApp.getInstance().getImageCacheDir();
			// Each URL maps to one cache file named by its UTF-8 URL encoding, e.g. "a/b c"
			// becomes "a%2Fb+c", so downloading the same URL again overwrites the earlier file.
			String flName = imgCache + File.separator
					+ URLEncoder.encode(downloadUrl, "UTF-8");
			File iml = new File(imgCache);
			if (!iml.exists()) {
				iml.mkdirs();
			}
			cacheFile = new File(flName);
			if (cacheFile.exists()) {
				cacheFile.delete();
			}

			fos = new FileOutputStream(cacheFile);
			HttpDownloader downloader = new HttpDownloader(mHttpClient,
					mHttpClient.createHttpGet(downloadUrl));
			downloader.download(fos, 0);
			File file = new File(flName);
			cacheFile.renameTo(file);
			// Success is reported once the download call returns without throwing; on an exception
			// the partial file is deleted and false is returned.
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
			if (cacheFile != null && cacheFile.exists()) {
				cacheFile.delete();
			}
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * 下载升级新包文件 apk
	 * 
	 * @param downloadUrl
	 */
	public void downloadApk(String downloadUrl) {
		File cacheFile = null;
		FileOutputStream fos = null;
		try {
			if (downloadUrl == null || downloadUrl.length() == 0) {
				return;
			}

			// Only one APK download is tracked: a downloader still held in the field is cancelled
			// and dropped before a new one starts.
			if (mHttpDownloader != null) {
				mHttpDownloader.cancel();
				mHttpDownloader = null;
			}

			String imgCache = MyApp.getInstance().getApkCacheDir();
			// Same naming rule as thumbnails but in the APK cache directory; checkAppUpdate
			// rebuilds this path to check the file's MD5, so both must stay in step.
			String flName = imgCache + File.separator
					+ URLEncoder.encode(downloadUrl, "UTF-8");
			File iml = new File(imgCache);
			if (!iml.exists()) {
				iml.mkdirs();
			}
			cacheFile = new File(flName);
			if (cacheFile.exists()) {
				cacheFile.delete();
			}
			fos = new FileOutputStream(cacheFile);
			mHttpDownloader = new HttpDownloader(mHttpClient,
					mHttpClient.createHttpGet(downloadUrl));
			mHttpDownloader.download(fos, 0);
			File file = new File(flName);
			cacheFile.renameTo(file);
		} catch (Exception e) {
			// Failures are only logged, since this method returns nothing; any partial file is
			// removed.
			e.printStackTrace();
			if (cacheFile != null && cacheFile.exists()) {
				cacheFile.delete();
			}
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void uploadStatistics(final String data) {
		// Runs on the executor thread and returns at once; nothing is sent when the data is empty
		// or the device is offline.
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (!TextUtils.isEmpty(data)
							&& NetworkStatus.getInstance().isConnected()) {
						String url = getUploadLogUrl();
						// Data is encrypted first and the ciphertext then compressed, so the
						// receiver has to decompress before decrypting.
						byte[] raw = AesUtil.encrypt(
								"PLACEHOLDER_KEY!".getBytes(),
								data.getBytes());
						byte[] valueBytes = Util.gzipCompress(raw);

						// the first 10 bytes (gzip header) are not sent
						int postLen = valueBytes.length;
						// For 150 compressed bytes the stream covers indices 10 to 149 and the
						// declared length is 140.
						InputStreamEntity reqEntity = new InputStreamEntity(
								new ByteArrayInputStream(valueBytes, 10,
										(postLen - 10)), postLen - 10);
						String res = mHttpClient.doPost(url, reqEntity);
						// A reply of ok or 1, in any letter case, counts as accepted: the upload
						// time and the cppa flag are saved and logs are cleared using the stored
						// logLastUploadId; any other reply runs clearOldLogs instead.
						if ("ok".equalsIgnoreCase(res)
								|| "1".equalsIgnoreCase(res)) {
							SettingInfo.getInstance().logLastUpdateTime = System
									.currentTimeMillis();
							SettingInfo.getInstance().cppa = true;
							SettingInfo.getInstance().save();
							StatisticsWrapper
									.clearLogs(SettingInfo.getInstance().logLastUploadId);
						} else {
							StatisticsWrapper.clearOldLogs();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * 获取热门网站列表
	 * 
	 * @return the list, or null on failure
	 */
	public ArrayList<HotWebInfo> getHotWebList() {

		try {

			boolean isCache;
			String secondUrl = "1";
			// Cache key "1" is also the API method appended to the request URL.
			ApiCacheInfo info = ApiCacheInfo.getCacheInfo(secondUrl);
			String returnString = "";

			// A cached reply younger than one hour (3600 * 1000 ms) is used without a request:
			// saved 30 minutes ago it is reused, saved 2 hours ago a fresh request is made, and if
			// that request throws the stale copy is used instead.
			if (info != null && (System.currentTimeMillis() - info.time) < 3600 * 1000) {
				isCache = true;
				returnString = new String(info.data);
			} else {
				isCache = false;
				String url = getApiUrl() + secondUrl;
				try {
					returnString = mHttpClient.doGet(url);
				} catch (Exception e1) {
					// 网络异常读缓存
					if (info != null) {
						isCache = true;
						returnString = new String(info.data);
					}
				}
			}

			// Parsed here only to test validity: a reply that is not a JSON object is swapped for
			// the cached copy when one exists; otherwise the parse below throws and the method
			// returns null.
			try {
				new JSONObject(returnString);
			} catch (Exception e) {
				if (info != null) {
					isCache = true;
					returnString = new String(info.data);
				}
			}

			JSONObject resp = new JSONObject(returnString);
			if (resp != null) {
				int status = resp.getInt("status");
				if (status == 1) {
					ArrayList<HotWebInfo> result = new ArrayList<HotWebInfo>();
					JSONArray ja = resp.getJSONArray("data");
					int size = ja.length();
					for (int i = 0; i < size; i++) {
						HotWebInfo entity = new HotWebInfo();
						// Entries whose parse returns null are skipped rather than failing the
						// whole list.
						entity = entity.parse(ja.getJSONObject(i));
						if (null != entity) {
							result.add(entity);
						}
					}
					// Only a fresh reply that yielded at least one entry is cached, so an empty
					// list does not replace a cached one and reused cache data keeps its old
					// timestamp.
					if (!isCache && result != null && result.size() > 0) {
						ApiCacheInfo.saveCacheInfo(secondUrl,
								resp.toString());
					}
					return result;

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null covers every failure: no usable reply, a status other than 1, or a parse error in
		// the reply or its data array.
		return null;
	}
	
	/**
	 * 获取导航网站列表
	 * 
	 * @return the list, or null on failure
	 */
	public ArrayList<NavWebInfo> getNavWebList() {

		try {
			boolean isCache;
			String returnString = "";
			String secondUrl = "2";

			// Same cache rules as getHotWebList, under key "2".
			ApiCacheInfo info = ApiCacheInfo.getCacheInfo(secondUrl);
			if (info != null && (System.currentTimeMillis() - info.time) < 3600 * 1000) {
				isCache = true;
				returnString = new String(info.data);
			} else {
				isCache = false;
				String url = getApiUrl() + secondUrl;
				try {
					returnString = mHttpClient.doGet(url);
				} catch (Exception e1) {
					// 网络异常读缓存
					if (info != null) {
						isCache = true;
						returnString = new String(info.data);
					}
				}
			}

			// Unlike the hot list, the cached copy is parsed inside the catch; with no cache resp
			// stays null and the method returns null, while a cache that also fails to parse
			// throws to the outer handler.
			JSONObject resp = null;
			try {
				resp = new JSONObject(returnString);
			} catch (Exception e) {
				if (info != null) {
					isCache = true;
					returnString = new String(info.data);
					resp = new JSONObject(returnString);
				}
			}
			if (resp != null) {
				int status = resp.getInt("status");
				if (status == 1) {
					ArrayList<NavWebInfo> result = new ArrayList<NavWebInfo>();
					JSONArray ja = resp.getJSONArray("data");
					int size = ja.length();
					for (int i = 0; i < size; i++) {
						NavWebInfo entity = new NavWebInfo();
						entity = entity.parse(ja.getJSONObject(i));
						if (null != entity) {
							result.add(entity);
						}
					}
					if (!isCache && result != null && result.size() > 0) {
						ApiCacheInfo.saveCacheInfo(secondUrl,
								resp.toString());
					}
					return result;

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public ArrayList<HotWebInfo> getHotWebListsFromAssets() {

		try {
			// Reads the bundled copy of the hot list; lines are joined without separators before
			// parsing, and the result is not cached.
			String fileName = "1_1411797254260";
			InputStreamReader inputStreamReader = null;
			inputStreamReader = new InputStreamReader(MyApp.getInstance().getApplicationContext().getResources().getAssets().open(fileName));
			BufferedReader reader = new BufferedReader(inputStreamReader);
			String tmpString = "";
			String returnString = "";
			while ((tmpString = reader.readLine()) != null) {  
				returnString += tmpString;
	        }
			reader.close();

			JSONObject resp = new JSONObject(returnString);
			if (resp != null) {
				int status = resp.getInt("status");
				// Status 1 is required as in the network version; any other value, a missing asset
				// or bad JSON gives null.
				if (status == 1) {
					ArrayList<HotWebInfo> result = new ArrayList<HotWebInfo>();
					JSONArray ja = resp.getJSONArray("data");
					int size = ja.length();
					for (int i = 0; i < size; i++) {
						HotWebInfo entity = new HotWebInfo();
						entity = entity.parse(ja.getJSONObject(i));
						if (null != entity) {
							result.add(entity);
						}
					}
					return result;

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public ArrayList<NavWebInfo> getNavWebListFromAssets() {

		try {
			// Bundled copy of the navigation list, read and parsed the same way as the hot-list
			// asset.
			String fileName = "2_1411797253935";
			InputStreamReader inputStreamReader = null;
			inputStreamReader = new InputStreamReader(MyApp.getInstance().getApplicationContext().getResources().getAssets().open(fileName));
			BufferedReader reader = new BufferedReader(inputStreamReader);
			String tmpString = "";
			String returnString = "";
			while ((tmpString = reader.readLine()) != null) {  
				returnString += tmpString;
	        }
			reader.close();

			JSONObject resp = new JSONObject(returnString);
			if (resp != null) {
				int status = resp.getInt("status");
				if (status == 1) {
					ArrayList<NavWebInfo> result = new ArrayList<NavWebInfo>();
					JSONArray ja = resp.getJSONArray("data");
					int size = ja.length();
					for (int i = 0; i < size; i++) {
						NavWebInfo entity = new NavWebInfo();
						entity = entity.parse(ja.getJSONObject(i));
						if (null != entity) {
							result.add(entity);
						}
					}
					return result;

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 查询APP 更新 检测
	 */

	public synchronized void checkAppUpdate() {

		// The synchronized lock covers only submitting the job; the check itself runs later on the
		// executor thread.
		execute(new Runnable() {

			@Override
			public void run() {

				try {
					if (NetworkStatus.getInstance().isConnected()) {
						// The query carries the app version code, channel and package name; from
						// the reply, a is the update type, w is used as the download URL, z as the
						// notes, v as the expected MD5, x as the version name and y as the version
						// code.
						String url = getUpdateUrl() + "g&v="
								+ Util.getAppVersionCode() + "&c="
								+ Util.getChannel() + "&p="
								+ MyApp.getInstance().getPackageName();

						String returnString = mHttpClient.doGet(url);
						JSONObject json = new JSONObject(returnString);
						int updateType = json.getInt("a");// type
						System.out.println("checkAppUpdate" + url);
						// Type 0 means no update, and only the check time below is stored.
						if (updateType != 0) {

							String downloadUrl = json.getString("w");
							String updateInfo = json.getString("z");

							String md5 = json.getString("v");
							String version = json.getString("x");
							int vcode = json.getInt("y");
							// type 2 on WiFi downloads silently, otherwise ask the user
							if (updateType == 2 && NetworkStatus
									.getInstance().isWiFiConnected()) {
								SettingInfo.getInstance().manualUpdate = false;

								HttpController.this.downloadApk(downloadUrl);
								// an APK that is not the one the reply's MD5 names is not kept
								File apk = new File(MyApp.getInstance().getApkCacheDir(), URLEncoder.encode(downloadUrl, "UTF-8"));
								if (!md5.equalsIgnoreCase(Util.getFileMd5(apk))) {
									Util.deleteFile(apk);
								}

							} else {
								Context context = MyApp.getInstance()
										.getApplicationContext();
								SettingInfo.getInstance().manualUpdate = true;
								UpdateAlertDialog.actionUpdateAlertDialog(
										context, updateInfo, downloadUrl, version, vcode);
							}
							// The expected MD5 is stored on both the silent and the dialog path.
							SettingInfo.getInstance().updateApkmd5 = md5;
							SettingInfo.getInstance().save();
						}
						// The check time is stored whenever the reply parses, even with no update;
						// a failed request or bad JSON skips it and leaves the previous time in
						// place.
						SettingInfo.getInstance().lastUpdateCheck = System
								.currentTimeMillis();
						SettingInfo.getInstance().save();

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});
	}

	private void execute(Runnable r) {
		// Unnamed jobs are only queued and are not tracked in mTasks.
		execute(null, r);
	}

	private void execute(String name, Runnable r) {
		try {
			if (null != mThreadPool) {
				Future<?> f = mThreadPool.submit(r);
				// A new job under an existing name interrupts and cancels the earlier one, which
				// may already be done, and the map then keeps only the latest future; if
				// submitting throws, the exception is logged and the job never runs.
				if (!TextUtils.isEmpty(name)) {
					if (mTasks.containsKey(name)) {
						mTasks.get(name).cancel(true);
					}
					mTasks.put(name, f);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
