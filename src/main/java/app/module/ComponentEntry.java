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

    public ComponentEntry(String name, String url, Class<? extends Context> activityClass) {
        this.name = name;
        this.url = url;
        this.activityClass = activityClass;
    }
}
