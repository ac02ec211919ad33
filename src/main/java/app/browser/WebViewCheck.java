/*
 * Stateless Kotlin predicate singleton that returns true only for WebView instances and
 * subclasses, and false for null.
 */
package app.browser;

import android.view.View;
import android.webkit.WebView;

import kotlin.jvm.functions.Function1;

public final class WebViewCheck implements Function1<View, Boolean> {
    
    public static final WebViewCheck INSTANCE = new WebViewCheck();

    @Override
    public final Boolean invoke(View view) {
        return view instanceof WebView;
    }
}
