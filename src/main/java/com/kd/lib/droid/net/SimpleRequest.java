/*
 * Builds one process-wide Volley setup when the class loads: a default cookie manager that accepts
 * all cookies, the OkHttp-backed stack, a network on top of it, a started request queue and an
 * image loader with the in-memory bitmap cache.
 */
package com.kd.lib.droid.net;

import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;
import com.squareup.okhttp.OkHttpClient;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public final class SimpleRequest {
    private static final OkHttpStack sOkHttpStack;
    private static final Network sNetwork;
    private static final RequestQueue sRequestQueue;
    private static final ImageLoader sImageLoader;

    static {
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        sOkHttpStack = new OkHttpStack();
        sNetwork = new BasicNetwork(sOkHttpStack);
        // Must run after sNetwork is assigned, because createRequestQueue reads that field.
        sRequestQueue = createRequestQueue();
        sImageLoader = new ImageLoader(sRequestQueue, new CustomImageCache());
    }

    public static final RequestQueue getRequestQueue() {
        return sRequestQueue;
    }

    public static final ImageLoader getImageLoader() {
        return sImageLoader;
    }

    public static final OkHttpClient getOkHttpClient() {
        return sOkHttpStack.getClient();
    }

    public static void request(Request<?> request) {
        sRequestQueue.add(request);
    }

    private static final RequestQueue createRequestQueue() {
        // With NoCache, Volley keeps no response cache of its own, and HTTP caching is left to the
        // OkHttp client. The queue is started here, so added requests run without callers having
        // to start it.
        final RequestQueue queue = new RequestQueue(new NoCache(), sNetwork);
        queue.start();
        return queue;
    }
}
