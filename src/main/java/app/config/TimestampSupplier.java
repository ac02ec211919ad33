/*
 * Shared Function0 giving current epoch time in whole seconds, truncated: 1,999 ms yields 1.
 */
package app.config;

public final class TimestampSupplier implements kotlin.jvm.functions.Function0 {
    public static final TimestampSupplier INSTANCE = new TimestampSupplier();

    @Override
    public final Object invoke() {
        // Current time in seconds
        return System.currentTimeMillis() / 1000L;
    }
}
