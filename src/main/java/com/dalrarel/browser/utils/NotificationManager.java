/*
 * Shows push-message notifications by packing their fields into a Message bundle and handing it to
 * a Handler bound to the main looper, where the Notification is built and posted. The singleton
 * holds the application context, that handler and the system notification service, so callers only
 * need getInstance followed by showPushMessageNotification. Tapping a notification starts
 * CommonService with action "i" and the message's type, id, title and data. Each posted message is
 * also recorded through StatisticsUtil.
 */
package com.dalrarel.browser.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalrarel.browser.MyApp;
import com.dalrarel.browser.R;
import com.dalrarel.browser.log.StatisticsUtil;
import com.dalrarel.browser.service.CommonService;

import java.lang.reflect.Field;
import java.util.Calendar;

public class NotificationManager {

	// 更新通知
	private static final int NOTIFICATION_APP_UPDATE = 1;

	/**
	 * Created on the first getInstance call and then kept in this static field for the rest of the
	 * process.
	 */
	private static NotificationManager mInstance = null;
	/**
	 * Read from MyApp while the field is initialised, so MyApp.getInstance must already return the
	 * running application before the first getInstance call.
	 */
	private Context mContext = MyApp.getInstance().getApplicationContext();
	private MyHandler mHandler;
	private android.app.NotificationManager mNotificationManager;

	public static NotificationManager getInstance() {
		if (mInstance == null) {
			mInstance = new NotificationManager();
		}
		return mInstance;
	}

	private NotificationManager() {
		mHandler = new MyHandler(mContext);
		mNotificationManager = (android.app.NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Only queues the request; the notification is built later on the main thread, so a return
	 * here does not mean it is already on screen.
	 */
	public void showPushMessageNotification(int type, long id, String title,
			String content, Bitmap icon, boolean clear, String data) {
		mHandler.showPushMessageNotification(type, id, title, content, icon,
				clear, data);
	}

	class MyHandler extends Handler {

		private static final int MSG_SHOW_PUSH_NOTIFICATION = 2;

		public MyHandler(Context appContext) {
			super(appContext.getMainLooper()); // 这样handleMessage会在UI线程执行
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_PUSH_NOTIFICATION:
				showPushMessageNotification(msg);
				break;
			default:
				break;
			}
		}

		public void showPushMessageNotification(int type, long id,
				String title, String content, Bitmap icon, boolean clear,
				String data) {
			// obtainMessage takes a pooled Message already targeted at this handler; getData
			// creates its bundle on first use, so every put below lands in the same bundle.
			Message sMessage = obtainMessage(MSG_SHOW_PUSH_NOTIFICATION);
			sMessage.getData().putInt("type", type);
			sMessage.getData().putLong("id", id);
			sMessage.getData().putString("title", title);
			sMessage.getData().putString("content", content);
			// A Bitmap is Parcelable, so it can ride in the bundle; a null icon stays null and
			// later skips the whole custom-icon block.
			sMessage.getData().putParcelable("icon", icon);
			sMessage.getData().putBoolean("clear", clear);
			sMessage.getData().putString("data", data);
			sendMessage(sMessage);
		}

		private void showPushMessageNotification(Message sMessage) {
			Bundle sBundle = sMessage.getData();
			int type = sBundle.getInt("type");
			long id = sBundle.getLong("id");
			String title = sBundle.getString("title");
			String content = sBundle.getString("content");
			Bitmap icon = sBundle.getParcelable("icon");
			boolean clear = sBundle.getBoolean("clear");
			String data = sBundle.getString("data");
			Notification sNotification = new Notification();
			sNotification.tickerText = title;
			sNotification.icon = R.drawable.icon;
			sNotification.when = System.currentTimeMillis();
			sNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			// 只在8点到22点之间响铃
			Calendar sCalendar = Calendar.getInstance();
			sCalendar.setTimeInMillis(System.currentTimeMillis());
			// Uses the device's local hour, so hours 8 through 22 pass: 7:30 gives 7 and stays
			// silent, 22:45 gives 22 and rings, and 23:00 gives 23 and stays silent.
			if (sCalendar.get(Calendar.HOUR_OF_DAY) > 7
					&& sCalendar.get(Calendar.HOUR_OF_DAY) < 23) {
				sNotification.defaults = Notification.DEFAULT_SOUND;
			}
			if (!clear) {
				sNotification.flags |= Notification.FLAG_ONGOING_EVENT; // 不可清除
			}
			String action = "i";
			Bundle args = new Bundle();
			args.putInt("type", type);
			args.putLong("id", id);
			args.putString("title", title);
			args.putString("data", data);
			Intent sIntent = CommonService.actionCommonServiceIntent(mContext,
					action, args);
			// The request code is the push id cast to int, so each id gets its own PendingIntent,
			// and FLAG_UPDATE_CURRENT swaps in the new extras when the same id is shown again.
			int flag = PendingIntent.FLAG_UPDATE_CURRENT;
			PendingIntent contentIntent = PendingIntent.getService(mContext,
					(int) id, sIntent, flag);
			// Fills contentView with the platform's standard layout, which the icon block below
			// reads, so this call has to come first.
			sNotification.setLatestEventInfo(mContext, title, content,
					contentIntent);
			if (icon != null) {
				try {
					LayoutInflater sLayoutInflater = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// The layout is inflated only to learn its view ids; the loop runs from the
					// last child down, e.g. count 3 checks indices 2, 1, 0, and puts the bitmap
					// into the first ImageView it meets.
					int layoutId = sNotification.contentView.getLayoutId();
					View contentView = sLayoutInflater
							.inflate(layoutId, null);
					if (contentView instanceof ViewGroup) {
						int count = ((ViewGroup) contentView).getChildCount();
						for (int i = count; i > 0; i--) {
							View childView = ((ViewGroup) contentView)
									.getChildAt(i - 1);
							if (childView instanceof ImageView) {
								sNotification.contentView.setImageViewBitmap(
										childView.getId(), icon);
								break;
							}
						}
					}
					// Also sets the bitmap on the platform's internal view id named "icon", looked
					// up by reflection; if that lookup throws, the catch only logs it, and any
					// ImageView change made above still stands.
					Class<?> clazz = Class.forName("com.android.internal.R$id");
					Field field = clazz.getField("icon");
					field.setAccessible(true);
					final int id_icon = field.getInt(null);
					sNotification.contentView.setImageViewBitmap(id_icon, icon);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Posted as id + 10000, so push id 42 becomes notification 10042; this keeps
			// non-negative push ids apart from NOTIFICATION_APP_UPDATE, and showing the same id
			// again replaces the earlier notification.
			mNotificationManager.notify((int) id + 10000, sNotification);
			StatisticsUtil.addPushShowLog(id);
		}

	}
}
