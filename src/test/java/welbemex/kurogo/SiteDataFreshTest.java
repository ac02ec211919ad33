/*
 * Edits the stub server's JSON data in place (theme colours and a navigation item's title), then
 * makes a drawer tap whose outbound-link reply carries the new hashes, and compares per-part
 * request counts from before and after. counts matches each logged request by substring, and
 * settle lets 3 s of real time pass so late fetches are logged before counting. titleColour and
 * backgroundColour read the toolbar's current colours, unwrapping a LayerDrawable to its bottom
 * layer, and give 0 when nothing is set.
 */
package welbemex.kurogo;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

import android.content.res.ColorStateList;

import app.auth.CacheChecker;
import app.location.theme.SiteManager;
import app.location.theme.SiteTheme;
import edu.mbl.m.R;
import stubs.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 5 from the app's start: the theme colours of siteconfig reach the toolbar; after the site's data changes
 * (theme and navigation menu: a new deploy), the next API reply's hashes make the app fetch exactly the changed
 * parts once (siteconfig, navigation menu, and hello + sites for the deploy) and clear its caches; the user menu,
 * whose hash is unchanged, is not fetched; a later reply with the same hashes fetches nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class SiteDataFreshTest {
    @Test
    public void changedHashesRefetchOnceThemeReachesToolbar() {
        SiteServer server = AppRun.server;
        ModuleActivity activity = AppRun.launch().get();
        ListView drawer = activity.findViewById(R.id.left_drawer_list);
        // Waits for the first theme, white title on 0xff003366, so the colours checked after the
        // change differ from these.
        assertTrue(AppRun.until(() -> DrawerMenuTest.rows(drawer).contains("Staff") && StartApp.pageHtml(activity) != null
                && titleColour(activity) == 0xffffffff && backgroundColour(activity) == 0xff003366));
        // The home page is cached now; after the deploy change the cache is expected to be
        // cleared.
        assertTrue(CacheChecker.isCached(SiteManager.homeUrl));

        ObjectNode theme = (ObjectNode) server.data.path("theme");
        theme.put("navbar_text_color", "#ffcc00");
        theme.put("navbar_background_color", "#661100");
        ((ObjectNode) server.data.path("menus").path("navigation").path("sections").get(0).path("items").get(1)).put("title", "Events");
        // Parts 0 to 3 should each be fetched once more and part 4, the user menu, not at all; the
        // loop below checks this with i < 4.
        String[] parts = {"/kurogo/hello.json", "/kurogo/sites.json", "/kurogo/siteconfig.json", "menu=navigation", "menu=user"};
        int[] before = counts(server, parts);

        // an API reply (the outbound-link report of a drawer tap) carries the new hashes
        DrawerMenuTest.tap(drawer, "Marine lab");
        assertTrue(AppRun.until(() -> DrawerMenuTest.rows(drawer).contains("Events (Latest)") && titleColour(activity) == 0xffffcc00
                && backgroundColour(activity) == 0xff661100));
        settle();
        int[] after = counts(server, parts);
        for (int i = 0; i < parts.length; i++) {
            // after minus before, e.g. 1 for "/kurogo/siteconfig.json" and 0 for "menu=user".
            assertEquals(parts[i], i < 4 ? 1 : 0, after[i] - before[i]);
        }
        assertFalse("deploy change clears the caches", CacheChecker.isCached(SiteManager.homeUrl));

        // the same hashes again: nothing is fetched
        DrawerMenuTest.tap(drawer, "Marine lab");
        assertTrue(AppRun.until(() -> server.outboundLinks.size() == 2));
        settle();
        // Comparing as strings puts both arrays in the failure message.
        assertEquals(java.util.Arrays.toString(after), java.util.Arrays.toString(counts(server, parts)));

        // the screen is one theme listener, however many hellos registered it
        int entries = 0;
        // Counts weak references whose referent is this activity; cleared ones count 0.
        for (WeakReference<SiteTheme.ThemeListener> ref : SiteTheme.listeners) entries += ref.get() == activity ? 1 : 0;
        assertEquals(1, entries);
    }

    /** Lets late requests arrive: runs the main looper for 3 s. */
    private static void settle() {
        // Real time, not the looper clock: until keeps running the main looper while fetches come
        // in.
        long end = System.currentTimeMillis() + 3000;
        AppRun.until(() -> System.currentTimeMillis() > end);
    }

    private static int[] counts(SiteServer server, String[] parts) {
        int[] counts = new int[parts.length];
        // Holds the list's lock while reading, against writers that lock the same list.
        synchronized (server.requests) {
            for (String request : server.requests) {
                // Substring matching: "menu=navigation" counts every request for that menu,
                // whatever else its query holds.
                for (int i = 0; i < parts.length; i++) counts[i] += request.contains(parts[i]) ? 1 : 0;
            }
        }
        return counts;
    }

    static int titleColour(ModuleActivity activity) {
        // The private Toolbar field is read by reflection; null before any title colour is set,
        // returned as 0.
        ColorStateList colours = ReflectionHelpers.getField(activity.getToolbar(), "mTitleTextColor");
        return colours == null ? 0 : colours.getDefaultColor();
    }

    static int backgroundColour(ModuleActivity activity) {
        Drawable background = activity.getToolbar().getBackground();
        // With a navbar image the background is a LayerDrawable whose layer 0 holds the colour.
        if (background instanceof LayerDrawable) background = ((LayerDrawable) background).getDrawable(0);
        if (background instanceof ShapeDrawable) return ((ShapeDrawable) background).getPaint().getColor();
        // Any other drawable gives 0, which never equals the opaque colours expected.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }
}
