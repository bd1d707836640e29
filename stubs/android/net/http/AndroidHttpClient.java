/*
 * Stand-in for android.net.http.AndroidHttpClient, which current Android and Robolectric no longer
 * ship. Only what the app calls: newInstance(userAgent) and close(), over Apache httpclient.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {

    private final DefaultHttpClient client;

    private AndroidHttpClient(DefaultHttpClient client) {
        this.client = client;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return new AndroidHttpClient(client);
    }

    public void close() {
        client.getConnectionManager().shutdown();
    }
}
