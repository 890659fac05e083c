package com.dalrarel.browser.net;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Apache HttpClient calls for HttpController. Each request runs on a client of its own, so the
 * worker threads that share this object never share a connection.
 */
public class MyHttpClient {
    /**
     * In milliseconds; used for both connecting and reading.
     */
    private static final int TIMEOUT = 15000;

    public HttpGet createHttpGet(String url) {
        return new HttpGet(url);
    }

    /**
     * @return the response; a status other than 2xx throws, after its body has been released
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        // Limits the wait between packets, not the whole transfer, so a long steady download does
        // not time out.
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        // A new client per call, so parameters and connections are never shared between threads.
        HttpResponse response = new DefaultHttpClient(params).execute(request);
        int status = response.getStatusLine().getStatusCode();
        if (status < 200 || status >= 300) {
            // Reads out the body so the connection is released; a response with no entity is
            // skipped by consume.
            EntityUtils.consume(response.getEntity());
            // The text, for example "HTTP 404", becomes a DownloadItem's error message.
            throw new IOException("HTTP " + status);
        }
        return response;
    }

    public String doGet(String url) throws IOException {
        // UTF-8 applies only when the response names no charset.
        return EntityUtils.toString(execute(createHttpGet(url)).getEntity(), "UTF-8");
    }

    public String doPost(String url, HttpEntity entity) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        return EntityUtils.toString(execute(post).getEntity(), "UTF-8");
    }
}
