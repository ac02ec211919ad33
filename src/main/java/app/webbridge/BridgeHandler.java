/*
 * Base for the web bridge handlers. It copies the link's path and parameters and keeps callbackId,
 * which subclasses pass to sendNativeApiCallback. execute is abstract, while onResult and onStop
 * do nothing unless a subclass overrides them.
 */
package app.webbridge;

import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import app.links.MutableLink;
import welbemex.kurogo.activity.ModuleActivity;

public abstract class BridgeHandler {
    public final MutableLink bridge;
    public final int callbackId;
    public final String path;
    public final Map<String, List<String>> params;
    public WeakReference<ModuleActivity> activityRef;

    public BridgeHandler(MutableLink bridge, ModuleActivity activity) {
        this.bridge = bridge;
        this.path = bridge.getPath();
        this.params = bridge.getParams();
        // A missing or non-numeric statusCallback throws NumberFormatException here, so the
        // handler is never built.
        callbackId = Integer.parseInt(bridge.getParam("statusCallback"));
        this.activityRef = new WeakReference<>(activity);
    }

    abstract public void execute();

    public void onResult(int resultCode, Intent result) {

    }

    public void onStop() {

    }
}
