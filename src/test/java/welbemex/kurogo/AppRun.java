/*
 * Test application: onCreate starts a SiteServer, writes its URL into the preferences the app
 * reads, and only then runs the app's own onCreate, so every launch talks to that server.
 * getResources wraps the base resources so that, once the server exists, R.string.kurogo_url
 * returns the server URL as well. launch builds a ModuleActivity through its full lifecycle setup.
 * until polls a condition between main looper idles so tests can wait on work done by background
 * threads.
 */
package welbemex.kurogo;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import stubs.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Robolectric starts it (use with @Config(application = AppRun.class)), pointed at the stand-in site
 * server through the app's own settings before its onCreate runs: the server it talked to last (global LastAppUrl)
 * and that server's root (LastRootServer).
 */
public class AppRun extends KurogoApplication {
    /**
     * Static so tests can reach the server and its recorded requests; it is set in onCreate and
     * stopped in onTerminate.
     */
    public static SiteServer server;

    @Override
    public void onCreate() {
        try {
            server = SiteServer.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // commit writes synchronously, so both values are stored before super.onCreate runs.
        getSharedPreferences("edu.mbl.m.GlobalPrefs", 0).edit().putString("LastAppUrl", server.url()).commit();
        String host = "127.0.0.1-" + server.url().substring(server.url().lastIndexOf(':') + 1);
        getSharedPreferences("edu.mbl.m.AppPrefs." + host, 0).edit().putString("LastRootServer", server.url()).commit();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        server.stop();
        super.onTerminate();
    }

    private android.content.res.Resources resources;

    /** The server the app is built for (R.string.kurogo_url, where a site reset goes back to) is the stand-in too. */
    @Override
    public android.content.res.Resources getResources() {
        android.content.res.Resources base = super.getResources();
        // Until onCreate has started the server, the base resources are returned unchanged.
        if (server == null) return base;
        // The wrapper is built once and cached, and it overrides only getString(int).
        if (resources == null) {
            resources = new android.content.res.Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return id == edu.mbl.m.R.string.kurogo_url ? server.url() : super.getString(id);
                }
            };
        }
        return resources;
    }

    public static ActivityController<ModuleActivity> launch() {
        return Robolectric.buildActivity(ModuleActivity.class).setup();
    }

    /** Runs the main looper (and lets the background HTTP threads work) until the condition holds, at most 30 s. */
    public static boolean until(BooleanSupplier condition) {
        // Checks the condition after each idle and sleeps 25 ms between rounds; it returns false
        // on timeout or interruption, so callers assert the result.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
