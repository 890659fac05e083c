/*
 * Process-wide singleton that starts downloads, each on a new thread running a DownloadTask, and
 * holds the Context and the cancelled flag that those tasks read.
 */
package com.huawei.deviceCloud.microKernel.manager.update;

import android.content.Context;

import com.huawei.deviceCloud.microKernel.util.EXLogger;

/** 
 * Download Manager
 * 
 */
public final class PluginDownloader {
    static final EXLogger logger = EXLogger.getInstance();
    private static PluginDownloader instance = null;
    private static Object lock = new Object();
    /**
     * Shared by all tasks of this instance; nothing here resets it, so after cancel() later tasks
     * stop before their first read and report -1.
     */
    boolean cancelled = false;
    
    public Context context = null;
    
    private PluginDownloader(final Context context) {
        this.context = context;
    }
    
    /**
     * 获取插件下载工具接口
     * @param context 运行环境
     * @return 插件下载工具
     */
    public static PluginDownloader getInstance(final Context context){
        // Creation happens once under the lock; the context from the first call is kept, and later
        // contexts are ignored.
        synchronized (lock) {
            if (instance == null) {
                instance = new PluginDownloader(context);
            }
            return instance;
        }
    }
    
    /**
     * 取消下载
     */
    public final void cancel() {
        this.cancelled = true;
    }
    
    /**
     * 下载指定插件到本地
     * 
     * @param url
     *            插件下载的公网地址
     * @param savePath
     *            本地保存插件的路径
     * @param listener
     *            异步方式获取下载结果
     */
    public final void download(final String url, final String savePath,
            final DownloadListener listener) {
        logger.i("Download from ", url, ", save to ", savePath);
        // Invalid arguments are only logged; the listener is never called.
        if (url == null || savePath == null || listener == null) {
            logger.w("downloadPlugin, Invalid parameters");
            return;
        }

        // Returns immediately; all results arrive on the new thread through the listener.
        Thread downloadThread = new Thread(new DownloadTask(
                this, url, savePath, listener));
        downloadThread.start();
    }
}
