/*
 * Abstract data-binding base for a pull-to-refresh layout around a KgouiWebView. Only the web view
 * is stored: the loader and swipe container are accepted but not kept, and subclasses set
 * viewModel.
 */
package ui.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.browser.DialogViewModel;

import welbemex.kurogo.views.BottomBarLoader;
import welbemex.kurogo.webview.KgouiWebView;

public abstract class KgouiWebBinding extends ViewDataBinding {
    public final KgouiWebView webView;
    public DialogViewModel viewModel;

    public KgouiWebBinding(Object bindingComponent, View root, int localFieldCount, KgouiWebView kgouiWebView, BottomBarLoader bottomBarLoader, SwipeRefreshLayout swipeRefreshLayout) {
        super(bindingComponent, root, localFieldCount);
        this.webView = kgouiWebView;
    }
}
