/*
 * Holds one zero-valued constant, NONE, for notification limits.
 */
package app.notification;

public class Limits {
    public static final int NONE = 0;

}
