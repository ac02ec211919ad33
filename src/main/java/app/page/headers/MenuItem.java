/*
 * Turns one item object into a MenuItem. Its texts are read with Menu.text, and its url and icon
 * strings go to KgoUrlCreator.INSTANCE.create to become link objects. name is never set here, so
 * items built by fromJson have a null name.
 */
package app.page.headers;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;

import app.links.KgoUrlCreator;
import app.links.LinkInfo;
import app.links.MutableLink;

/**
 * One menu entry ({"title", "subtitle", "url", "icon", "contentDescription"}). tag is the link the
 * entry opens (read back by BottomLoaderHost.getMenuTagKgoUrl); iconLink is the entry's icon, null
 * when it has none. name is the group name when the entry is a navigation group link.
 */
public class MenuItem {
    public String name;
    public String title;
    public String subtitle;
    public String contentDescription;
    public LinkInfo iconLink;
    public MutableLink tag;

    public static MenuItem fromJson(JsonNode node) {
        MenuItem item = new MenuItem();
        item.title = Menu.text(node, "title");
        item.subtitle = Menu.text(node, "subtitle");
        item.contentDescription = Menu.text(node, "contentDescription");
        String url = Menu.text(node, "url");
        // An empty url still goes through create, while an empty icon is skipped below. Only a
        // missing or JSON-null url leaves tag null.
        if (url != null) {
            item.tag = KgoUrlCreator.INSTANCE.create(url);
        }
        String icon = Menu.text(node, "icon");
        // TextUtils.isEmpty is true for both null and "", so either leaves iconLink null.
        if (!TextUtils.isEmpty(icon)) {
            item.iconLink = KgoUrlCreator.INSTANCE.create(icon);
        }
        return item;
    }
}
