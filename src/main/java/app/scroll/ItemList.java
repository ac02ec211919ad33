package app.scroll;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.List;

/**
 * Keeps the given list reference as passed; the list is not copied.
 */
public final class ItemList implements TabLayoutMediator.TabConfigurationStrategy {
    public final List items;

    public ItemList(List items) {
        this.items = items;
    }

    /**
     * Each tab is titled with the text of the item at its position.
     */
    @Override
    public void onConfigureTab(TabLayout.Tab tab, int position) {
        tab.setText(String.valueOf(items.get(position)));
    }
}
