package app.browser;

import androidx.fragment.app.Fragment;

import welbemex.kurogo.activity.ModuleActivity;

public final class TitleObserver implements d.s.p {

    public final ReloadableFragment fragment;

    @Override
    public final void a(Object obj) {
        Fragment fragment = this.fragment; Boolean enabled = (Boolean) obj;
        d.b.c.j_2 activity = (ModuleActivity) fragment.g();
        // Does nothing when either the activity or its action bar is null; the emitted Boolean
        // goes straight to the action bar.
        if (activity != null) {
            d.b.c.a supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.p(enabled);
            }
        }
    }

    public TitleObserver(ReloadableFragment fragment) {
        this.fragment = fragment;
    }
}
