/*
 * Login return URL whose scheme is the package name, built once at class load.
 */
package app.config;

public class LoginReturn {
    public static final String LOGIN_RETURN_URL = (AppPrefs.getPackageName() + "://kgologin_return");
}
