/*
 * Retry button of the connection error dialog. It hands off to SplashFragment.onRetryClicked,
 * which dismisses the dialog and may start one new HelloTask.
 */
package app.browser;

import android.content.DialogInterface;

public class RetryClickListener implements DialogInterface.OnClickListener {
    public final SplashFragment fragment;

    public RetryClickListener(SplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.onRetryClicked(dialog);
    }
}
