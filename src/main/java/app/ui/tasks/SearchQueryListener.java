/*
 * Turns a submitted search into a link. The header's url with the encoded query appended goes to
 * the host's runSearch, and text changes are left to SearchView's default handling.
 */
package app.ui.tasks;

import android.net.Uri;

import androidx.appcompat.widget.SearchView;

import app.links.KgoUrlCreator;
import app.page.headers.MenuItemData;

/**
 * Query text listener for the search view.
 */
public class SearchQueryListener implements SearchView.OnQueryTextListener {
    public final BottomLoaderHost activity;
    public final MenuItemData data;
    public SearchQueryListener(final BottomLoaderHost _activity, final MenuItemData _data) {
        activity = _activity;
        data = _data;
    }

    /** Opens the header's search link with the typed text appended. */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView run its default submit action.
        if (data.url == null) {
            return false;
        }
        // For example, query "a b" is appended as "a%20b".
        activity.runSearch(KgoUrlCreator.INSTANCE.create(data.url + Uri.encode(query)));
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
