/*
 * Observes a Boolean that shows or hides the action bar title of the fragment's activity. It does
 * nothing when the fragment has no activity or the activity has no support action bar.
 */
package app.browser;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import welbemex.kurogo.activity.ModuleActivity;

public final class TitleObserver implements Observer<Boolean> {

    public final ReloadableFragment fragment;

    @Override
    public final void onChanged(Boolean enabled) {
        Fragment fragment = this.fragment;
        AppCompatActivity activity = (ModuleActivity) fragment.getActivity();
        if (activity != null) {
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                // A null Boolean fails unboxing here with a NullPointerException.
                supportActionBar.setDisplayShowTitleEnabled(enabled);
            }
        }
    }

    public TitleObserver(ReloadableFragment fragment) {
        this.fragment = fragment;
    }
}
