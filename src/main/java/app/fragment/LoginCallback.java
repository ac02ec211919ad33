/*
 * OkHttp callback for a login request. It passes the response to ResponseCallback.handleResponse
 * or logs the failure, and in both cases clears ModuleNavigator's relaunching and exitRequested
 * flags.
 */
package app.fragment;

import edu.mbl.m.R;

import app.links.MutableLink;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import welbemex.kurogo.activity.ModuleActivity;

public class LoginCallback implements Callback {
    public final ModuleActivity activity;
    public final MutableLink module;

    public LoginCallback(ModuleActivity activity, MutableLink module) {
        this.activity = activity;
        this.module = module;
    }

    @Override
    public void onResponse(Call call, Response response) {
        ResponseCallback.handleResponse(activity, response, module);
        ModuleNavigator.relaunching = false;
        ModuleNavigator.exitRequested = false;
        // The toolbar's loginLoader tag is cleared only after a response. After a failure it stays
        // set.
        activity.getToolbar().setTag(R.id.loginLoader, null);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        ResponseCallback.logCallbackFailure(e, activity);
        ModuleNavigator.relaunching = false;
        ModuleNavigator.exitRequested = false;
    }
}
