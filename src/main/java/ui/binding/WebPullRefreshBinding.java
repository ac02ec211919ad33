/*
 * Abstract data-binding base for a pull-to-refresh layout around a plain WebView, which it stores.
 * The loader and swipe container are accepted but not kept, and subclasses set viewModel.
 */
package ui.binding;

import android.view.View;
import android.webkit.WebView;

import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.browser.DialogViewModel;

import welbemex.kurogo.views.BottomBarLoader;

public abstract class WebPullRefreshBinding extends ViewDataBinding {
    public final WebView webView;
    public DialogViewModel viewModel;

    public WebPullRefreshBinding(Object bindingComponent, View root, int localFieldCount, WebView webView, BottomBarLoader bottomBarLoader, SwipeRefreshLayout swipeRefreshLayout) {
        super(bindingComponent, root, localFieldCount);
        this.webView = webView;
    }
}
