/*
 * Changes the server's menus data before launch, then waits until the page has loaded, the drawer
 * has an adapter and menus.json has been requested at least twice. It then checks SiteManager's
 * parsed menus against the drawer and toolbar. Finally it counts menu requests around a tap on the
 * profile item to find the request that tap caused.
 */
package welbemex.kurogo;

import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.location.theme.SiteManager;
import edu.mbl.m.R;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Issue 6: a navigation menu that is not a menu object parses into an empty menu (no sections, header or footer),
 * so the drawer lists nothing and the toolbar hides its drawer button; a reply without a user menu leaves it unset,
 * and a tap on the profile button asks for it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class BadMenuTest {
    @Test
    public void badNavigationMenuGivesEmptyDrawerMissingUserMenuIsRefetched() {
        // path returns the existing node, so the edits below change what the server sends for the
        // rest of this run.
        ObjectNode menus = (ObjectNode) AppRun.server.data.path("menus");
        menus.put("navigation", "not a menu");
        menus.remove("user");
        ModuleActivity activity = AppRun.launch().get();
        ListView drawer = activity.findViewById(R.id.left_drawer_list);
        // All three conditions are polled together so the checks below run only after the page,
        // the drawer adapter and both menu requests are in place.
        assertTrue(AppRun.until(() -> StartApp.pageHtml(activity) != null && drawer.getAdapter() != null
                && AppRun.server.requestsTo("/kurogo/menus.json").size() >= 2));

        assertTrue(SiteManager.navigationMenu.getSections().isEmpty());
        assertNull(SiteManager.navigationMenu.getHeader());
        assertNull(SiteManager.navigationMenu.getLayout());
        assertEquals(0, drawer.getAdapter().getCount());
        assertNull(activity.toolbar.getNavigationIcon());

        assertNull(SiteManager.getUserMenu());
        // The count taken before the tap is the index of the first request the tap causes;
        // onOptionsItemSelected returning false means the item was not consumed.
        int asked = AppRun.server.requestsTo("/kurogo/menus.json").size();
        assertFalse(activity.onOptionsItemSelected(activity.toolbar.getMenu().findItem(R.id.menu_profile)));
        assertTrue(AppRun.until(() -> AppRun.server.requestsTo("/kurogo/menus.json").size() > asked));
        // get(asked) is the first menus request after the tap, and it must ask for the user menu.
        assertTrue(AppRun.server.requestsTo("/kurogo/menus.json").get(asked).contains("menu=user"));
    }
}
