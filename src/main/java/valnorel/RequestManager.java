/*
 * Holds one application-wide set of Volley queues, built when the class loads. There is a plain
 * queue, a queue whose HTTPS connections use the default hostname verifier and a default TLS
 * socket factory, and a queue whose connections use a TimeoutSslFactory. The image loader runs on
 * the plain queue and keeps decoded bitmaps in a memory cache bounded by byte count.
 */
package valnorel;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import com.valnorel.android.phone.ValnorelApp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class RequestManager {
    /**
     * The instance singleton.
     */
    private static final RequestManager instance;

    private ValnorelApp app;

    private RequestQueue defaultQueue;
    private RequestQueue timeoutQueue;
    private RequestQueue sslQueue;
    private ImageLoader imageLoader;

    public RequestQueue getDefaultQueue() {
        // Creates the queue on first call. The constructor calls each getter, so every later call
        // returns that same queue.
        return defaultQueue == null ? (defaultQueue = Volley.newRequestQueue(app)) : defaultQueue;
    }

    public RequestQueue getSslQueue() {
        return sslQueue == null ? (sslQueue = Volley.newRequestQueue(app, createSecureConnectionFactory())) : sslQueue;
    }

    public RequestQueue getTimeoutQueue() {
        return timeoutQueue == null ? (timeoutQueue = Volley.newRequestQueue(app, createTimeoutConnectionFactory())) : timeoutQueue;
    }

    public <T> void addRequest(Request<T> request) {
        getDefaultQueue().add(request);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public <T> void addSslRequest(Request<T> request)
    {
        getSslQueue().add(request);
    }

    public <T> void addTimeoutRequest(Request<T> request)
    {
        getTimeoutQueue().add(request);
    }

    public static RequestManager getInstance() {
        synchronized (instance) {
            return instance;
        }
    }

    static {
        // Runs at class load, so the first use of RequestManager builds all three queues and needs
        // the ValnorelApp instance to exist.
        instance = new RequestManager();
    }

    private static HurlStack createSecureConnectionFactory() {

        return new HurlStack() {

            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {

                // The cast needs an https URL, since a plain http connection is not an
                // HttpsURLConnection.
                HttpsURLConnection connection = (HttpsURLConnection) super.createConnection(url);
                try {
                    connection.setHostnameVerifier(getHostnameVerifier());
                    connection.setSSLSocketFactory(getSocketFactory());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return connection;
            }
        };
    }

    private static HostnameVerifier getHostnameVerifier() {

        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    private static SSLSocketFactory getSocketFactory() {

        SSLSocketFactory socketFactory = null;

        try {
            // init with three nulls uses the platform's default key managers, trust managers and
            // random source. If TLS is unavailable or init throws, null is returned.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);
            socketFactory = ctx.getSocketFactory();
        } catch (KeyManagementException e) {
        } catch (NoSuchAlgorithmException e) {
        }

        return socketFactory;
    }

    private static HurlStack createTimeoutConnectionFactory() {

        return new HurlStack() {

            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {

                HttpsURLConnection connection = (HttpsURLConnection) super.createConnection(url);
                // A new factory is built for every connection.
                TimeoutSslFactory factory = new TimeoutSslFactory(10000);

                try {
                    connection.setHostnameVerifier(getHostnameVerifier());
                    connection.setSSLSocketFactory(factory.getSocketFactory());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return connection;
            }
        };
    }

    private RequestManager() {
        app = ValnorelApp.getInstance();

        defaultQueue = getDefaultQueue();
        sslQueue = getSslQueue();
        timeoutQueue = getTimeoutQueue();

        imageLoader = new ImageLoader(defaultQueue,
                new ImageLoader.ImageCache() {

                    // 4 * 1024 * 1024 = 4194304, counted in bytes because sizeOf returns
                    // getByteCount. One 1024x1024 ARGB_8888 bitmap at 4 bytes per pixel fills it
                    // alone, and older entries are evicted least-recently-used first.
                    int cacheSize = 1024 * 1024 * 4;

                    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
                        @Override
                        protected int sizeOf(String key, Bitmap value) {
                            return value.getByteCount();
                        }
                    };

                    @Override
                    public Bitmap getBitmap(String s) {
                        return cache.get(s);
                    }

                    @Override
                    public void putBitmap(String s, Bitmap bitmap) {
                        cache.put(s, bitmap);
                    }
                });
    }
}
