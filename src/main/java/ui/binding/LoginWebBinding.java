package ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;

import app.browser.DialogViewModel;

import edu.mbl.m.R;

import welbemex.kurogo.views.BottomBarLoader;

public class LoginWebBinding extends LoginBinding {
    public long dirtyFlags = -1;
    public final RelativeLayout rootLayout;

    public static final SparseIntArray viewIdMap = new SparseIntArray();

    static {
        viewIdMap.put(R.id.login_wview, 1);
        viewIdMap.put(R.id.login_bottomBarLoader, 2);
    }

    public LoginWebBinding(d.m.d_2 component, View root) {
        // 3 must exceed the highest slot read from the array, 2.
        this(component, root, ViewDataBinding.n(component, root, 3, viewIdMap));
    }

    private LoginWebBinding(d.m.d_2 component, View root, Object[] bindings) {
        super(component, root, 0, (BottomBarLoader) bindings[2], (WebView) bindings[1]);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        root.setTag(R.id.dataBinding, this);

        synchronized (this) {
            // Marks the first pass as pending until i() clears it.
            this.dirtyFlags = 2L;
        }

        p();
    }

    @Override
    public void i() {
        // Nothing in this layout is bound, so a pass only clears the flags.
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
    }

    @Override
    public boolean k() {
        synchronized (this) {
            return dirtyFlags != 0L;
        }
    }

    @Override
    public boolean q(int index, Object value) {
        // Id 7 is reported as handled, but no view depends on the value.
        if (7 == index) {
            DialogViewModel viewModel = (DialogViewModel) value;
            return true;
        }

        return false;
    }
}
