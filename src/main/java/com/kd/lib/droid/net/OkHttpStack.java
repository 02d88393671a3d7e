/*
 * Serves as a Volley HTTP stack whose connections are opened by an OkHttp client. The client
 * follows redirects between HTTPS and HTTP and keeps a 10 MB response cache in the app's cache
 * directory. If the cache cannot be created, a non-fatal exception hit is sent and the client runs
 * without one.
 */
package com.kd.lib.droid.net;

import com.android.volley.toolbox.HurlStack;
import com.google.android.gms.analytics.HitBuilders;
import com.kd.lib.droid.AbstractApp;
import com.kd.lib.droid.AppTracker;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class OkHttpStack extends HurlStack {
    private static final File CACHE_DIR = AbstractApp.getContext().getCacheDir();

    private final OkHttpClient client;

    public OkHttpStack() {
        this.client = new OkHttpClient();
        this.client.setFollowSslRedirects(true);

        try {
            this.client.setCache(new Cache(new File(CACHE_DIR, "http_okhttp"), 10 * 1024 * 1024));
        } catch (IOException ignore) {
            AppTracker.send(new HitBuilders.ExceptionBuilder().setFatal(false)
                    .setDescription("Failed to install okhttp cache")
                    .build());
        }
    }

    public OkHttpClient getClient() {
        return client;
    }


    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // HurlStack calls this for each request, so every connection shares this client's cache
        // and redirect settings.
        return client.open(url);
    }
}
