/*
 * Drives the page-to-app bridge by feeding kgobridge URLs straight to the page's WebViewClient,
 * then reads each answer as the last script evaluated in the web view. One activity and web view,
 * set up by start(), serve every call in turn. Because reply() sees only the latest script, each
 * assertion must come after its own call and before the next one. Location permission and
 * providers are set before the start so a geolocation watch can register with the shadow
 * LocationManager. After each call or simulated event, the main looper is idled so that posted
 * work runs.
 */
package welbemex.kurogo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import app.browser.SimpleChoiceDialog;
import edu.mbl.m.R;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 14 from the app's start: the home page's JavaScript loads kgobridge:// URLs; the page's web view client hands
 * them to ModuleNavigator.handleScheme, UrlCommandRunnable picks the handler, and each answers the page through
 * kurogo.nativeAPICallback(id, error, data) evaluated in the page's web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class)
public class WebBridgeTest {
    /**
     * Set by start() and used by call() and reply().
     */
    private ModuleActivity activity;
    private WebView web;

    /**
     * The app waits for page HTML before taking the web view, since until then the content may not
     * hold one.
     */
    private void start() {
        activity = AppRun.launch().get();
        assertTrue(AppRun.until(() -> StartApp.pageHtml(activity) != null));
        web = StartApp.webView(activity);
    }

    /** The page navigates to a bridge URL, as the web view reports it to its client; the app takes it. */
    private void call(String bridgeUrl) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The URL serves as the failure message, so a failed assertion names the call that was not
        // taken.
        assertTrue(bridgeUrl, client.shouldOverrideUrlLoading(web, bridgeUrl));
        // Dialogs and answers posted to the main thread run now, before the test looks at them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String reply() {
        // Only the newest evaluated script is kept. A call that answers nothing leaves the
        // previous reply in place.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void bridgeCallsAnswerThePage() {
        Application app = RuntimeEnvironment.getApplication();
        // Permission and providers must be ready before start(), since the watch below registers
        // with this shadow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        start();

        // action sheet: several buttons with a message become a choice list (cancel last); the tap answers its index
        call("kgobridge://dialog/action?statusCallback=1&title=Colour&message=Pick%20one&otherButtonTitles=Red,Blue");
        SimpleChoiceDialog sheet = (SimpleChoiceDialog) activity.getSupportFragmentManager().findFragmentByTag(SimpleChoiceDialog.TAG);
        ListView choices = sheet.getDialog().findViewById(R.id.dlg_choices);
        assertEquals(3, choices.getAdapter().getCount());
        assertEquals("Cancel", choices.getAdapter().getItem(2));
        // Tapping Blue at position 1 answers the number 1.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("kurogo.nativeAPICallback(1, null, {\"button\":1})", reply());

        // alert with one button and a cancel button: each button answers its own value
        call("kgobridge://dialog/alert?statusCallback=2&title=Saved&message=Keep%20it%3F&otherButtonTitles=Keep&cancelButtonTitle=Drop");
        // The alert answers with a button's title rather than its index. Drop is the cancel title,
        // so it sits on the negative button.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("kurogo.nativeAPICallback(2, null, {\"button\":\"Drop\"})", reply());
        // With no cancel title, the positive button Keep answers the string "0", its index among
        // otherButtonTitles.
        call("kgobridge://dialog/alert?statusCallback=3&message=Keep%20it%3F&otherButtonTitles=Keep");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("kurogo.nativeAPICallback(3, null, {\"button\":\"0\"})", reply());

        // share: a chooser over a plain-text send of the page's title and URL
        call("kgobridge://dialog/share?statusCallback=4&_nativeAPI=%7B%22shareTitle%22%3A%22Open%20day%22%2C%22shareURL%22%3A%22"
                + "http%3A%2F%2Fexample.org%2Fday%22%7D");
        // getNextStartedActivity removes the intent it returns, so each check reads a fresh one.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Open day", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://example.org/day", send.getStringExtra(Intent.EXTRA_TEXT));

