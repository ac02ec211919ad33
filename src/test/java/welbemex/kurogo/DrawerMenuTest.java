/*
 * Drives one launched ModuleActivity through the drawer, a drawer search, the footer and the
 * toolbar's user menu, waiting with AppRun.until after each action until the page HTML or the stub
 * server's request log shows its effect. The steps depend on their order: each starts from the
 * page the one before loaded, and the user menu popup is only read after onOptionsItemSelected has
 * handled the profile item. The static rows and tap helpers build each adapter row afresh and are
 * shared with OutboundLinkTest and SiteDataFreshTest, so their text format ("title (subtitle)", "#
 * heading") is part of those tests' expectations too.
 */
package welbemex.kurogo;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import edu.mbl.m.R;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 8 from the app's start: the server's navigation menu fills the drawer (sections, items, search header, footer),
 * its user menu fills the toolbar's popup, a drawer or popup tap opens the item, a drawer search opens the search link,
 * the footer opens its link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class DrawerMenuTest {
    @Test
    public void drawerAndUserMenuListTheServerItemsAndOpenThem() {
        ModuleActivity activity = AppRun.launch().get();
        ListView drawer = activity.findViewById(R.id.left_drawer_list);
        // The wait ends only when the last drawer row and the first page have both arrived; every
        // assertion below assumes both.
        assertTrue(AppRun.until(() -> rows(drawer).contains("Staff") && StartApp.pageHtml(activity) != null));

        // sections of menus.json?menu=navigation: untitled first section, titled "Links"; subtitles; header; footer
        assertEquals(List.of("Home", "News (Latest)", "# Links", "Marine lab", "Staff"), rows(drawer));
        assertEquals("Search the site", activity.searchView.getQueryHint().toString());
        assertEquals("Contact us", ((TextView) activity.footerView).getText().toString());
        assertTrue(activity.drawerToggle.isDrawerIndicatorEnabled());
        assertNotNull(activity.toolbar.getNavigationIcon());

        // a tap on a drawer row opens its page
        tap(drawer, "News (Latest)");
        // String.valueOf turns a still-null page into "null", so the wait keeps polling instead of
        // throwing while the page loads.
        assertTrue(AppRun.until(() -> String.valueOf(StartApp.pageHtml(activity)).contains("Research vessel returns")));

        // a drawer search opens header.url + the URL-encoded text
        activity.searchView.setQuery("lab & sea", true);
        assertTrue(AppRun.until(() -> String.valueOf(StartApp.pageHtml(activity)).contains("<p>Results</p>")));
        // The request log is the failure message; the query is expected with the space as %20 and
        // the ampersand as %26.
        assertTrue(AppRun.server.requests.toString(), AppRun.server.requests.stream()
                .anyMatch(r -> r.startsWith("GET /search/?filter=lab%20%26%20sea")));

        // a tap on the footer link opens footer.url
        activity.footerView.performClick();
        assertTrue(AppRun.until(() -> String.valueOf(StartApp.pageHtml(activity)).contains("Front desk")));

        // the user menu: the toolbar's profile button takes its title, its popup lists the items,
        // and a tap opens an item
        android.view.MenuItem profile = activity.toolbar.getMenu().findItem(R.id.menu_profile);
        assertEquals("My account", profile.getTitle().toString());
        // true means the activity handled the profile item, which leaves userMenuPopup set so its
        // list can be read on the next line.
        assertTrue(activity.onOptionsItemSelected(profile));
        ListView popup = activity.userMenuPopup.getListView();
        assertEquals(List.of("Sign in", "Messages"), rows(popup));
        tap(popup, "Sign in");
        // Sign in is confirmed by a request to /login/ at the stub server, not by page HTML.
        assertTrue(AppRun.until(() -> !AppRun.server.requestsTo("/login/").isEmpty()));
        assertTrue(!activity.userMenuPopup.isShowing());
    }

    /** Row texts of a menu list: "# heading", "title", or "title (subtitle)"; headers, footers and spacers left out. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter gives an empty list rather than failing, so polling before the menu
        // arrives just sees no rows.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // With a null convertView the adapter inflates a new row for position i, so the texts
            // read do not depend on what is on screen.
            View row = adapter.getView(i, null, list);
            TextView title = row.findViewById(R.id.navmenuItemTitle);
            TextView subtitle = row.findViewById(R.id.navmenuItemSubtitle);
            if (title != null) {
                // The subtitle view is taken to exist whenever the title does; a hidden one yields
                // "Staff", a visible one "News (Latest)".
                rows.add(title.getText() + (subtitle.getVisibility() == View.VISIBLE ? " (" + subtitle.getText() + ")" : ""));
            } else if (adapter.getItem(i) instanceof String && !((String) adapter.getItem(i)).isEmpty()) {
                rows.add("# " + ((TextView) row).getText());
            }
        }
        return rows;
    }

    /** Taps the row with the given text as the list's click handling does. */
    static View tap(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView title = row.findViewById(R.id.navmenuItemTitle);
            TextView subtitle = row.findViewById(R.id.navmenuItemSubtitle);
            // Rows are matched with the same text format rows produces, and the first match is
            // tapped.
            if (title != null && (title.getText() + (subtitle.getVisibility() == View.VISIBLE ? " (" + subtitle.getText() + ")" : "")).equals(text)) {
                // performItemClick hands the row, position and id to the list's item click
                // listener, the path a touch takes.
                list.performItemClick(row, i, adapter.getItemId(i));
                return row;
            }
        }
        // The failure message lists every current row.
        throw new AssertionError("no row " + text + " in " + rows(list));
    }
}
