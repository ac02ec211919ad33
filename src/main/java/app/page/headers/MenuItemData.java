/*
 * Immutable search-header values. The constructor replaces a null title or query with an empty
 * string so callers can show them directly, while a null url stays null.
 */
package app.page.headers;

/**
 * The search header of a menu ({"title", "query", "url"}): title is the hint of the drawer search
 * box, query the query text it starts with, url the search link the typed text is appended to.
 */
public class MenuItemData {
    public final String title;
    public final String query;
    public final String url;

    public MenuItemData(String title, String query, String url) {
        this.title = title == null ? "" : title;
        this.query = query == null ? "" : query;
        this.url = url;
    }
}
