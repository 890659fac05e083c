package com.dalrarel.browser.net;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the body of a GET into a stream, from a byte offset on (an HTTP Range request). cancel()
 * aborts the request from another thread, which ends download with an exception.
 */
public class HttpDownloader {
    private MyHttpClient mHttpClient;
    private HttpGet mHttpGet;
    /**
     * Volatile so a thread other than the downloading one sees the value once set.
     */
    private volatile long mTotalLength = -1;

    public HttpDownloader(MyHttpClient httpClient, HttpGet httpGet) {
        mHttpClient = httpClient;
        mHttpGet = httpGet;
    }

    /**
     * @param start the number of bytes already held; the server sends the rest
     */
    public void download(OutputStream out, long start) throws IOException {
        if (start > 0) {
            // setHeader replaces any earlier Range on this request. Example: start 1000 sends
            // "bytes=1000-".
            mHttpGet.setHeader("Range", "bytes=" + start + "-");
        }
        HttpResponse response = mHttpClient.execute(mHttpGet);
        HttpEntity entity = response.getEntity();
        // A ranged reply holds only the rest, so the whole size is start plus its length. Example:
        // start 1000, length 4000 gives 5000.
        mTotalLength = entity.getContentLength() < 0 ? -1 : start + entity.getContentLength();
        InputStream in = entity.getContent();
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            // Closing the content frees the connection even when a write throws.
            in.close();
        }
    }

    /**
     * @return the size of the whole file once the response has come, else -1
     */
    public long getTotalLength() {
        return mTotalLength;
    }

    public void cancel() {
        // Makes a running execute or read in download throw on its own thread.
        mHttpGet.abort();
    }
}
