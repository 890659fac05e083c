/*
 * Fronts a single FileIconLoader for the whole app, loading URL-based images into ImageViews or
 * into TextView left drawables and reporting completion to one registered callback. The lazily
 * created singleton builds the loader with the application context and registers itself as the
 * loader's finish listener. Every completed load therefore passes through onIconLoadFinished
 * before it reaches the callback set by setIconLoadCallback. setIcon clears the view and cancels
 * its old request before queuing a new one, while getIcon fetches a bitmap synchronously on the
 * caller's thread.
 */
package com.dalrarel.browser.loadimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrarel.browser.MyApp;

import java.util.HashMap;

public class FileIconHelper implements FileIconLoader.IconLoadFinishListener {
	/**
	 * Only one callback is kept, so setting another replaces the previous one for all views.
	 */
	private IconLoadFinish mCallBack;
	
	private FileIconLoader mIconLoader;
	private static FileIconHelper mInstance;
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static FileIconHelper getInstance() {
		if (mInstance == null) {
			mInstance = new FileIconHelper();
		}
		return mInstance;
	}
	
	private FileIconHelper() {
		Context context = MyApp.getInstance().getApplicationContext();
		mIconLoader = new FileIconLoader(context, this);
	}
	
	public void setIconLoadCallback(IconLoadFinish iconloadCallback) {
		mCallBack = iconloadCallback;
	}

	public void setIcon(View fileImage, String downloadUrl) {
		// Overloads that omit type or corner pass 0 and false.
		setIcon(fileImage, 0, downloadUrl, false);
	}
	
	public void setIcon(ImageView fileImage, int type, String downloadUrl) {
	    setIcon(fileImage, type, downloadUrl, false);
	}
	
	public void setIcon(ImageView fileImage, String downloadUrl, boolean corner) {
        setIcon(fileImage, 0, downloadUrl, corner);
    }
	
	public void setIcon(View fileImage, int type, String downloadUrl, boolean corner) {
		// A null or empty URL leaves the view untouched, including whatever image it currently
		// shows.
		if (TextUtils.isEmpty(downloadUrl)) {
			return;
		}
		
		//empty cover image;
		if (fileImage instanceof ImageView) {
			((ImageView) fileImage).setImageBitmap(null);
		} else if (fileImage instanceof TextView) {
			((TextView) fileImage).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		
		// Clearing first stops a reused view from showing its previous image while loading, and
		// cancelling drops its earlier pending request before the new one is queued.
		mIconLoader.cancelRequest(fileImage);
		mIconLoader.loadIcon(fileImage, type, downloadUrl, corner);
	}
	
	public Bitmap getIcon(String downloadUrl) {
		return getIcon(0, downloadUrl);
	}
	
	public Bitmap getIcon(int type, String downloadUrl) {
		return getIcon(type, downloadUrl, false);
	}
	
	public Bitmap getIcon(int type, String downloadUrl, boolean corner) {
	    // Runs the loader's asset, disk and network lookup directly, bypassing the memory cache,
	    // so it blocks the calling thread for the whole lookup.
	    return TextUtils.isEmpty(downloadUrl) ?
                null : mIconLoader.getImageThumbnail(type, downloadUrl, corner);
	}
	
	private static HashMap<ImageView, ImageView> imageFrames = new HashMap<ImageView, ImageView>();
	@Override
	public void onIconLoadFinished(View view, FileIconLoader.FileId fileId) {
		// If a frame view is registered for this view, it is made visible once and its entry is
		// dropped.
		ImageView picFrame = imageFrames.get(view);
		if (picFrame != null) {
			picFrame.setVisibility(View.VISIBLE);
			imageFrames.remove(view);
		}
		
		onIconLoadFinish(view, fileId.downloadUrl, fileId.type);
	}

	private void onIconLoadFinish(View view, String downloadUrl, int type) {
		if (mCallBack != null) {
			mCallBack.onIconLoadFinish(view, downloadUrl, type);
		}
	}

	public void clear() {
		// Also clears the loader's shared memory cache and its pending requests.
		imageFrames.clear();
		mIconLoader.clear();
	}
	
	public interface IconLoadFinish {
		
		/**
		 * 加载成功回调
		 * @param v  view视图
		 * @param downloadUrl
		 * @param loadType   图片的请求类型
		 */
		void onIconLoadFinish(View v, String downloadUrl, int loadType);
		
		/**
		 * 加载失败回调
		 * @param v
		 * @param downloadUrl
		 * @param loadType
		 */
		void onIconLoadFailure(View v, String downloadUrl, int loadType);
	}
}
