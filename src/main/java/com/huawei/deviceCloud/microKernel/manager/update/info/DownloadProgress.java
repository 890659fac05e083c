/*
 * Tracks bytes downloaded, from zero, against a total fixed at construction.
 */
package com.huawei.deviceCloud.microKernel.manager.update.info;

/**
 * 下载进度：已下载的字节数和总字节数
 */
public class DownloadProgress {
    public int downloadedSize;
    public final int totalSize;

    public DownloadProgress(int totalSize) {
        this.totalSize = totalSize;
    }
}