        // add contact: the insert screen gets the joined name; the page hears back once it was saved
        call("kgobridge://people/add?statusCallback=5&firstname=Ann&lastname=Lee&email=ann%40example.org");
        Intent insert = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Ann Lee", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("ann@example.org", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        // The reply is checked without idling, so the answer is evaluated while the result is
        // delivered.
        shadowOf(activity).receiveResult(insert, Activity.RESULT_OK, new Intent());
        assertEquals("kurogo.nativeAPICallback(5, null, {\"added\":true})", reply());

        // add calendar event: seconds become milliseconds; its result answers the page
        call("kgobridge://calendar/add?statusCallback=6&title=Open%20day&start=1799600000&end=1799607200&allday=0");
        Intent event = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals(1799600000000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1799607200000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Open day", event.getStringExtra(CalendarContract.Events.TITLE));
        shadowOf(activity).receiveResult(event, Activity.RESULT_OK, new Intent());
        assertEquals("kurogo.nativeAPICallback(6, null, {\"added\":true})", reply());
        // times that are not whole seconds are left out, and the screen still opens
        call("kgobridge://calendar/add?statusCallback=7&title=Talk&start=1799600000.5&end=2027-01-01");
        Intent talk = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Talk", talk.getStringExtra(CalendarContract.Events.TITLE));
        assertFalse(talk.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME) || talk.hasExtra(CalendarContract.EXTRA_EVENT_END_TIME));


        // watch: each position the device reports goes to the page; unwatch answers and stops the updates
        call("kgobridge://geolocation/watch?statusCallback=11&enableHighAccuracy=true");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.525);
        fix.setLongitude(-70.672);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation reaches the listeners the watch registered, and the idle below runs the
        // delivery.
        locations.simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The answer carries only latitude and longitude. Accuracy is not sent.
        assertEquals("kurogo.nativeAPICallback(11, null, {\"latitude\":41.525,\"longitude\":-70.672})", reply());
        call("kgobridge://geolocation/unwatch?statusCallback=12");
        assertEquals("kurogo.nativeAPICallback(12, null, null)", reply());
        fix.setLatitude(42.0);
        // After unwatch, a new fix produces no answer, so the reply stays the unwatch answer with
        // id 12.
        locations.simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("kurogo.nativeAPICallback(12, null, null)", reply());
        // a timeout that is not a whole number keeps the default, and the watch works
        call("kgobridge://geolocation/watch?statusCallback=16&timeout=2.5");
        fix.setLatitude(43.5);
        locations.simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The longitude is unchanged because the same Location object is reused with only its
        // latitude moved.
        assertEquals("kurogo.nativeAPICallback(16, null, {\"latitude\":43.5,\"longitude\":-70.672})", reply());
        // The watch is stopped, so no listener outlives the test.
        call("kgobridge://geolocation/unwatch?statusCallback=17");

        // a plugin the app does not have: both the call and the existence check answer error 404
        call("kgobridge://plugin/scanner?statusCallback=13");
        // A missing plugin answers an error object with code 404 and null data.
        assertTrue(reply(), reply().startsWith("kurogo.nativeAPICallback(13, {\"code\":404,"));
        assertTrue(reply(), reply().endsWith("}, null)"));
        call("kgobridge://plugin_exists/scanner?statusCallback=14");
        // The existence check answers the same 404, titled "Plugin not found".
        assertTrue(reply(), reply().startsWith("kurogo.nativeAPICallback(14, {\"code\":404,\"title\":\"Plugin not found\""));

        // a call no handler knows answers an error naming the call
        call("kgobridge://camera/take?statusCallback=15");
        // The unknown host camera gives error code 0.
        assertTrue(reply(), reply().startsWith("kurogo.nativeAPICallback(15, {\"code\":0,\"title\":"));
    }
}
