package com.dalrarel.browser.model.items;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.URLUtil;

import com.dalrarel.browser.MyApp;
import com.dalrarel.browser.controllers.Controller;
import com.dalrarel.browser.events.EventConstants;
import com.dalrarel.browser.events.EventController;
import com.dalrarel.browser.net.HttpDownloader;
import com.dalrarel.browser.net.MyHttpClient;
import com.dalrarel.browser.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One download: the URL, the file it goes to in Constants.DOWNLOADPATH, how far it got, and the
 * runnable that fetches it on a thread of its own. Progress shows in a notification whose id is
 * kept, as a string, in Controller.getNotificationIdList(), and goes to the listeners of EventController.
 */
public class DownloadItem {
    private String mUrl;
    private String mFileName;
    // 文件大小，单位MB
    private String mFileLength = "0";
    private int mProgress;
    private long mReadLength;
    /**
     * -1 until setId is called.
     */
    private int mId = -1;
    /**
     * True from startDownload until run() ends or the download is aborted.
     */
    private boolean mStaus;
    private boolean mExist;
    private String mErrorMessage;
    /**
     * Volatile because run() clears it on the download thread while startDownload and
     * abortDownload read it on another.
     */
    private volatile DownloadRunnable mRunnable;

    /**
     * A new download of url; the file name comes from the URL.
     */
    public DownloadItem(Context context, String url) {
        mUrl = url;
        // The notification id comes from this name, so two downloads whose names match share one
        // notification.
        mFileName = URLUtil.guessFileName(url, null, null);
    }

    /**
     * A finished download, known by its file name only.
     */
    public DownloadItem(String fileName) {
        mFileName = fileName;
    }

    /**
     * Starts the download, from the bytes already read if there are any. A paused download
     * resumes instead, and one that runs goes on as it is.
     */
    public void startDownload() {
        mStaus = true;
        mErrorMessage = null;
        // Read once into a local, since run() may set mRunnable to null between the check and the
        // call.
        DownloadRunnable runnable = mRunnable;
        if (runnable != null) {
            runnable.myResume();
            return;
        }
        mRunnable = new DownloadRunnable();
        String id = String.valueOf(getNotificationId());
        // Checked first so the id is kept only once in the list.
        if (!Controller.getInstance().getNotificationIdList().contains(id)) {
            Controller.getInstance().getNotificationIdList().add(id);
        }
        // Shown before the thread starts, so the ongoing notification is there before the first
        // progress update replaces it.
        showNotification(false);
        new Thread(mRunnable).start();
        EventController.getInstance().fireDownloadEvent(EventConstants.EVT_DOWNLOAD_ON_START, this);
    }

    /**
     * Stops the download for good and deletes what it had written.
     */
    public void abortDownload() {
        mStaus = false;
        DownloadRunnable runnable = mRunnable;
        if (runnable != null) {
            runnable.abort();
        }
        // The aborted run() returns before its finished notification, so this cancel is the last
        // word on the notification.
        cancleNotification();
    }

    public void cancleNotification() {
        getNotificationManager().cancel(getNotificationId());
        Controller.getInstance().getNotificationIdList().remove(String.valueOf(getNotificationId()));
    }

    private int getNotificationId() {
        // Any int, negative ones too, is a valid notification id. Equal names give equal ids.
        return mFileName.hashCode();
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) MyApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * finished shows "100%", or the error when there is one, and clears on tap; otherwise an
     * ongoing bar out of 100.
     */
    private void showNotification(boolean finished) {
        Notification.Builder builder = new Notification.Builder(MyApp.getInstance())
                .setContentTitle(mFileName)
                .setWhen(System.currentTimeMillis());
        if (finished) {
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentText(mErrorMessage == null ? "100%" : mErrorMessage)
                    .setAutoCancel(true);
        } else {
            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentText(mProgress + "%")
                    .setProgress(100, mProgress, false)
                    .setOngoing(true);
        }
        // notify with the same id replaces the earlier notification, so each progress step updates
        // one entry.
        getNotificationManager().notify(getNotificationId(), builder.getNotification());
    }

