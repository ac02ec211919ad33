package app.config;

import welbemex.kurogo.application.KurogoApplication;

public final class TimestampSupplier implements kotlin.jvm.functions.Function0 {
    public static final TimestampSupplier INSTANCE = new TimestampSupplier();

    /**
     * Returns a boxed Long of epoch seconds; integer division truncates, so 1999 ms gives 1.
     */
    @Override
    public final Object invoke() {
        String str = KurogoApplication.logTag;
        // Current time in seconds
        return System.currentTimeMillis() / 1000L;
    }
}
