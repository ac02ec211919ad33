package app.module;

import android.content.Context;

/**
 * Name, URL and component class are final and fixed at construction.
 */
public abstract class ComponentEntry {

    public static final String TAG = "b";

    public final String name;
    public final String url;
    public final Class<? extends Context> activityClass;
    /**
     * Highest request version ("_kgourl_version") this entry serves; requests without one ask for "1".
     */
    public String minVersion = "1";

    public ComponentEntry(String name, String url, Class<? extends Context> activityClass) {
        this.name = name;
        this.url = url;
        this.activityClass = activityClass;
    }
}
