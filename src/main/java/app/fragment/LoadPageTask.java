package app.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import edu.mbl.m.R;

import app.browser.LoginFragment;
import app.links.MutableLink;
import app.util.LoginUtils;

import java.util.Objects;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Shows a LoginFragment for the module's login URL in content_frame and adds that transaction to
 * the back stack.
 */
public class LoadPageTask implements Runnable {
    public final ModuleActivity activity;
    public final MutableLink module;
    public final d.p.a.j_2 fragmentManager;

    public LoadPageTask(ModuleActivity activity, MutableLink module, d.p.a.j_2 fragmentManager) {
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
            d.p.a.k manager = (d.p.a.k) this.fragmentManager;
            Objects.requireNonNull(manager);
            d.p.a.a transaction = new d.p.a.a(manager);
            Fragment newFragment = new LoginFragment();
            Bundle fragArgs = new Bundle();
            fragArgs.putString("url", loginUrl);
            newFragment.e0(fragArgs);
            // The fragment is tagged with module.getType() and the back stack entry is named with
            // module.getMimeType().
            transaction.g(R.id.content_frame, newFragment, module.getType());
            String backStackName = module.getMimeType();
            // Adding to the back stack is refused for transactions that disallow it. The check
            // runs before the name is recorded.
            if (!transaction.i) {
                throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
            }
            transaction.h = true;
            transaction.j = backStackName;
            transaction.i();
            this.fragmentManager.a();
            if(activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().v();
            }
        }
    }
}
