package app.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import edu.mbl.m.R;

import app.browser.LoginFragment;
import app.links.MutableLink;
import app.util.LoginUtils;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Shows a LoginFragment for the module's login URL in content_frame and adds that transaction to
 * the back stack.
 */
public class LoadPageTask implements Runnable {
    public final ModuleActivity activity;
    public final MutableLink module;
    public final FragmentManager fragmentManager;

    public LoadPageTask(ModuleActivity activity, MutableLink module, FragmentManager fragmentManager) {
        this.activity = activity;
        this.module = module;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void run() {
        //this method is run to load a login page
        ModuleNavigator.relaunching = false;
        String loginUrl = LoginUtils.prepareLoginUrl(activity, module);
        // A null login URL leaves the screen unchanged.
        if (loginUrl != null) {
            FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            Fragment newFragment = new LoginFragment();
            Bundle fragArgs = new Bundle();
            fragArgs.putString("url", loginUrl);
            newFragment.setArguments(fragArgs);
            // The fragment tag and the back stack entry name are both module.getUrl(), as in
            // PageLoader.showFragment, so the page can be found again by its entry name.
            transaction.replace(R.id.content_frame, newFragment, module.getUrl());
            String backStackName = module.getUrl();
            // Adding to the back stack is refused for transactions that disallow it.
            transaction.addToBackStack(backStackName);
            transaction.commit();
            this.fragmentManager.executePendingTransactions();
            if(activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().show();
            }
        }
    }
}
