/*
 * Downloads one URL into a file on the thread that runs it and reports through a DownloadListener:
 * onProgress after each chunk, then one of onSuccess or onError. Error -2 means HttpUtil.exec gave
 * no response, and -1 covers every other failure. The owner's cancelled flag is polled between
 * reads, so a cancel ends the loop and is reported as -1. The finally block releases the HTTP and
 * file resources on every path, including the early returns.
 */
package com.huawei.deviceCloud.microKernel.manager.update;

import com.huawei.deviceCloud.microKernel.manager.update.info.DownloadProgress;
import com.huawei.deviceCloud.microKernel.util.HttpUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/** 
 * 异步去获取插件下载信息
 * 
 */
final class DownloadTask implements Runnable {
    final String url;
    final String savePath;
    final DownloadListener listener;
    /**
     * Supplies the Context for the request and the shared cancelled flag.
     */
    final PluginDownloader owner;

    
    DownloadTask(final PluginDownloader owner, final String url,
            final String savePath, final DownloadListener listener) {
        this.owner = owner;
        this.url = url;
        this.savePath = savePath;
        this.listener = listener;
    }

    @Override
    public final void run() {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        DefaultHttpClient httpClient = null;
        HttpGet httpGet = null;
        HttpResponse response = null;
        DownloadProgress progress = null;
        // set once the transfer loop has received the whole content without being cancelled, and
        // cleared again if the file cannot be closed
        boolean completed = false;
        
        try {
            httpClient = new DefaultHttpClient();
            httpGet = new HttpGet(url);
            response = HttpUtil.exec(owner.context, httpClient, httpGet, null, null);
            
            // no response: report -2
            if (response == null) {
                listener.onError(-2);
                return;
            }
            
            // empty content: report -1
            int totalSize = Integer.parseInt(response.getFirstHeader(
                            "Content-Length").getValue());
            if (totalSize == 0) {
                listener.onError(-1);
                return;
            }
            
            // create the target file
            File apkFile = new File(savePath);
            // The createNewFile result is only logged; an existing file is truncated by the
            // FileOutputStream below.
            if (!apkFile.exists()) {
                if (apkFile.createNewFile()) {
                    PluginDownloader.logger.d("apkFile create success!");
                }
            }
            progress = new DownloadProgress(totalSize);
            
            bis = new BufferedInputStream(response.getEntity().getContent());
            bos = new BufferedOutputStream(new FileOutputStream(apkFile));
            // Reads in 32 KB chunks, and each onProgress call carries the running total; a
            // 100000-byte body gives at least four calls, ending at 100000.
            byte[] buffer = new byte[32768];
            int bytesRead;
            // cancelled is checked before each read, so a cancel takes effect after at most the
            // current chunk; a read returning -1 at end of stream, or 0, ends the loop.
            while (!owner.cancelled && (bytesRead = bis.read(buffer)) > 0) {
                progress.downloadedSize = progress.downloadedSize + bytesRead;
                bos.write(buffer, 0, bytesRead);
                listener.onProgress(progress);
            }
            // For example, with Content-Length 100000 and a stream that ends at 90000 bytes,
            // completed stays false and the finally block reports -1.
            completed = !owner.cancelled && progress.downloadedSize == totalSize;
        } catch (IOException e) {
            PluginDownloader.logger.e("Fail to download plugin into ", savePath, e);
            // once progress exists, the finally block reports the failure
            if (null == progress) {
                listener.onError(-1);
            }
        } catch (RuntimeException e) {
            // A missing Content-Length header (NullPointerException) or a non-numeric value
            // (NumberFormatException) arrives here before progress exists, so it is reported as -1
            // at once.
            PluginDownloader.logger.e("Fail to download plugin into ", savePath, e);
            // once progress exists, the finally block reports the failure
            if (null == progress) {
                listener.onError(-1);
            }
        } finally {
            HttpUtil.clearResponse(response);
            HttpUtil.closeRequest(httpGet);
            HttpUtil.closeClient(httpClient);
            if (null != bos) {
                try {
                    bos.close();
                } catch (IOException e) {
                    PluginDownloader.logger.e("Fail to close bos", e);
                    // the last bytes did not reach the file
                    completed = false;
                }
            }
            if (null != bis) {
                try {
                    bis.close();
                } catch (IOException e) {
                    PluginDownloader.logger.e("Fail to close bis", e);
                }
            }

            // This is the single error report for every failure after progress was created,
            // including cancellation and a size mismatch.
            if (!completed && null != progress) {
                PluginDownloader.logger.d("Fail to download plugin from ", url, " into ", savePath);
                listener.onError(-1);
            }
        }
        // Success is reported only after the finally block, so both streams are already closed.
        if (completed) {
            PluginDownloader.logger.d("Success to download plugin from ", url, " into ", savePath);
            listener.onSuccess();
        }
    }
}
