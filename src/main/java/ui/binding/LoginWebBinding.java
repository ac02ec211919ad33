/*
 * Concrete binding for the login layout with a web view and a loader. It binds no values:
 * executeBindings() only clears the pending flag. setVariable() accepts only id 7, casting the
 * value to DialogViewModel, so a value of another type throws ClassCastException. Its flags hold
 * only 2 or 0.
 */
package ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.browser.DialogViewModel;

import edu.mbl.m.R;

import welbemex.kurogo.views.BottomBarLoader;

public class LoginWebBinding extends LoginBinding {
    public long dirtyFlags = -1;
    public final RelativeLayout rootLayout;

    /**
     * Maps view ids to array slots: the login web view to 1 and the loader to 2; slot 0 is the
     * root layout.
     */
    public static final SparseIntArray viewIdMap = new SparseIntArray();

    static {
        viewIdMap.put(R.id.login_wview, 1);
        viewIdMap.put(R.id.login_bottomBarLoader, 2);
    }

    public LoginWebBinding(DataBindingComponent component, View root) {
        // Three slots, matching the casts in the private constructor.
        this(component, root, ViewDataBinding.mapBindings(component, root, 3, null, viewIdMap));
    }

    private LoginWebBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0, (BottomBarLoader) bindings[2], (WebView) bindings[1]);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Lets the binding be found later from its root view.
        root.setTag(R.id.dataBinding, this);

        synchronized (this) {
            // Marks the first pass as pending until executeBindings() clears it.
            this.dirtyFlags = 2L;
        }

        requestRebind();
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        // True from construction or invalidateAll() until the next executeBindings().
        synchronized (this) {
            return dirtyFlags != 0L;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces the flags, and requestRebind() then schedules executeBindings() to clear
            // them.
            dirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable field of this layout is registered.
        return false;
    }

    @Override
    public boolean setVariable(int index, Object value) {
        // Any other id returns false.
        if (7 == index) {
            DialogViewModel viewModel = (DialogViewModel) value;
            return true;
        }

        return false;
    }
}
