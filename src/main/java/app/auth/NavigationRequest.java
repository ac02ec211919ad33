/*
 * Fetches the navigation endpoint with the device's location parameters and stores the answer in
 * SiteManager. It keeps the group links, parsed by SiteConfigRequest.parseLinks and also saved as
 * raw JSON, the site home navigation bar flag, and the user and navigation menus picked from the
 * menus array by id. enqueue checks and sets the static loading flag under a class lock, so a
 * second enqueue while one is loading is dropped, not queued. onFailure and onResponse clear the
 * flag after the base class has handled the call.
 */
package app.auth;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.config.AppPrefs;
import app.location.theme.LocationTracker;
import app.location.theme.SiteManager;
import app.page.headers.Menu;
import app.page.headers.MenuItem;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NavigationRequest extends BaseRequest implements Callback, ResponseParser.ResponseHandler {

    public NavigationRequest() {
        super("kurogo", "navigation");

        // The parameters are taken once at construction, so the URL carries the location known at
        // that moment.
        HashMap<String, List<String>> locParams = LocationTracker.getInstance().getLocationParams();
        this.urlBuilder.setParams(locParams);
    }

    @Override
    public boolean handle(JsonNode node) {
        JsonFactory factory = new JsonFactory();
        factory.setCodec(new ObjectMapper(factory));

        JsonNode jNavigationGroupLinks = node.get("navigationGroupLinks");
        if (jNavigationGroupLinks != null && !jNavigationGroupLinks.isNull()) {
            Map<String, MenuItem> navigationGroupLinks = SiteConfigRequest.parseLinks(jNavigationGroupLinks);
            if (AppPrefs.isUseLegacyNavigation()) {
                navigationGroupLinks.size();
            } else {
                navigationGroupLinks.size();
            }

            // The new map replaces the previous one entirely.
            SiteManager.navigationGroupLinks = navigationGroupLinks;
            SiteManager.saveNavigationGroupLinks(jNavigationGroupLinks);
        }

        JsonNode siteHomeHasNavigationBar = node.get("siteHomeHasNavigationBar");
        if (siteHomeHasNavigationBar != null && !siteHomeHasNavigationBar.isNull()) {
            SiteManager.setSiteHomeHasNavigation(siteHomeHasNavigationBar.asText());
        }

        JsonNode menus = node.get("menus");
        if (menus != null && !menus.isNull()) {

            Iterator<JsonNode> elements = menus.elements();
            while (elements.hasNext()) {

                JsonNode menu = elements.next();
                // Entries without an id, or with ids other than "user" and "navigation", are
                // ignored, and a later menu with the same id replaces the earlier one.
                if (menu != null && !menu.isNull() && menu.has("id")) {
                    String type = menu.get("id").asText();
                    if (type.equals("user")) {
                        SiteManager.setUserMenu(Menu.fromJson(menu));
                    }else if (type.equals("navigation")) {

                        SiteManager.setNavigationMenu(Menu.fromJson(menu));
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void enqueue() {
        synchronized (NavigationRequest.class) {
            if (!loading) {
                loading = true;
                super.enqueue();
            }
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        super.onFailure(call, e);

        loading = false;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);

        // The flag is cleared in both callbacks so the next enqueue can go through.
        loading = false;
    }

    /**
     * The flag is static, so one flag covers all instances.
     */
    public static volatile boolean loading = false;
}
