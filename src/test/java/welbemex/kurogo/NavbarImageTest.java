/*
 * Launches the app, polls until the toolbar background becomes a LayerDrawable, then checks the
 * one set of request headers the stub server recorded for the image and the bitmap layered over
 * the colour. Layer 0 holds the theme colour and layer 1 the fetched image, whose size is expected
 * to be 160 by 40.
 */
package welbemex.kurogo;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;

import com.sun.net.httpserver.Headers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.config.AppPrefs;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 26 from the app's start: siteconfig's navbarImage is fetched by the app's Picasso (HttpClientFactory) with the
 * X-Kurogo headers, and the image is drawn over the theme colour as the toolbar background of the site's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class NavbarImageTest {
    @Test
    public void navbarImageIsFetchedWithHeadersAndShown() {
        ModuleActivity activity = AppRun.launch().get();
        // Picasso's dispatcher hands finished images to the main thread in batches after a 200 ms delay on its
        // own looper, so the (paused) clock is moved on while waiting
        assertTrue(AppRun.until(() -> {
            // Each poll moves the paused clock by 100 ms, so two polls cover the 200 ms batch
            // delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity.toolbar.getBackground() instanceof LayerDrawable;
        }));

        // Exactly one header set: a second fetch of the image would add another.
        assertEquals(1, AppRun.server.imageHeaders.size());
        Headers headers = AppRun.server.imageHeaders.get(0);
        assertEquals(AppRun.server.url(), headers.getFirst("X-Kurogo-BaseURL"));
        // Only the prefix is checked, because the rest of the device value varies.
        assertTrue(String.valueOf(headers.getFirst("X-Kurogo-Device")).startsWith("device-"));
        assertEquals("3", headers.getFirst("X-Kurogo-Navigation-Version"));
        assertEquals(AppPrefs.getUserAgent(), headers.getFirst("User-Agent"));

        LayerDrawable background = (LayerDrawable) activity.toolbar.getBackground();
        // Index 1 is the upper layer; index 0 holds the colour that
        // SiteDataFreshTest.backgroundColour reads.
        Drawable image = background.getDrawable(1);
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        assertEquals(160, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());
    }
}
