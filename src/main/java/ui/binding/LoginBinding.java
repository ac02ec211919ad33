/*
 * Abstract data-binding base for the login layout; it accepts the loader and web view but keeps
 * neither, passing only the binding arguments on.
 */
package ui.binding;

import android.view.View;
import android.webkit.WebView;

import androidx.databinding.ViewDataBinding;

import welbemex.kurogo.views.BottomBarLoader;

public abstract class LoginBinding extends ViewDataBinding {
    public LoginBinding(Object bindingComponent, View root, int localFieldCount, BottomBarLoader bottomBarLoader, WebView webView) {
        super(bindingComponent, root, localFieldCount);
    }
}
