package welbemex.kurogo.activity;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.links.KgoUrlCreator;
import app.location.theme.SiteManager;
import edu.mbl.m.R;
import welbemex.kurogo.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the server's error 114 at the start opens the error screen, whose kgonative://resetserver link resets the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class ErrorPageTest {
    @Test
    public void error114OpensErrorScreenWhoseLinkResetsTheServer() {
        // the app is on the "north" site, which is under maintenance with an error page
        ObjectNode sites = (ObjectNode) AppRun.server.data.path("sites");
        ObjectNode north = (ObjectNode) sites.path("north");
        // deepCopy gives north its own copy of main's notice, so the two sites share no node.
        north.set("notice", sites.path("main").path("notice").deepCopy());
        north.put("status", "maintenance");
        // The site is set before the launch, so the start's hello goes to north's root.
        SiteManager.setSite(KgoUrlCreator.INSTANCE.create(AppRun.server.siteRoot("north")));

        ModuleActivity activity = AppRun.launch().get();
        // peek leaves the intent in place, so the next line can take it.
        assertTrue(AppRun.until(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), intent.getComponent().getClassName());

        // the error screen: the error's title, and its page in the web view
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertEquals("Site maintenance", ((TextView) error.findViewById(R.id.errorActivityTitleText)).getText().toString());
        WebView page = error.findViewById(R.id.errorActivityDescriptionWebView);
        assertEquals("<html><head><title>Site maintenance</title></head><body><p>The site is being updated.</p>"
                + "<a id=\"reset\" href=\"kgonative://resetserver\">Choose the server again</a></body></html>",
                shadowOf(page).getLastLoadDataWithBaseURL().data);

        // its link resets the app to the server it is built for
        assertEquals(AppRun.server.siteRoot("north"), SiteManager.baseUrl);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "kgonative://resetserver"));
        // After the link returns, baseUrl is the server's own root, so the reset happens during
        // the link handling.
        assertEquals(AppRun.server.url(), SiteManager.baseUrl);
    }
}
