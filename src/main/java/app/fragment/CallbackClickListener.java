/*
 * Adapts a no-argument Kotlin function to a dialog button listener, so every click invokes it and
 * the dialog and button index are ignored.
 */
package app.fragment;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

public final class CallbackClickListener implements DialogInterface.OnClickListener {
    public final Function0 callback;

    public CallbackClickListener(Function0 callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.callback.invoke();
    }
}
