/*
 * All the work happens in the constructor, so creating an instance is the call; afterwards the
 * object only keeps its activity and url.
 */
package app.fragment;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import app.location.theme.SiteManager;
import app.location.theme.SiteTheme;
import app.util.ExternalAppLauncher;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Opens an external page in the in-app browser tab (Custom Tab) for links marked
 * "_kgourl_nativebrowser=external_embedded". Constructing it opens the url; the toolbar takes the
 * site's navbar colour. Without any browser that can show the tab the url goes to openUri.
 */
public class EmbeddedBrowser {

    public static final String TAG = EmbeddedBrowser.class.getSimpleName();

    public final ModuleActivity activity;
    public final String url;

    public EmbeddedBrowser(ModuleActivity activity, String url) {
        this.activity = activity;
        this.url = url;
        // The fields are set before this check, so an instance with a null activity or url exists
        // but opens nothing.
        if (activity == null || url == null) {
            Log.w(TAG, "no activity or url for the embedded browser");
            return;
        }
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        SiteTheme theme = SiteManager.getSiteTheme();
        // Without a loaded theme the browser's default toolbar colour is kept.
        if (theme != null) {
            builder.setToolbarColor(theme.navbarBackgroundColor);
        }
        builder.setShowTitle(true);
        try {
            builder.build().launchUrl(activity, Uri.parse(url));
        } catch (ActivityNotFoundException e) {
            ExternalAppLauncher.openUri(activity, url);
        }
    }
}
