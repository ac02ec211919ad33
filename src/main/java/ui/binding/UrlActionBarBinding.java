/*
 * Binds a browser layout with a bottom menu of back, forward, external and refresh buttons, a
 * loader and a web view. Only the web view and the current view model go to
 * CoroutineUtils.bindWebView. Bit 1 of dirtyFlags marks a view model change and bit 2 a full
 * invalidation, and either triggers the bind. setVariable() and invalidateAll() set bits and
 * request a rebind. executeBindings() takes a snapshot and clears it under the lock, then binds
 * outside it.
 */
package ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.CoroutineUtils;
import app.browser.DialogViewModel;

import edu.mbl.m.R;

import welbemex.kurogo.views.BottomBarLoader;

public class UrlActionBarBinding extends BrowserBottomBarBinding {
    /**
     * Slot numbers here are array indexes, so slot 7, the loader, has nothing to do with variable
     * id 7 in setVariable().
     */
    public static final SparseIntArray viewIdMap = new SparseIntArray();
    public long dirtyFlags = -1;
    public final RelativeLayout rootLayout;

    static {
        viewIdMap.put(R.id.urla_bottomMenu, 2);
        viewIdMap.put(R.id.urla_action_back, 3);
        viewIdMap.put(R.id.urla_action_forward, 4);
        viewIdMap.put(R.id.urla_action_external, 5);
        viewIdMap.put(R.id.urla_action_refresh, 6);
        viewIdMap.put(R.id.urla_bottomBarLoader, 7);
    }

    public UrlActionBarBinding(DataBindingComponent component, View root) {
        // Eight slots: 0 root layout, 1 web view, 2 through 7 as listed in viewIdMap.
        this(component, root, ViewDataBinding.mapBindings(component, root, 8, null, viewIdMap));
    }

    private UrlActionBarBinding(DataBindingComponent component, View root, Object[] bindings) {
        // The superclass takes buttons in back, external, forward, refresh order, so the slots are
        // passed as 3, 5, 4, 6.
        super(component, root, 0, (ImageButton) bindings[3], (ImageButton) bindings[5], (ImageButton) bindings[4], (ImageButton) bindings[6], (BottomBarLoader) bindings[7], (LinearLayout) bindings[2], (WebView) bindings[1]);

        rootLayout = (RelativeLayout) bindings[0];
        rootLayout.setTag(null);
        this.webView.setTag(null);
        // Lets the binding be found later from its root view.
        root.setTag(R.id.dataBinding, this);

        synchronized (this) {
            // Bit 2 lies inside the 3L mask, so the first executeBindings() binds the web view even with no view
            // model.
            dirtyFlags = 2L;
        }

        requestRebind();
    }

    @Override
    public void executeBindings() {
        long flags;

        synchronized (this) {
            flags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }

        DialogViewModel viewModel = this.viewModel;
        // Flags are 1 after setVariable() and 2 after invalidateAll(), and both pass; with 0,
        // nothing is bound again.
        if ((flags & 3L) != 0L) {
            CoroutineUtils.bindWebView(this.webView, viewModel);
        }

    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0L;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces rather than ORs; bit 2 alone still passes the mask, so a pending view model
            // change is still bound.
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
        boolean isHandled = true;

        // 7 is the only variable id accepted; any other id returns false and changes nothing.
        if (7 == index) {
            this.viewModel = (DialogViewModel) value;

            synchronized (this) {
                dirtyFlags |= 1L;
            }

            notifyPropertyChanged(7);
            requestRebind();
        } else {
            isHandled = false;
        }

        return isHandled;
    }
}
