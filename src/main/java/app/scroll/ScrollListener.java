package app.scroll;

import android.view.View;
import android.view.ViewTreeObserver;

import kotlin.jvm.internal.Intrinsics;

import app.browser.DialogViewModel;

public final class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    public final DialogViewModel viewModel;
    public final View view;

    @Override
    public final void onScrollChanged() {
        DialogViewModel viewModel = this.viewModel; View view = this.view;
        Intrinsics.checkNotNullParameter(viewModel, "$viewModel");
        Intrinsics.checkNotNullParameter(view, "$view");
        // Each scroll change overwrites the view model's scrollY with the view's current vertical
        // scroll offset in pixels.
        viewModel.setScrollY(view.getScrollY());
    }

    public ScrollListener(DialogViewModel viewModel, View view) {
        this.viewModel = viewModel; this.view = view;
    }
}
