/*
 * Loads site configuration from the kurogo siteconfig endpoint and sends the current location
 * parameters when the tracker has them. handle applies the theme, saves it and notifies theme
 * listeners. Only under legacy navigation does it also take the navigation bar image URL, the
 * navigation group links and the home-navigation flag, storing each in SiteManager's fields and
 * preferences. Any exception in handle, checked ones included, is rethrown unchanged through
 * sneakyThrow.
 */
package app.auth;

import com.fasterxml.jackson.databind.JsonNode;

import app.config.AppPrefs;
import app.links.KgoUrlCreator;
import app.links.MutableUrl;
import app.page.headers.MenuItem;
import app.location.theme.LocationTracker;
import app.location.theme.SiteManager;
import app.location.theme.SiteTheme;
import app.util.ImageStateHolder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SiteConfigRequest extends BaseRequest {
    public SiteConfigRequest() {
        super("kurogo", "siteconfig");

        if (LocationTracker.getInstance().getLocationParams() != null) {
            HashMap<String, List<String>> locationParams = LocationTracker.getInstance().getLocationParams();
            urlBuilder.setParams(locationParams);
        }
    }

    @Override
    public boolean handle(JsonNode node) {
        try {
            Map<String, MenuItem> linkMap;

            JsonNode jsonNode = node.get("theme");
            if (jsonNode != null && !jsonNode.isNull()) {
                SiteTheme theme = new SiteTheme();
                theme.loadFromJson(jsonNode);

                AppPrefs.isUseLegacyNavigation();
                // The theme is set and saved before listeners are notified, so they see the new
                // theme.
                SiteManager.siteTheme = theme;
                SiteManager.saveSiteTheme(jsonNode);
                theme.notifyListeners();
            }

            if (AppPrefs.isUseLegacyNavigation()) {
                jsonNode = node.get("navbarImage");
                if (jsonNode != null && !jsonNode.isNull()) {
                    String imageSrc = jsonNode.asText();
                    // When KgoUrlCreator is not set up, this leaves handle through sneakyThrow,
                    // and the navbar fields and later sections stay unchanged.
                    if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
                        throw new Exception("KgoUrlCreator.init() must be called before calling create()");
                    }
                    MutableUrl imageUrl = null;
                    if (imageSrc != null) {
                        imageUrl = new MutableUrl(imageSrc, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
                    }
                    SiteManager.navbarImageUrl = imageUrl;
                    SiteManager.savePreference("navbarImage", imageSrc);

                    // The URL is read back through SiteManager after being set above.
                    ImageStateHolder.INSTANCE.setUrl(SiteManager.getNavbarImageUrl());
                }

                jsonNode = node.get("navigationGroupLinks");
                if (jsonNode != null && !jsonNode.isNull()) {
                    linkMap = parseLinks(jsonNode);

                    AppPrefs.isUseLegacyNavigation();

                    SiteManager.navigationGroupLinks = linkMap;
                    SiteManager.saveNavigationGroupLinks(jsonNode);
                }

                jsonNode = node.get("siteHomeHasNavigationBar");
                if (jsonNode != null && !jsonNode.isNull()) {
                    SiteManager.setSiteHomeHasNavigation(jsonNode.asText());
                }
            }

            return true;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Maps each field name to a MenuItem parsed from its value, with the item's name set to that
     * field name; fields whose value is JSON null are skipped. For example, {"a": {...}, "b":
     * null} gives one entry, "a".
     */
    public static Map<String, MenuItem> parseLinks(JsonNode node) {
        HashMap<String, MenuItem> linkMap = new HashMap<>();

        MenuItem menuItem;
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> current = it.next();
            if (current.getKey() != null &&
                    (current.getValue() != null && !current.getValue().isNull())) {
                menuItem = MenuItem.fromJson(current.getValue());
                menuItem.name = current.getKey();

                linkMap.put(menuItem.name, menuItem);
            }
        }

        return linkMap;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(t)"; no value is
        // ever returned.
        throw (T) thrown;
    }
}
