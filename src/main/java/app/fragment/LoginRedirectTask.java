/*
 * Starts login for a module. Inside a ModuleActivity it calls ModuleNavigator.login directly. From
 * any other activity it opens a fresh ModuleActivity for the module's absolute URL and closes the
 * current one.
 */
package app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.links.MutableLink;

import welbemex.kurogo.activity.ModuleActivity;

public class LoginRedirectTask implements Runnable {
    public final AppCompatActivity activity;
    public final MutableLink module;

    public LoginRedirectTask(AppCompatActivity activity, MutableLink module) {
        this.activity = activity;
        this.module = module;
    }

    @Override
    public void run() {
        if (activity instanceof ModuleActivity) {
            ModuleNavigator.login((ModuleActivity) activity, module);
        } else {
            Log.w(ModuleNavigator.TAG, "login creates new Module Activity");
            Activity host = activity;
            Intent intent = ModuleActivity.createIntent(host, module.getAbsoluteUrl());
            // setFlags replaces any flags createIntent set. CLEAR_TASK clears the existing task,
            // so the new ModuleActivity becomes its only activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            host.startActivity(intent);
            // relaunching is reset in this branch as well as in ModuleNavigator's own login path.
            ModuleNavigator.relaunching = false;
            host.finish();
            ModuleNavigator.relaunching = false;
        }
    }
}