    /**
     * Null when no download has started, and again once run() has ended.
     */
    public DownloadRunnable getRunable() {
        return mRunnable;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getmFileLength() {
        return mFileLength;
    }

    public void setmFileLength(String fileLength) {
        mFileLength = fileLength;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setmProgress(int progress) {
        mProgress = progress;
    }

    public long getmReadLength() {
        return mReadLength;
    }

    public void setmReadLength(long readLength) {
        mReadLength = readLength;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public boolean isStaus() {
        return mStaus;
    }

    public void setStaus(boolean staus) {
        mStaus = staus;
    }

    /**
     * @return true when the file was already in the download folder before this download began
     */
    public boolean getExist() {
        return mExist;
    }

    /**
     * @return null for a download that succeeded or still runs, else why it failed
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Fetches the file. A pause aborts the request; the resume asks for the rest with an HTTP
     * Range from the bytes already written.
     */
    public class DownloadRunnable implements Runnable {
        private volatile boolean mPause;
        private volatile boolean mAborted;
        // counts the pauses, so a failed request can tell a pause from an error
        private volatile int mPauses;
        private volatile HttpDownloader mDownloader;

        public boolean getPause() {
            return mPause;
        }

        /**
         * mPauses is raised before the cancel, so when the aborted request throws in run(), the
         * count already differs and the failure is taken as a pause.
         */
        public synchronized void myPause() {
            mPause = true;
            mPauses++;
            if (mDownloader != null) {
                mDownloader.cancel();
            }
        }

        /**
         * Wakes the wait in run(), which then asks again from mReadLength.
         */
        public synchronized void myResume() {
            mPause = false;
            notifyAll();
        }

        /**
         * Order matters: the flag first, then the pause cancels the request and marks the failure
         * as a pause, then the resume wakes a waiting run(). The loop then sees mAborted and ends.
         */
        synchronized void abort() {
            mAborted = true;
            myPause();
            myResume();
        }

        @Override
        public void run() {
            File dir = new File(Constants.DOWNLOADPATH);
            dir.mkdirs();
            File file = new File(dir, mFileName);
            // Only on the first start; on a resume the file exists because this download wrote it.
            if (mReadLength == 0) {
                mExist = file.exists();
            }
            while (true) {
                // Read before the request, so a pause during it leaves pauses != mPauses.
                int pauses = mPauses;
                try {
                    // Taken under the same lock as myPause, so a cancel never lands between the
                    // abort check and the new downloader being set.
                    synchronized (this) {
                        if (mAborted) {
                            break;
                        }
                        MyHttpClient client = new MyHttpClient();
                        mDownloader = new HttpDownloader(client, client.createHttpGet(mUrl));
                    }
                    // Appends when bytes were already read, so the ranged rest follows them;
                    // otherwise the file is truncated.
                    OutputStream out = new ProgressOutputStream(new FileOutputStream(file, mReadLength > 0));
                    try {
                        mDownloader.download(out, mReadLength);
                    } finally {
                        // Closed in finally so the file is released on a cancel or error too.
                        out.close();
                    }
                    // Set to 100 even when the size was unknown and no percent was reported.
                    mProgress = 100;
                    break;
                } catch (Exception e) {
                    // Same count means no pause came during this try: a real failure. The message,
                    // or toString when there is none, is kept and the loop ends.
                    if (pauses == mPauses) {
                        mErrorMessage = e.getMessage() == null ? e.toString() : e.getMessage();
                        break;
                    }
                    synchronized (this) {
                        while (mPause && !mAborted) {
                            try {
                                wait();
                            } catch (InterruptedException ie) {
                                // An interrupt counts as an abort, so the partial file is deleted.
                                mAborted = true;
                            }
                        }
                    }
                }
            }
            // Cleared before the finished event, so a later startDownload starts a new runnable.
            mRunnable = null;
            mStaus = false;
            if (mAborted) {
                // An aborted download leaves no file, no finished notification and no event.
                file.delete();
                return;
            }
            // Also reached after an error; the notification then shows mErrorMessage instead of
            // 100%.
            showNotification(true);
            EventController.getInstance().fireDownloadEvent(EventConstants.EVT_DOWNLOAD_ON_FINISHED, DownloadItem.this);
        }

        /**
         * Counts what is written, and reports each new whole percent.
         */
        private class ProgressOutputStream extends FilterOutputStream {
            ProgressOutputStream(OutputStream out) {
                super(out);
            }

            @Override
            public void write(byte[] buffer, int offset, int count) throws IOException {
                out.write(buffer, offset, count);
                // Counted only after the write succeeds, so mReadLength matches the bytes in the
                // file and a resume starts there.
                mReadLength += count;
                long total = mDownloader.getTotalLength();
                // -1 when the server sent no length: no percent is reported and mFileLength stays
                // "0".
                if (total > 0) {
                    mFileLength = String.format("%.2f", total / 1048576f);
                    // total is the whole file, earlier bytes included. Example: 2,621,440 of
                    // 5,242,880 bytes gives 50 and a length of "5.00".
                    int progress = (int) (mReadLength * 100 / total);
                    // Only a new whole percent notifies, so at most about 101 updates per
                    // download.
                    if (progress != mProgress) {
                        mProgress = progress;
                        showNotification(false);
                        EventController.getInstance().fireDownloadEvent(EventConstants.EVT_DOWNLOAD_ON_PROGRESS, DownloadItem.this);
                    }
                }
            }
        }
    }
}
