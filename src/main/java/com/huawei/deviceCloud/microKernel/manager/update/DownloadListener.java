package com.huawei.deviceCloud.microKernel.manager.update;

import com.huawei.deviceCloud.microKernel.manager.update.info.DownloadProgress;

/**
 * 插件下载结果回调，在下载线程上调用
 */
public interface DownloadListener {
    /**
     * Runs on the download thread, so any UI change must be posted to the main thread.
     */
    void onProgress(DownloadProgress progress);

    void onSuccess();

    /**
     * @param errorCode -2 no response, -1 an empty or broken transfer
     */
    void onError(int errorCode);
}
