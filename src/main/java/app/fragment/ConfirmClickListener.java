/*
 * Wraps a no-argument Kotlin function as a dialog click listener that runs it for any button,
 * ignoring the dialog and button index.
 */
package app.fragment;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final Function0 callback;

    public ConfirmClickListener(Function0 callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.callback.invoke();
    }
}
