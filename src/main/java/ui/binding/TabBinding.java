/*
 * Abstract data-binding base that keeps the layout's TabLayout and exposes a DefaultItemModel
 * field for subclasses to set.
 */
package ui.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import app.model.DefaultItemModel;

import com.google.android.material.tabs.TabLayout;

public abstract class TabBinding extends ViewDataBinding {
    public final TabLayout tabLayout;
    public DefaultItemModel model;

    public TabBinding(Object bindingComponent, View root, int localFieldCount, TabLayout tabLayout) {
        super(bindingComponent, root, localFieldCount);
        this.tabLayout = tabLayout;
    }
}
