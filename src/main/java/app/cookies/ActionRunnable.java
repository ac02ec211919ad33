/*
 * Adapts a Kotlin Function0 to Runnable: run() invokes it and drops its result, and throws if
 * action is null.
 */
package app.cookies;

public final class ActionRunnable implements Runnable {
    public final kotlin.jvm.functions.Function0<?> action;

    public ActionRunnable(kotlin.jvm.functions.Function0<?> action) {
        this.action = action;
    }

    @Override
    public final void run() {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(action, "$run");
        action.invoke();
    }
}
