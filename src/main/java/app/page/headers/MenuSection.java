/*
 * Builds one section from its JSON object for Menu.fromJson. The heading is read with Menu.text,
 * and each item object goes to MenuItem.fromJson in array order.
 */
package app.page.headers;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** One section of a menu: an optional heading and its entries ({"title", "items": [...]}). */
public class MenuSection {
    public String title;
    public final List<MenuItem> items = new ArrayList<>();

    public static MenuSection fromJson(JsonNode node) {
        MenuSection section = new MenuSection();
        section.title = Menu.text(node, "title");
        JsonNode items = node.get("items");
        if (items != null && items.isArray()) {
            for (Iterator<JsonNode> it = items.elements(); it.hasNext(); ) {
                JsonNode item = it.next();
                // Non-object entries such as strings or nulls are skipped. A missing or non-array
                // "items" gives an empty list, never null.
                if (item != null && item.isObject()) {
                    section.items.add(MenuItem.fromJson(item));
                }
            }
        }
        return section;
    }
}
