/*
 * Holds at most one Custom Tabs service binding. bind finds a browser, binds, and keeps the
 * connection only when binding succeeds, while the connection's callbacks set and clear client as
 * the service comes and goes.
 */
package app.core.login;

import android.app.Activity;
import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

/**
 * Binds to the Custom Tabs service of the browser while the login activity is started, so the
 * browser is warmed up before the tab opens. The owner unbinds {@link #connection} and clears
 * both fields when it stops.
 */
public class CustomTabServiceConnector {

    /** The bound connection; null while nothing is bound. */
    public CustomTabsServiceConnection connection;
    /** The connected service's client; null until connected. */
    public CustomTabsClient client;

    public CustomTabServiceConnector() {
    }

    /**
     * Binds to the Custom Tabs browser, if any. Without one (or when binding fails) the connection
     * stays null.
     */
    public void bind(Activity activity) {
        // A second bind while one is held is ignored, so the owner has one connection to unbind.
        if (connection != null) {
            return;
        }
        String packageName = CustomTabPackageHelper.findCustomTabPackage(activity);
        if (packageName == null) {
            return;
        }
        CustomTabsServiceConnection newConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient tabsClient) {
                client = tabsClient;
                // warmup asks the browser to start its process ahead of the launch; 0 is the flags
                // argument.
                client.warmup(0L);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                client = null;
            }
        };
        // When binding fails the new connection is dropped, leaving nothing to unbind.
        if (CustomTabsClient.bindCustomTabsService(activity, packageName, newConnection)) {
            connection = newConnection;
        }
    }
}
