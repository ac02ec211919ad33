package app.browser;

import android.view.View;
import android.webkit.WebView;

public final class WebViewCheck implements f.m.b.l {
    
    public static final WebViewCheck INSTANCE = new WebViewCheck();

    @Override
    public final Object g(Object obj) {
        View view = (View) obj; String str = WebViewFragment.TAG;
        return view instanceof WebView;
    }
}
