package welbemex.kurogo;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.browser.SplashFragment;
import app.config.AppPrefs;
import app.location.theme.SiteManager;
import edu.mbl.m.R;
import stubs.PlayServicesStandIn;
import stubs.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 25 and 4 from the app's start on site "north" (the site it was on last), whose hello asks for
 * continuous geolocation and needs the position, with no position known and no location permission at start: the app
 * asks for the permission, the user grants it, and after the fused provider's (Play services stand-in)
 * first fix, a new position reaches locatesite.json with its lat/lon; the server's prompt for the nearest site
 * is shown; "Stay" keeps the site and goes on with its hello; on the next position "Switch" makes that site current and hello goes to its root; an app-switch link resets the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class, shadows = {PlayServicesStandIn.ClientBuilder.class, PlayServicesStandIn.FusedLocation.class})
public class SiteFromPositionTest {
    @Test
    public void positionFeedsSiteLookupAndPromptSwitchesSite() throws Exception {
        SiteServer server = AppRun.server;
        String north = server.siteRoot("north");
        ((ObjectNode) server.data.path("hello").path("capabilities")).put("continuous-geolocation", true);
        // north's hello needs the position, and the app has no location permission yet
        ((ObjectNode) server.data.path("hello")).put("requiresLocation", true);
        // Location is switched on and GPS is enabled, so the only thing the app lacks at the start
        // is the permission.
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This must come before the launch, so that the start reads north as its stored site.
        new SiteManager(north); // the site the app was on last (what its start does with the stored root)

        // no position is known yet: the app asks the fused provider, whose first fix arrives later
        ModuleActivity activity = AppRun.launch().get();
        // the app asks for the permission, and the user grants it
        assertTrue(AppRun.until(() -> shadowOf(activity).getLastRequestedPermission() != null));
        // The recorded request holds the request code the activity chose, and the code is handed
        // back below so the activity matches the answer to its own request.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The permission is granted in the shadow first, so checks made inside the callback see
        // it. Robolectric does not call onRequestPermissionsResult itself, so the test does.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(AppRun.until(() -> !PlayServicesStandIn.updates.isEmpty()));
        PlayServicesStandIn.deliver(at("fused", 42.36, -71.06));
        // homeUrl under north's /home/ together with loaded page HTML means hello has finished on
        // north.
        assertTrue(AppRun.until(() -> String.valueOf(SiteManager.homeUrl).startsWith(north + "/home/") && StartApp.pageHtml(activity) != null));
        assertFalse(AppPrefs.getGlobalBoolean("locationPermissionsRefused", false));
        ((ObjectNode) server.data.path("hello")).put("requiresLocation", false);

        // job 25: a new position feeds the site lookup
        PlayServicesStandIn.deliver(at("fused", 41.53, -70.67));
        assertTrue(AppRun.until(() -> prompt() != null));
        // Earlier fixes may also have produced lookups, so only the last request is checked. For
        // example, a fix at 41.53, -70.67 must appear as _kgourl_lat=41.53 and _kgourl_lon=-70.67.
        List<String> lookups = server.requestsTo("/north/kurogo/locatesite.json");
        String lookup = lookups.get(lookups.size() - 1);
        assertTrue(lookup, lookup.contains("_kgourl_lat=41.53") && lookup.contains("_kgourl_lon=-70.67"));

        // job 4: the nearest site's prompt; "Stay" keeps the site and runs its hello again
        AlertDialog dialog = prompt();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Main campus"));
        // The hello count is taken before the click, so the wait below can tell that a new hello
        // went out.
        int hellos = server.requestsTo("/north/kurogo/hello.json").size();
        // The negative button is "Stay".
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppRun.until(() -> !dialog.isShowing() && server.requestsTo("/north/kurogo/hello.json").size() > hellos));
        assertEquals(north, SiteManager.baseUrl);

        // the next position asks again; "Switch" makes the main site current and hello goes to its root
        PlayServicesStandIn.deliver(at("fused", 41.52, -70.68));
        // The second check makes sure a new prompt is shown, not the one already answered.
        assertTrue(AppRun.until(() -> prompt() != null && prompt() != dialog));
        // The positive button is "Switch".
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main site's root is server.url() itself, so its hello path has no site prefix.
        // Requests are recorded as "GET path?query".
        assertTrue(AppRun.until(() -> server.url().equals(SiteManager.baseUrl)
                && server.requests.stream().anyMatch(request -> request.startsWith("GET /kurogo/hello.json?"))
                && String.valueOf(SiteManager.homeUrl).startsWith(server.url() + "/home/")));
        // the main site's home page (its links lead into url(), not north's root)
        assertTrue(AppRun.until(() -> String.valueOf(StartApp.pageHtml(activity)).contains("href=\"" + server.url() + "/news/\"")));

        // an app-switch link to the home page resets the app: the splash comes back, hello runs again, home reloads
        WebView page = StartApp.webView(activity);
        // The hello count under the root is taken before the reset link is followed.
        int hellosBefore = server.requestsTo("/kurogo/hello.json").size();
        // true means the app took the link. The _kgourl_siteswitch and _kgourl_type=app query
        // values make it an app-switch link.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.url() + "/home/?_kgourl_siteswitch=main&_kgourl_type=app"));
        // The splash is checked right after the call, with no wait, so the client must replace the
        // content while handling the link.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SplashFragment);
        // A reload counts only if the content has a web view other than the old one.
        assertTrue(AppRun.until(() -> server.requestsTo("/kurogo/hello.json").size() > hellosBefore
                && StartApp.webView(activity) != page && StartApp.pageHtml(activity) != null));
    }

    // Returns the latest dialog only if it is an AlertDialog that is still showing, otherwise
    // null, so waits can poll it directly.
    private static AlertDialog prompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    // Builds a fix stamped with the current time. The provider string is only the label the
    // Location carries.
    private static Location at(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
