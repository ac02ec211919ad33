/*
 * Shared Function3 error callback: it casts the third argument to Throwable, looks up a log tag
 * for the source and returns Unit.
 */
package app.config;

import app.util.LogKtKt;

import kotlin.jvm.functions.Function3;

public final class ErrorHandler implements Function3 {
    public static final ErrorHandler INSTANCE = new ErrorHandler();

    @Override
    public final Object invoke(Object source, Object message, Object throwable) {
        Throwable th = (Throwable) throwable;
        LogKtKt.getLogTag(source, null);
        return kotlin.Unit.INSTANCE;
    }
}
