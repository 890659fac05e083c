/*
 * Loads bitmaps into views asynchronously, using a static in-memory cache keyed by type, URL and
 * corner flag. loadIcon answers from the cache when it can; otherwise it records the view in
 * mPendingRequests and posts a request to the main-thread handler, which starts a HandlerThread on
 * first use. That thread resolves each needed image through assets, then the disk cache directory,
 * then HttpController, and stores the result in an ImageHolder before messaging the main thread.
 * There, processLoadedIcons applies the bitmaps to views that are still pending and notifies the
 * listener. pause stops both new loading and the applying of results until resume is called.
 */
package com.dalrarel.browser.loadimage;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrarel.browser.MyApp;
import com.dalrarel.browser.net.HttpController;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class FileIconLoader implements Handler.Callback{
	private static final String LOADER_THREAD_NAME = "FileIconLoader";
	//线程

	private static final int MESSAGE_REQUEST_LOADING = 1;
	private static final int MESSAGE_ICON_LOADED = 2;
	//消息id

	private static final ConcurrentHashMap<String, ImageHolder> mImageCache = new ConcurrentHashMap<String, ImageHolder>();
	//图片缓存对象作为内存缓存

	private final ConcurrentHashMap<View, FileId> mPendingRequests = new ConcurrentHashMap<View, FileId>();
	//图片请求对象

	private final Context mContext;
	private Handler mMainThreadHandler;
	private LoaderThread mLoaderThread;
	/**
	 * Set while a MESSAGE_REQUEST_LOADING is queued, so repeated requests collapse into one
	 * message; the handler clears it when it takes the message.
	 */
	private boolean mLoadingRequested;
	/**
	 * While true, new requests are only queued and finished loads are not applied; resume starts
	 * them again.
	 */
	private boolean mPaused;

	private IconLoadFinishListener iconLoadListener;

	public interface IconLoadFinishListener {
	    /**
	     *
         * @param view 图片请求视图
	     * @param fileId 图片请求对象
         */
		public void onIconLoadFinished(View view, FileId fileId);
	}
	
	/**
	 * Returns true only when the cache already settles the request, either by applying a bitmap or
	 * by holding a finished empty result; in that case the listener fires immediately on the
	 * calling thread.
	 */
	public boolean loadIcon(View fileImage, int type, String downloadUrl, boolean corner) {
		boolean loaded = loadCachedIcon(fileImage, type, downloadUrl, corner);

		if (loaded) {
			mPendingRequests.remove(fileImage);
			iconLoadListener.onIconLoadFinished(fileImage, new FileId(type, downloadUrl, corner));
		} else {
			FileId request = new FileId(type, downloadUrl, corner);
			// put replaces any earlier request for the same view, so only the latest URL for each
			// view is applied.
			mPendingRequests.put(fileImage, request);
			if (!mPaused) {
				requestLoading();
			}
		}
		return loaded;
	}

	public void cancelRequest(View view) {
		mPendingRequests.remove(view);
	}

	/**
	 * A missing holder is created. A LOADED holder with no reference counts as done, so a load
	 * that produced nothing is not retried until the cache is cleared. A LOADED holder whose soft
	 * reference was collected falls through and is fetched again.
	 */
	private boolean loadCachedIcon(View fileImage, int type, String downloadUrl, boolean corner) {
		ImageHolder holder = mImageCache.get(getImageCacheKey(type, downloadUrl, corner));

		if (holder == null) {
			holder = new ImageHolder();
			mImageCache.put(getImageCacheKey(type, downloadUrl, corner), holder);
		} else if (holder.state == ImageHolder.LOADED) {
			if (holder.isNull()) {
				return true;
			}
			// Already loaded
			if (holder.setImageView(fileImage)) {
				return true;
			}

		}
		// Every path that reaches here, including a holder found in LOADING, marks it NEEDED so
		// that the loader thread picks it up.
		holder.state = ImageHolder.NEEDED;
		return false;
	}

	private String getImageCacheKey(int type, String downloadUrl, boolean corner) {
	    // For example, type 0, URL u and corner false give the key 0_u_false, and the same URL
	    // with corner true is cached separately.
	    return new StringBuilder().append(type).append("_").append(downloadUrl).append("_").append(corner).toString();
	}

	public FileIconLoader(Context context,
						  IconLoadFinishListener l) {
		mContext = context;
		iconLoadListener = l;
		// handleMessage runs on the main looper, which is where the views are touched.
		mMainThreadHandler = new Handler(mContext.getMainLooper(), this);
	}

	public void stop() {
		// Pausing first keeps already queued main-thread messages from starting a new thread or
		// applying icons after the stop.
		pause();

		if (mLoaderThread != null) {
			mLoaderThread.quit();
			mLoaderThread = null;
		}

		clear();
	}

	public void clear() {
		mPendingRequests.clear();
		// mImageCache is static, so clearing it affects every loader instance.
		mImageCache.clear();
	}

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * 发送线程消息 MESSAGE_REQUEST_LOADING
	 */
	private void requestLoading() {
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			// Runs on the main thread: it creates and starts the loader thread lazily, then
			// forwards the request to it.
			case MESSAGE_REQUEST_LOADING: {
				mLoadingRequested = false;
				if (!mPaused) {
					if (mLoaderThread == null) {
						mLoaderThread = new LoaderThread();
						mLoaderThread.start();
					}

					mLoaderThread.requestLoading();
				}
				return true;
			}

			case MESSAGE_ICON_LOADED: {
				if (!mPaused) {
					processLoadedIcons();
				}
				return true;
			}
		}
		return false;
	}

    /**
     * imageview赋值添加回调
     */
	private void processLoadedIcons() {
		// Each pending view is checked against the cache again; loaded views are removed and
		// reported, and the rest stay queued.
		for (Iterator<View> iterator = mPendingRequests.keySet().iterator(); iterator
				.hasNext();) {
			View view = iterator.next();
			FileId fileId = mPendingRequests.get(view);
			boolean loaded = loadCachedIcon(view, fileId.type, fileId.downloadUrl, fileId.corner);

			if (loaded) {
				iterator.remove();
				iconLoadListener.onIconLoadFinished(view, fileId);
			}
		}

		// Any views still pending start another round of loading.
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * 获取图片：先查assets，再查本地缓存，最后从网络下载
	 */
	public Bitmap getImageThumbnail(int type, String downloadUrl, boolean corner) {
		//先从assets中获取图片
		Bitmap bit = getImageFromAssetsFile("images/" + URLEncoder.encode(downloadUrl));
		// The lookup goes to the bundled asset images/<encoded url> first, then to the cache file
		// with the same encoded name, then to a download after which that cache path is decoded.
		if(bit == null) { //如果没有本地图片
			File sFile  = new File(MyApp.getInstance().getImageCacheDir() + File.separator + URLEncoder.encode(downloadUrl));
			if(sFile != null && sFile.exists()){
				bit = decodeImage(type, sFile.getPath(), corner);
			} else {
				//否则情取网络图片
				bit =  downloadThumbnail(type, downloadUrl, corner);
			}
		}
		return bit;
	}

	/**
	 * 从assets获取图片
	 * @param fileName
	 * @return
	 */
	private Bitmap getImageFromAssetsFile(String fileName)
	{
		Bitmap image = null;
		AssetManager am = MyApp.getInstance().getApplicationContext().getResources().getAssets();
		try
		{
			// A missing asset throws here and is caught, so the method returns null and the caller
			// moves on to the disk cache.
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return image;

	}

	/**
	 * http请求获取图片
	 * @param downloadUrl  ：下载图片链接地址
	 * @return bitmap,图片的缩略图
	 */
	private Bitmap downloadThumbnail(int type, String downloadUrl, boolean corner) {
		Bitmap bitmap = null;
		if(!TextUtils.isEmpty(downloadUrl)){
			// The cache file is decoded only when HttpController reports success; a false result
			// yields null.
			if(HttpController.getInstance().downloadThumbnail(downloadUrl)){
				String localFilePath = MyApp.getInstance().getImageCacheDir() + File.separator + URLEncoder.encode(downloadUrl);
				bitmap = decodeImage(type, localFilePath, corner);
			}
		}
		return bitmap;
	}

	/**
	 * 获取图片的缩略图
	 * @param filePath: 本地图片路径
	 * @return bitmap, 返回图片的缩略图
	 */
	private Bitmap decodeImage(int type, String filePath, boolean corner) {
		Bitmap bitmap = null;
		try {
			// On OutOfMemoryError the decode is tried once more, and a second failure returns null
			// instead of propagating.
			bitmap = BitmapFactory.decodeFile(filePath);
		} catch (OutOfMemoryError e) {
			// 内存不足时再尝试一次
			try {
				bitmap = BitmapFactory.decodeFile(filePath);
			} catch (OutOfMemoryError ee) {
				bitmap = null;
			}
		}

		return bitmap;
	}

	/**
	 * Describes one request, and the same three values form its cache key.
	 */
	public static class FileId {
		public int type;
		public String downloadUrl;
		public boolean corner;
		public FileId(int type, String downloadUrl, boolean corner) {
		    this.type = type;
			this.downloadUrl = downloadUrl;
			this.corner = corner;
		}
	}

    /**
     * 图片缓存
     */
	private static class ImageHolder {
		public static final int NEEDED = 0;
		public static final int LOADING = 1;
		public static final int LOADED = 2;

		/**
		 * Moves from NEEDED to LOADING on the loader thread, then to LOADED once a result,
		 * possibly null, is stored.
		 */
		int state;
		//下载图片的状态

		SoftReference<Bitmap> bitmapRef;

		/**
		 * 图片赋值到imageview
		 * @param v
		 * @return
		 */
		public boolean setImageView(View v) {
			// A collected soft reference returns false, so the caller marks the image NEEDED
			// again.
			if (bitmapRef.get() == null) {
				return false;
			}
			if (v instanceof ImageView) {
				((ImageView) v).setImageBitmap(bitmapRef.get());
			} else if (v instanceof TextView) {
				((TextView) v).setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(bitmapRef.get()), null, null, null);
			}
			return true;
		}

		/**
		 * True means the load finished with no bitmap, which loadCachedIcon treats as done.
		 */
		public boolean isNull() {
			return bitmapRef == null;
		}

		public void setImage(Object image) {
			if (image == null) {
				bitmapRef = null;
			} else {
				// A soft reference lets the system reclaim cached bitmaps under memory pressure.
				bitmapRef = new SoftReference<Bitmap>((Bitmap) image);
			}
		}
	}

	/**
	 * 图片的线程
	 */
	private class LoaderThread extends HandlerThread implements Handler.Callback {
		private Handler mLoaderThreadHandler;

		public LoaderThread() {
			super(LOADER_THREAD_NAME);
		}

		/**
		 * The handler is created on first use, after the thread has started, because getLooper
		 * waits until the thread's looper exists.
		 */
		public void requestLoading() {
			if (mLoaderThreadHandler == null) {
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
			// Each message makes handleMessage sweep all pending requests.
			mLoaderThreadHandler.sendEmptyMessage(0);
		}

		@Override
		public boolean handleMessage(Message msg) {
			// Runs on the loader thread while the main thread may add or remove entries in the
			// concurrent map. Only NEEDED holders are fetched, so a URL shared by several views is
			// loaded once per sweep.
			for (Iterator<FileId> iterator = mPendingRequests.values().iterator(); iterator
					.hasNext();) {
				FileId fileId = iterator.next();
				ImageHolder holder = mImageCache.get(getImageCacheKey(fileId.type, fileId.downloadUrl, fileId.corner));
				if (holder != null && holder.state == ImageHolder.NEEDED) {
					holder.state = ImageHolder.LOADING;
					holder.setImage(getImageThumbnail(fileId.type, fileId.downloadUrl, fileId.corner));
					holder.state = ImageHolder.LOADED;

					// Putting the holder back under its key keeps it cached even if the map was
					// cleared during the fetch.
					mImageCache.put(getImageCacheKey(fileId.type, fileId.downloadUrl, fileId.corner), holder);
				}
			}

			// One message per sweep tells the main thread to apply whatever is now LOADED.
			mMainThreadHandler.sendEmptyMessage(MESSAGE_ICON_LOADED);
			return true;
		}
	}
}
