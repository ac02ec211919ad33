package app.config;

import app.util.LogKtKt;

import kotlin.jvm.functions.Function3;

public final class ErrorHandler implements Function3 {
    public static final ErrorHandler INSTANCE = new ErrorHandler();

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        // The third argument must be a Throwable, or this cast throws ClassCastException.
        Throwable th = (Throwable) obj3;
        LogKtKt.getLogTag(obj, null);
        return kotlin.Unit.INSTANCE;
    }
}
