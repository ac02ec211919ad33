/*
 * Opens the news page from the drawer so that a page with a known module and command is on screen,
 * then taps the external "Marine lab" row and reads the single report the stub server parsed into
 * outboundLinks. A list of size one after both taps shows the News tap sent no report.
 */
package welbemex.kurogo;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import edu.mbl.m.R;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 9 from the app's start (hello's capability outbound-links is "true"): a tap on an external drawer link sends
 * outbound_link.json with the module and command of the page on screen, the link, the row's text and the area;
 * a tap on a site link sends none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class OutboundLinkTest {
    @Test
    public void externalMenuLinkIsReportedSiteLinkIsNot() {
        ModuleActivity activity = AppRun.launch().get();
        ListView drawer = activity.findViewById(R.id.left_drawer_list);
        assertTrue(AppRun.until(() -> DrawerMenuTest.rows(drawer).contains("Staff") && StartApp.pageHtml(activity) != null));

        DrawerMenuTest.tap(drawer, "News (Latest)");
        // The report is expected to name news and index, so the news page must be on screen before
        // the second tap.
        assertTrue(AppRun.until(() -> String.valueOf(StartApp.pageHtml(activity)).contains("Research vessel returns")));

        DrawerMenuTest.tap(drawer, "Marine lab");
        assertTrue(AppRun.until(() -> !AppRun.server.outboundLinks.isEmpty()));
        // Waiting for the first report and then finding only one shows the earlier site link was
        // not reported.
        assertEquals(1, AppRun.server.outboundLinks.size());
        Map<String, String> report = AppRun.server.outboundLinks.get(0);
        assertEquals("news", report.get("module"));
        assertEquals("index", report.get("command"));
        assertEquals("https://www.example.org/lab", report.get("url"));
        // The text is the drawer row's title, the same string tap matched on.
        assertEquals("Marine lab", report.get("text"));
        assertEquals("navmenu", report.get("area"));
    }
}
