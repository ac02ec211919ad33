/*
 * Enables or disables the enclosing SwipeRefreshLayout after each scroll, each over-scroll and
 * each change of layout, by checking whether the page is at its top.
 */
package welbemex.kurogo.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.web.JsValueSink;

/**
 * The web view of a module page. It carries the page's JavaScript result sink and keeps the
 * enclosing pull-to-refresh layout enabled only while the page is scrolled to its top, so that
 * scrolling up inside the page does not start a refresh.
 */
public class KgouiWebView extends WebView {
    /**
     * Registered once per web view as the "customQuery" JavaScript interface; null until the
     * owning fragment creates it.
     */
    public JsValueSink javascriptResultSink;

    /**
     * The pull-to-refresh layout holding this view, or null when the view is detached from it.
     */
    private SwipeRefreshLayout parentSwipeRefreshLayout;

    public KgouiWebView(Context context) {
        super(context);
    }

    public KgouiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the pull-to-refresh layout to keep in step with the scroll position; null releases it.
     */
    public void setParentSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        parentSwipeRefreshLayout = swipeRefreshLayout;
        // Applied at once, so a newly set layout matches the current scroll position without
        // waiting for the next scroll.
        updateParentSwipeRefreshLayout();
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        // Called after super, so getScrollY already returns the new position.
        updateParentSwipeRefreshLayout();
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // The layout is also updated when the page reports an over-scroll, not only on a change of
        // scroll position.
        updateParentSwipeRefreshLayout();
    }

    /**
     * Pull-to-refresh is allowed only when the page cannot scroll further up.
     */
    private void updateParentSwipeRefreshLayout() {
        SwipeRefreshLayout parent = parentSwipeRefreshLayout;
        if (parent != null) {
            // Both conditions must hold. A scrollY of 120 disables refresh, and a scrollY of 0
            // enables it only if the view also reports that it cannot scroll further up.
            parent.setEnabled(getScrollY() <= 0 && !canScrollVertically(-1));
        }
    }
}
