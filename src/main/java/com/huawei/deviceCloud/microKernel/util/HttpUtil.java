package com.huawei.deviceCloud.microKernel.util;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

import java.io.Closeable;

/**
 * Runs requests on a caller's HttpClient and releases what they hold.
 */
public final class HttpUtil {
    private static final EXLogger logger = EXLogger.getInstance();

    /**
     * @param headers added to the request, or null
     * @param httpContext the execution context, or null
     * @return the response, or null when the request failed or the status is not 2xx
     */
    public static HttpResponse exec(Context context, HttpClient client, HttpUriRequest request,
            Header[] headers, HttpContext httpContext) {
        try {
            if (headers != null) {
                // setHeaders replaces every header of those names already on the request.
                request.setHeaders(headers);
            }
            HttpResponse response = client.execute(request, httpContext);
            int status = response.getStatusLine().getStatusCode();
            // Only a 2xx response is returned. The caller then owns it and must release it with
            // clearResponse.
            if (status >= 200 && status < 300) {
                return response;
            }
            logger.w("HTTP ", status, " from ", request.getURI());
            // A non-2xx response is closed here, so nothing holds its connection.
            clearResponse(response);
        } catch (Exception e) {
            // The exception is passed last so that the logger prints its trace. Exceptions thrown
            // by the client also end here with null.
            logger.e("Fail to request ", request.getURI(), e);
        }
        return null;
    }

    /**
     * Closes the response, dropping its connection, so what is left of the body is not read.
     */
    public static void clearResponse(HttpResponse response) {
        try {
            // A response that is not Closeable is left as it is.
            if (response instanceof Closeable) {
                ((Closeable) response).close();
            }
        } catch (Exception e) {
            logger.w("Fail to release response", e);
        }
    }

    public static void closeRequest(HttpUriRequest request) {
        if (request != null) {
            // abort stops the request even while it runs. null is ignored.
            request.abort();
        }
    }

    public static void closeClient(HttpClient client) {
        if (client != null) {
            // After shutdown all of the client's connections are closed, and the client can't run
            // requests again.
            client.getConnectionManager().shutdown();
        }
    }
}
