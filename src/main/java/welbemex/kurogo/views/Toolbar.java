/*
 * Toggles the drawer button by swapping the toolbar's navigation icon with null and back. The
 * removed icon is kept in hiddenNavigationIcon in between.
 */
package welbemex.kurogo.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * The app's toolbar (set as the support action bar). The drawer button is hidden while the
 * navigation menu has no sections, and comes back when it has some.
 */
public class Toolbar extends androidx.appcompat.widget.Toolbar {

    /**
     * The drawer button's icon while it is hidden; null when it is shown.
     */
    public Drawable hiddenNavigationIcon;

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Hides the navigation (drawer) button, keeping its icon for showNavigationButton.
     */
    public void hideNavigationButton() {
        Drawable icon = getNavigationIcon();
        // With no icon set there is nothing to hide, and the field keeps any icon hidden earlier,
        // so calling hide twice does not lose it.
        if (icon != null) {
            hiddenNavigationIcon = icon;
            setNavigationIcon((Drawable) null);
        }
    }

    /**
     * Shows the navigation (drawer) button again with the icon it had.
     */
    public void showNavigationButton() {
        // An icon set by other code while the button was hidden is kept. In either case the saved
        // icon is dropped afterwards.
        if (getNavigationIcon() == null && hiddenNavigationIcon != null) {
            setNavigationIcon(hiddenNavigationIcon);
        }
        hiddenNavigationIcon = null;
    }
}
