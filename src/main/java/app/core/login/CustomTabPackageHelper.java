/*
 * Picks the browser package whose Custom Tabs service CustomTabServiceConnector binds to.
 */
package app.core.login;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * Finds the browser that can show Custom Tabs.
 */
public final class CustomTabPackageHelper {

    private CustomTabPackageHelper() {
    }

    /**
     * The package of a browser that supports Custom Tabs (the default browser first), or null when
     * there is none.
     */
    public static String findCustomTabPackage(Context context) {
        // A null package list lets the library consider every installed browser with Custom Tabs
        // support.
        return CustomTabsClient.getPackageName(context, null);
    }
}
