/*
 * Turns a view click into a call of the adapter's onClickMenuItem function, which is looked up
 * when the click happens.
 */
package app.fragment;

import android.view.View;

public final class ControllerClickListener implements View.OnClickListener {
    public final MenuListAdapter controller;

    public ControllerClickListener(MenuListAdapter menuListAdapter) {
        this.controller = menuListAdapter;
    }

    @Override
    public final void onClick(View view) {
        this.controller.onClickMenuItem.invoke();
    }
}
