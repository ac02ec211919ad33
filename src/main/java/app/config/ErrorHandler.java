package app.config;

import app.util.LogKt;

import f.m.b.q;

import welbemex.kurogo.application.KurogoApplication;

public final class ErrorHandler implements q {
    public static final ErrorHandler INSTANCE = new ErrorHandler();

    @Override
    public final Object a(Object obj, Object obj2, Object obj3) {
        // The third argument must be a Throwable, or this cast throws ClassCastException.
        Throwable th = (Throwable) obj3;
        String str = KurogoApplication.logTag;
        LogKt.getLogTag(obj, null);
        return f.h_2.a;
    }
}
