package ui.binding;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import app.browser.DialogViewModel;

import welbemex.kurogo.views.BottomBarLoader;

/**
 * Base for the URL action bar layout; the subclass rebinds webView when viewModel is set.
 */
public abstract class BrowserBottomBarBinding extends ViewDataBinding {
    public final WebView webView;
    public DialogViewModel viewModel;

    public BrowserBottomBarBinding(Object obj, View view, int i, ImageButton imageButton, ImageButton imageButton2, ImageButton imageButton3, ImageButton imageButton4, BottomBarLoader bottomBarLoader, LinearLayout linearLayout, WebView webView) {
        super(obj, view, i);
        this.webView = webView;
    }
}
