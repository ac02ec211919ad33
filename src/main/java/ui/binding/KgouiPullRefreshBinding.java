/*
 * Binds a pull-to-refresh layout by handing its KgouiWebView and the current view model to
 * CoroutineUtils.bindWebView. Bit 1 of dirtyFlags means the view model changed and bit 2 means
 * everything is invalid, and either triggers the bind. setVariable() and invalidateAll() set bits
 * and request a rebind. executeBindings() reads and clears the bits under the lock, then binds
 * outside it.
 */
package ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.CoroutineUtils;
import app.browser.DialogViewModel;

import edu.mbl.m.R;

import welbemex.kurogo.views.BottomBarLoader;
import welbemex.kurogo.webview.KgouiWebView;

public class KgouiPullRefreshBinding extends KgouiWebBinding {
    /**
     * Maps view ids to slots of the mapBindings() array; slots 0 and 1, the root layout and the
     * web view, are not listed.
     */
    public static final SparseIntArray viewIdMap = new SparseIntArray();
    public long dirtyFlags = -1;
    public final RelativeLayout rootLayout;

    static {
        viewIdMap.put(R.id.bottomBarLoader, 2);
        viewIdMap.put(R.id.pullToRefreshContainer, 3);
    }

    public KgouiPullRefreshBinding(DataBindingComponent component, View root) {
        // Four slots: 0 root layout, 1 web view, 2 loader, 3 swipe container.
        this(component, root, ViewDataBinding.mapBindings(component, root, 4, null, viewIdMap));
    }

    private KgouiPullRefreshBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0, (KgouiWebView) bindings[1], (BottomBarLoader) bindings[2], (SwipeRefreshLayout) bindings[3]);
        this.webView.setTag(null);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Lets the binding be found later from its root view.
        root.setTag(R.id.dataBinding, this);

        synchronized (this) {
            // Bit 2 lies inside the 3L mask, so the first executeBindings() binds the web view even with no view
            // model.
            this.dirtyFlags = 2L;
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
        // Flags are 1 after setVariable() and 2 after invalidateAll(), and both pass the mask; a
        // later call with nothing new sees 0 and binds nothing.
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
            // Replaces the flags instead of OR-ing them; bit 2 alone still passes the mask, so a
            // pending view model change is still bound.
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
                this.dirtyFlags |= 1L;
            }

            notifyPropertyChanged(7);
            requestRebind();
        } else {
            isHandled = false;
        }

        return isHandled;
    }
}
