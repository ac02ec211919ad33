/*
 * Cancel button of the connection error dialog. It resets SiteManager's site, then calls
 * onRetryClicked with the stored dialog instead of the one passed in, so the dialog closes and
 * hello may run again after the reset.
 */
package app.browser;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.location.theme.SiteManager;

public class RetryDialogListener implements DialogInterface.OnClickListener {

    public final SplashFragment fragment;
    public final AlertDialog dialog;

    public RetryDialogListener(SplashFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        SiteManager.resetSite();
        fragment.onRetryClicked(this.dialog);
    }
}
