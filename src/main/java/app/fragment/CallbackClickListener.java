package app.fragment;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

/**
 * Runs the callback for any dialog button; the button index is ignored.
 */
public final class CallbackClickListener implements DialogInterface.OnClickListener {
    public final Function0 callback;

    public CallbackClickListener(Function0 function0) {
        this.callback = function0;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.callback.invoke();
    }
}
