/*
 * Abstract data-binding base for a web view layout with back, forward, external and refresh
 * buttons, a loader and a bottom menu. Only the web view is kept as a field, and viewModel is left
 * for subclasses to set.
 */
package ui.binding;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import app.browser.DialogViewModel;

import welbemex.kurogo.views.BottomBarLoader;

public abstract class BrowserBottomBarBinding extends ViewDataBinding {
    public final WebView webView;
    public DialogViewModel viewModel;

    public BrowserBottomBarBinding(Object bindingComponent, View root, int localFieldCount, ImageButton actionBack, ImageButton actionExternal, ImageButton actionForward, ImageButton actionRefresh, BottomBarLoader bottomBarLoader, LinearLayout bottomMenu, WebView webView) {
        super(bindingComponent, root, localFieldCount);
        this.webView = webView;
    }
}
