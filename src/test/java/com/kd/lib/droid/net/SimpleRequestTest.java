/*
 * Tests SimpleRequest against a local HTTP server started once for the class. The server echoes
 * the path and the cookies it received, sets a cookie, and counts hits on /cached. Each test goes
 * through the library's static request queue, image loader or OkHttp client and waits with
 * Example.await. The tests share that server, its counter and the library's state.
 */
package com.kd.lib.droid.net;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.kd.lib.droid.AbstractApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(application = Example.App.class)
public class SimpleRequestTest {
    /**
     * Counts requests for /cached that reached the server; an answer from the disk cache leaves it
     * unchanged.
     */
    private static final AtomicInteger CACHED_HITS = new AtomicInteger();
    /**
     * Base URL with the port the system picked; startServer sets it before any test runs.
     */
    private static String sBase;

    // Answers a path with itself and its cookies, and sets a cookie of the path.
    @BeforeClass
    public static void startServer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A black 3x2 RGB PNG; the image loader test checks this size.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 takes any free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The Cookie header is a List or null, so /second with one cookie answers
            // "/second[seen=first]" and /hello with none answers "/hellonull".
            byte[] body = path.endsWith(".png") ? png.toByteArray() : (path + exchange.getRequestHeaders().get("Cookie")).getBytes();
            // The cookie names the path without its slash, so /first sets seen=first.
            exchange.getResponseHeaders().add("Set-Cookie", "seen=" + path.substring(1));
            if (path.equals("/cached")) {
                CACHED_HITS.incrementAndGet();
                // Only /cached may be stored, for 60 s, so a second fetch can come from the cache.
                exchange.getResponseHeaders().add("Cache-Control", "max-age=60");
            }
            // /missing gets a 404 but still has a body and a cookie.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        sBase = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static Object fetch(String path) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<Object>();
        // One setter takes the body String on success and the VolleyError on failure, so callers
        // cast by the outcome they expect.
        SimpleRequest.request(new StringRequest(sBase + path, result::set, result::set));
        return Example.await(result::get);
    }

    @Test
    public void requestDeliversBodyOrError() throws Exception {
        // startsWith, because the echoed cookie part after the path depends on earlier requests.
        assertTrue(((String) fetch("/hello")).startsWith("/hello"));
        // Volley reports the 404 as an error whose networkResponse carries the status.
        assertEquals(404, ((VolleyError) fetch("/missing")).networkResponse.statusCode);
    }

    @Test
    public void cookieOfOneResponseGoesBackOnTheNext() throws Exception {
        fetch("/first");
        // The second request sends the cookie from the first, which the server echoes as a
        // one-element list.
        assertEquals("/second[seen=first]", fetch("/second"));
    }

    @Test
    public void imageLoaderDecodesThenAnswersFromMemory() throws Exception {
        ImageView view = new ImageView(AbstractApp.getContext());
        // With 0 as the default image, the listener leaves the view empty until the bitmap
        // arrives, so await polls getDrawable.
        SimpleRequest.getImageLoader().get(sBase + "/logo.png", ImageLoader.getImageListener(view, 0, 0));
        Bitmap first = ((BitmapDrawable) Example.await(view::getDrawable)).getBitmap();
        assertEquals("3x2", first.getWidth() + "x" + first.getHeight());
        // Clearing the drawable proves that the second get set it again.
        view.setImageDrawable(null);
        SimpleRequest.getImageLoader().get(sBase + "/logo.png", ImageLoader.getImageListener(view, 0, 0));
        // There is no await here: a bitmap in the memory cache reaches the listener at once, as
        // the same Bitmap object.
        assertSame(first, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void imageCacheEvictsLeastRecentlyUsedPastOneEighthOfMemoryClass() {
        // Robolectric's memory class is 16 MB: two 1 MiB bitmaps fill the cache.
        CustomImageCache cache = new CustomImageCache();
        // 512 x 512 pixels at 4 bytes each is 1,048,576 bytes, and 16 MB / 8 gives room for two.
        Bitmap mebibyte = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        cache.putBitmap("a", mebibyte);
        cache.putBitmap("b", mebibyte);
        // Reading a makes b the least recently used entry, so putting c evicts b.
        cache.getBitmap("a");
        cache.putBitmap("c", mebibyte);
        assertNull(cache.getBitmap("b"));
        // The assertions expect a second put of c to replace its entry rather than add another
        // MiB, so a survives.
        cache.putBitmap("c", mebibyte);
        assertNotNull(cache.getBitmap("a"));
        assertNotNull(cache.getBitmap("c"));
    }

    @Test
    public void diskCacheInCacheDirAnswersFreshResponse() throws Exception {
        for (int i = 0; i < 2; i++) {
            // Reading each body to its end lets the first response be stored before the second
            // request, so the server counts one hit.
            SimpleRequest.getOkHttpClient().open(new URL(sBase + "/cached")).getInputStream().readAllBytes();
        }
        assertEquals(1, CACHED_HITS.get());
        // The cache lives in http_okhttp under the app's cache directory.
        assertTrue(SimpleRequest.getOkHttpClient().getCache().getDirectory().getPath().endsWith("/cache/http_okhttp"));
    }

    @Test
    public void stackWorksWithoutDiskCacheAndReportsIt() throws Exception {
        // A plain file takes the place of the cache directory for this test.
        File dir = SimpleRequest.getOkHttpClient().getCache().getDirectory();
        File aside = new File(dir + ".aside");
        // A plain file under the cache's path makes the cache fail to install, so a new
        // OkHttpStack must work without one.
        assertTrue(dir.renameTo(aside) && dir.createNewFile());
        try {
            assertNull(new OkHttpStack().getClient().getCache());
        } finally {
            // The directory is restored so that later use of the shared client's cache still
            // works.
            dir.delete();
            aside.renameTo(dir);
        }
        // The Tracker stub logs each hit; the first should be a non-fatal exception hit that
        // describes the failed cache.
        String hit = ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg;
        assertTrue(hit, hit.contains("&exf=0") && hit.contains("&exd=Failed to install okhttp cache"));
    }
}
