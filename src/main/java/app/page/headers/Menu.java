/*
 * Builds the menu model from a Jackson tree. Menu.fromJson reads the texts, icons, header and
 * footer, and hands each object in "sections" to MenuSection.fromJson, which in turn builds
 * MenuItem entries. The static text helper holds the null rule all three classes share. The result
 * is a plain holder whose getters return the same fields and the same live list, so a change made
 * through either is seen by both.
 */
package app.page.headers;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A navigation or user menu as sent by menus.json and navigation.json: texts, two icons, an
 * optional search header, an optional footer and the sections of the drawer or popup.
 * The JSON shape is {"title", "description", "navigationDescription", "icon", "primaryIcon",
 * "header": {...}, "footer": {...}, "sections": [{"title", "items": [...]}]}; every key is optional.
 */
public class Menu {
    public String title;
    public String description;
    public String navigationDescription;
    public final Icon icon;
    public final Icon primary;
    public MenuItemData header;
    public MenuLayout layout;
    public final List<MenuSection> sections = new ArrayList<>();

    /** An image of the menu given by its URL; the URL is null when the menu names no image. */
    public static class Icon {
        public final String url;

        public Icon(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public Menu(String iconUrl, String primaryUrl) {
        icon = new Icon(iconUrl);
        primary = new Icon(primaryUrl);
    }

    /**
     * Builds a menu from its JSON object. Missing keys give null texts and no sections; a node
     * that is not an object gives an empty menu.
     */
    public static Menu fromJson(JsonNode node) {
        // Both Icon objects always exist and only their url may be null, so callers check
        // getIcon().url rather than getIcon().
        Menu menu = new Menu(text(node, "icon"), text(node, "primaryIcon"));
        menu.title = text(node, "title");
        menu.description = text(node, "description");
        menu.navigationDescription = text(node, "navigationDescription");
        JsonNode header = node.get("header");
        // A header that is absent or not an object leaves header null. MenuItemData turns a
        // missing title or query into an empty string but keeps a missing url null.
        if (header != null && header.isObject()) {
            menu.header = new MenuItemData(text(header, "title"), text(header, "query"), text(header, "url"));
        }
        JsonNode footer = node.get("footer");
        if (footer != null && footer.isObject()) {
            // path never returns null, so a missing height, or one asInt cannot read as a number,
            // becomes 0.
            menu.layout = new MenuLayout(text(footer, "html"), text(footer, "text"), text(footer, "url"),
                    footer.path("height").asInt(0));
        }
        JsonNode sections = node.get("sections");
        if (sections != null && sections.isArray()) {
            for (Iterator<JsonNode> it = sections.elements(); it.hasNext(); ) {
                JsonNode section = it.next();
                // Entries that are not objects are dropped, so there can be fewer sections than
                // array elements: [{}, "x", {}] gives two sections with null titles and no items.
                if (section != null && section.isObject()) {
                    menu.sections.add(MenuSection.fromJson(section));
                }
            }
        }
        return menu;
    }

    /** The text of a field, or null when it is missing or JSON null. */
    static String text(JsonNode node, String key) {
        JsonNode value = node.get(key);
        // asText also renders values that are not text, so the number 5 gives "5" and an object
        // gives an empty string.
        return (value == null || value.isNull()) ? null : value.asText();
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getNavigationDescription() {
        return navigationDescription;
    }

    public Icon getIcon() {
        return icon;
    }

    public Icon getPrimary() {
        return primary;
    }

    public MenuItemData getHeader() {
        return header;
    }

    public MenuLayout getLayout() {
        return layout;
    }

    /**
     * Returns the live list, not a copy, so additions made by callers change the menu.
     */
    public List<MenuSection> getSections() {
        return sections;
    }
}
