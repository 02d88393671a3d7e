/*
 * Each URL in the urls property is fetched through SimpleRequest and printed. Image URLs go
 * through the shared ImageLoader and all others go through a StringRequest. Both paths write one
 * AtomicReference, and await polls it while running the main looper.
 */
package com.kd.lib.droid.net;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.kd.lib.droid.AbstractApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

// Prints what each URL of the property "urls" gives through the library.
@RunWith(RobolectricTestRunner.class)
@Config(application = Example.App.class)
public class Example {
    /**
     * AbstractApp is abstract, so Robolectric needs this empty concrete subclass as the
     * application; SimpleRequestTest uses it too.
     */
    public static class App extends AbstractApp {
    }

    @Test
    public void fetch() throws InterruptedException {
        // With the property unset, the empty string splits into one empty URL, so the loop still
        // runs once.
        for (String url : System.getProperty("urls", "").split(",")) {
            AtomicReference<String> answer = new AtomicReference<String>();
            // matches needs the whole URL to fit, so "a.png?x=1" takes the string path.
            if (url.matches(".*\\.(png|jpg|gif)")) {
                SimpleRequest.getImageLoader().get(url, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        Bitmap bitmap = response.getBitmap();
                        // A null bitmap leaves answer null so await keeps waiting, since Volley
                        // may call onResponse first with no bitmap before the decoded one.
                        answer.set(bitmap == null ? null : "image " + bitmap.getWidth() + "x" + bitmap.getHeight());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        answer.set("error " + error);
                    }
                });
            } else {
                SimpleRequest.request(new StringRequest(url, answer::set, error -> answer.set("error " + error)));
            }
            // A request that never answers prints null once await gives up.
            System.out.println(url + " -> " + await(answer::get));
        }
    }

    // Volley answers on the main looper, which Robolectric keeps paused; gives up after 5 s.
    static <T> T await(Supplier<T> result) throws InterruptedException {
        // idleFor runs due main-looper tasks, where Volley delivers, while sleep gives its worker
        // threads real time; 250 rounds of 20 ms make the 5 s.
        for (int i = 0; i < 250 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return result.get();
    }
}
