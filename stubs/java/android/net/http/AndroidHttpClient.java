/*
 * Stand-in for android.net.http.AndroidHttpClient, which SDK 35 no longer ships. It offers only the
 * members the app calls (newInstance, execute, close) and hands each request on to Apache
 * HttpClient 4.5. Like the platform class it does not follow redirects by itself.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public final class AndroidHttpClient {
    private static final int TIMEOUT_MILLIS = 60 * 1000;

    private final CloseableHttpClient mClient;

    private AndroidHttpClient(CloseableHttpClient client) {
        mClient = client;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MILLIS)
                .setSocketTimeout(TIMEOUT_MILLIS)
                .setRedirectsEnabled(false)
                .build();
        return new AndroidHttpClient(HttpClients.custom()
                .useSystemProperties()
                .setUserAgent(userAgent)
                .setDefaultRequestConfig(config)
                .build());
    }

    /**
     * Only this execute form exists here; the platform class, an HttpClient, also takes an
     * HttpHost, an HttpContext or a ResponseHandler.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
