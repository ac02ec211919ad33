package app.ui.tasks;

import androidx.appcompat.widget.SearchView;

import app.page.headers.MenuItemData;

/**
 * Query text listener for the search view.
 */
public class SearchQueryListener implements SearchView.l {
    public final BottomLoaderHost activity;
    public final MenuItemData data;
    /**
     * Keeps the host activity and the search menu entry for handling queries.
     */
    public SearchQueryListener(final BottomLoaderHost _activity, final MenuItemData _data) {
        activity = _activity;
        data = _data;
    }
}
