/*
 * Immutable holder for footer values, filled by Menu.fromJson. Any text field may be null, and
 * height is 0 when the JSON gave none.
 */
package app.page.headers;

/**
 * The footer of a menu ({"html", "text", "url", "height"}): a text (linked when url is set) or an
 * html snippet shown height dp tall.
 */
public class MenuLayout {
    public final String html;
    public final String text;
    public final String url;
    public final int height;

    public MenuLayout(String html, String text, String url, int height) {
        this.html = html;
        this.text = text;
        this.url = url;
        this.height = height;
    }
}
