/*
 * Fetches the user or navigation menu from the kurogo menus endpoint and caches each menu found in
 * the reply. For each of "user" and "navigation", handle builds a Menu, saves the raw JSON wrapped
 * under the key SiteManager holds for that menu, and installs the Menu in SiteManager.
 */
package app.auth;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import app.page.headers.Menu;
import app.location.theme.SiteManager;
import okhttp3.Callback;

import java.util.Collections;

public class MenuRequest extends BaseRequest
        implements Callback, ResponseParser.ResponseHandler {

    public MenuRequest(String menuType) {
        super("kurogo", "menus");

        // Any other menu type sends the request with no menu parameter.
        if (menuType.equals("user")) {
            addValues("menu", Collections.singletonList("user"));
        } else if (menuType.equals("navigation")) {
            addValues("menu", Collections.singletonList("navigation"));
        }
    }

    @Override
    public boolean handle(JsonNode node) {

        JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(factory);
        factory.setCodec(mapper);
        Menu menu = null;
        ObjectNode objectNode = null;
        JsonNode jsonNode = null;

        jsonNode = node.get("user");
        if (jsonNode != null && !jsonNode.isNull()) {
            menu = Menu.fromJson(jsonNode);

            objectNode = mapper.createObjectNode();
            // The getter is called only when the key is still null, before the key is read on the
            // next line.
            if (SiteManager.userMenuKey == null) {
                SiteManager.getUserMenu();
            }
            objectNode.set(SiteManager.userMenuKey, jsonNode);

            // Stored as a one-field object, the menu JSON under userMenuKey.
            SiteManager.savePreference("UserMenu", objectNode.toString());

            SiteManager.setUserMenu(menu);
        }

        jsonNode = node.get("navigation");
        if (jsonNode != null && !jsonNode.isNull()) {
            menu = Menu.fromJson(jsonNode);

            objectNode = mapper.createObjectNode();
            if (SiteManager.navigationMenuKey == null) {
                SiteManager.getNavigationMenu();
            }
            objectNode.set(SiteManager.navigationMenuKey, jsonNode);

            SiteManager.savePreference("NavigationMenu", objectNode.toString());

            SiteManager.setNavigationMenu(menu);
        }

        // Returns true even when neither menu is in the reply.
        return true;
    }
}
