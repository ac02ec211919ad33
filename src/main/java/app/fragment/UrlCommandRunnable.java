/*
 * Carries out one command that a web page sent as a URL, chosen by the URL's host and path. A
 * "page" host with path /statechange copies five state values into SiteManager, and "console" with
 * /log reads a message. "navigation" with /back calls ModuleNavigator.popBack for the active
 * activity. Any other host goes to a web bridge handler, which is stored as
 * BaseWebViewClient.pendingTask and then executed. The client must be a BaseWebViewClient, and
 * nothing runs when it reports the fragment's web view as foreign or the host is null.
 */
package app.fragment;

import android.webkit.WebViewClient;

import app.browser.ReloadableFragment;
import app.browser.WebViewFragment;
import app.links.MutableLink;
import app.location.theme.SiteManager;
import app.web.BaseWebViewClient;
import app.webbridge.BridgeHandler;
import app.webbridge.CalendarEventHandler;
import app.webbridge.CapabilitiesHandler;
import app.webbridge.ContactHandler;
import app.webbridge.DialogHandler;
import app.webbridge.GeolocationHandler;
import app.webbridge.PluginHandler;
import app.webbridge.ShareHandler;
import app.webbridge.UnsupportedBridgeHandler;

import welbemex.kurogo.activity.ModuleActivity;

public final class UrlCommandRunnable implements Runnable {
    public final ReloadableFragment fragment;
    public final MutableLink request;
    public final WebViewClient webViewClient;

    public UrlCommandRunnable(WebViewClient webViewClient, MutableLink mutableUrl, ReloadableFragment reloadableFragment) {
        this.webViewClient = webViewClient;
        this.request = mutableUrl;
        this.fragment = reloadableFragment;
    }

    @Override
    public final void run() {
        WebViewClient webViewClient = this.webViewClient;
        MutableLink mutableUrl = this.request;
        WebViewFragment webViewFragment = this.fragment;
        // Cast without a check, so any other WebViewClient subclass throws ClassCastException
        // here.
        BaseWebViewClient baseWebViewClient = (BaseWebViewClient) webViewClient;
        // Commands from a web view that the client calls foreign are dropped whole, before the
        // host is read.
        if (!baseWebViewClient.isForeignView(webViewFragment.webView)) {
            // The host picks the command and the path picks its variant, for example host page
            // with path /statechange.
            String action = mutableUrl.getHost();
            if (action != null) {
                String path = mutableUrl.getPath();
                // A string switch unrolled by hash: each hash match is confirmed with equals, so a
                // colliding host still lands in no case. Example: "console" gives c = 1, while
                // "dialog" leaves c at 65535 and reaches the bridge branch.
                int hashCode = action.hashCode();
                // 65535, the largest char, marks a host that matched none of the three names.
                char c = 65535;
                if (hashCode != 3433103) {
                    if (hashCode != 951510359) {
                        if (hashCode == 1862666772 && action.equals("navigation")) {
                            c = 2;
                        }
                    } else if (action.equals("console")) {
                        c = 1;
                    }
                } else if (action.equals("page")) {
                    c = 0;
                }
                if (c == 0) {
                    // Any other path under "page" is ignored.
                    if (path != null && path.equals("/statechange")) {
                        // The five values are passed on exactly as getParam returns them, with no
                        // check for absent parameters.
                        SiteManager.setStateHash(mutableUrl.getParam("statehash"));
                        SiteManager.setNavigationMenuKey(mutableUrl.getParam("navigationMenuAPIState"));
                        SiteManager.setUserMenuKey(mutableUrl.getParam("userMenuAPIState"));
                        SiteManager.setSiteConfigApiHash(mutableUrl.getParam("siteConfigAPIState"));
                        SiteManager.setUnreadMessageCount(mutableUrl.getParam("unreadMessageCountState"));
                    }
                } else if (c != 1) {
                    if (c != 2) {
                        // Any other action is handed to a web bridge handler.
                        ModuleActivity activeActivity = PageLoader.getActiveActivity(baseWebViewClient.activityRef);
                        if (activeActivity != null) {
                            String bridgeAction = mutableUrl.getHost();
                            BridgeHandler bridgeHandler = null;
                            // Example: host "people" with path /add gets ContactHandler, but
                            // "people" with any other path leaves null and so gets
                            // UnsupportedBridgeHandler.
                            if (bridgeAction != null) {
                                // "dialog" needs "/share", "/alert" or "/action", while "people"
                                // and "calendar" need "/add". Any unmatched action or tag falls
                                // through to UnsupportedBridgeHandler, so bridgeHandler is never null at
                                // execute.
                                switch (bridgeAction) {
                                    case "dialog": {
                                        String bridgePath = mutableUrl.getPath();
                                        if (bridgePath != null) {
                                            if (bridgePath.equals("/share")) {
                                                bridgeHandler = new ShareHandler(mutableUrl, activeActivity);
                                            } else if (bridgePath.equals("/alert") || bridgePath.equals("/action")) {
                                                bridgeHandler = new DialogHandler(mutableUrl, activeActivity);
                                            }
                                        }
                                        break;
                                    }
                                    // plugin_exists, plugin and geolocation need no particular
                                    // path.
                                    case "plugin_exists":
                                        bridgeHandler = new CapabilitiesHandler(mutableUrl, activeActivity);
                                        break;
                                    case "people": {
                                        String bridgePath = mutableUrl.getPath();
                                        if (bridgePath != null && bridgePath.equals("/add")) {
                                            bridgeHandler = new ContactHandler(mutableUrl, activeActivity);
                                        }
                                        break;
                                    }
                                    case "plugin":
                                        bridgeHandler = new PluginHandler(mutableUrl, activeActivity);
                                        break;
                                    case "calendar": {
                                        String bridgePath = mutableUrl.getPath();
                                        if (bridgePath != null && bridgePath.equals("/add")) {
                                            bridgeHandler = new CalendarEventHandler(mutableUrl, activeActivity);
                                        }
                                        break;
                                    }
                                    case "geolocation":
                                        bridgeHandler = new GeolocationHandler(mutableUrl, activeActivity);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (bridgeHandler == null) {
                                bridgeHandler = new UnsupportedBridgeHandler(mutableUrl, activeActivity);
                            }
                            // The handler is published as the static pendingTask under the shared
                            // lock before execute. Each bridge command overwrites it, so only the
                            // newest handler stays there.
                            synchronized (BaseWebViewClient.lock) {
                                BaseWebViewClient.pendingTask = bridgeHandler;
                            }
                            bridgeHandler.execute();
                        }
                    } else if (path != null && path.equals("/back")) {
                        ModuleActivity activeActivity = PageLoader.getActiveActivity(baseWebViewClient.activityRef);
                        if (activeActivity != null) {
                            // The flag is set before popBack so the navigation it starts
                            // already sees it.
                            ModuleNavigator.suppressLoader = true;
                            ModuleNavigator.popBack(activeActivity);
                        }
                    }
                } else if (path != null && path.equals("/log")) {
                    String param = mutableUrl.getParam("message");
                    if (param != null) {
                        param.isEmpty();
                    }
                }
            }
        }
    }
}
