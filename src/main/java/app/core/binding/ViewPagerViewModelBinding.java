/*
 * Binds a layout with a tab strip and a pager. The constructor maps its views once, hands the tab
 * strip to TabBinding, tags the root with this binding and schedules a first pass. Setting the
 * model only marks it dirty and requests a rebind, and executeBindings writes nothing to the
 * views, so each pass just clears dirtyFlags.
 */
package app.core.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.tabs.TabLayout;

import app.model.DefaultItemModel;

import edu.mbl.m.R;

import ui.binding.TabBinding;

/**
 * Binding of view_pager_view_model: the tab strip and the pager; variable 7 is the item model.
 */
public class ViewPagerViewModelBinding extends TabBinding {
    public static final SparseIntArray viewIdMap = new SparseIntArray();
    /**
     * Dirty bits: 1 means model changed, 2 means the first bind is pending.
     */
    public long dirtyFlags = -1;
    public final LinearLayout rootLayout;

    static {
        // These ids give each view's slot in the array from mapBindings; slot 0 is the root, hence
        // the size 3.
        viewIdMap.put(R.id.tabLayout, 1);
        viewIdMap.put(R.id.viewPager, 2);
    }

    public ViewPagerViewModelBinding(DataBindingComponent component, View root) {
        this(component, root, ViewDataBinding.mapBindings(component, root, 3, null, viewIdMap));
    }

    private ViewPagerViewModelBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0, (TabLayout) bindings[1]);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Tagging the root lets a later lookup of this view return this binding instead of
        // creating another.
        root.setTag(R.id.dataBinding, this);
        invalidateAll();
    }

    @Override
    public void executeBindings() {
        // Nothing in this layout is bound to the model, so a pass only clears the flags.
        synchronized (this) {
            this.dirtyFlags = 0L;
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
            dirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are watched, so a field change never triggers a rebind.
        return false;
    }

    @Override
    public boolean setVariable(int index, Object value) {
        // 7 is the model id; other ids return false.
        if (7 == index) {
            // A value of another type throws ClassCastException; null is accepted as no model.
            this.model = (DefaultItemModel) value;
            synchronized (this) {
                dirtyFlags |= 1L;
            }
            notifyPropertyChanged(7);
            requestRebind();
            return true;
        }
        return false;
    }
}
