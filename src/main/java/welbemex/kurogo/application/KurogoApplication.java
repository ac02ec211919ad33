/*
 * Holds the process-wide objects that the rest of the app reaches through the static instance, and
 * creates them in onCreate in a fixed order. The static fields are set before anything else, so
 * code started during onCreate can already find the application. The activity monitor is made
 * before the app-lock pieces because they take it as a parameter. resumedPage is kept in step with
 * the monitor through a property listener. The static helpers go through instance or appContext,
 * so they need onCreate to have run.
 */
package welbemex.kurogo.application;

import android.app.Application;
import android.content.Context;
import android.webkit.WebSettings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.Observable;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.squareup.picasso.Picasso;

import java.net.MalformedURLException;

import app.auth.HttpClientFactory;
import app.config.AppPrefs;
import app.config.ErrorHandler;
import app.config.RegisterTask;
import app.config.StaticValueSupplier;
import app.config.TimestampSupplier;
import app.events.EventHolder;
import app.links.KgoUrlCreator;
import app.location.theme.SiteManager;
import app.lock.AppLockRepository;
import app.lock.AppLockRepository2;
import app.lock.AppLockUi;
import app.lock.AutoLockScheduler;
import app.login.LoginResultDataPersistorImpl;
import app.network.NetworkMonitor;
import app.registration.RegistrationState;
import app.ui.tasks.ActivityLifecycleMonitor;
import app.ui.tasks.ActivityResult;
import app.config.AppFieldSupplier;
import app.util.LogKtKt;

import edu.mbl.m.R;

import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import util.events.EventBroadcaster;
import util.events.StateHolder;

import welbemex.kurogo.views.BottomBarLoader;

/**
 * The application: the app-wide state the activities, fragments and requests share, and the
 * wiring done once at start-up (see onCreate).
 */
public class KurogoApplication extends Application {

    public static final String logTag = KurogoApplication.class.getSimpleName();

    /** The application object, set first thing in onCreate. */
    public static KurogoApplication instance;
    /** The same object as {@link #instance}, read where it serves as a Context. */
    public static KurogoApplication appContext;

    /** Set once a hello request got an answer; cleared when the site is switched. */
    public static boolean readyFlag = false;

    /** The last resumed activity; cleared when that activity is destroyed. */
    public AppCompatActivity resumedPage;
    /** The "no network at launch" dialog (NetworkAlertActivity), kept so it is shown only once. */
    public AlertDialog networkAlertDialog;
    /** The offline / updating bar of the page on screen. */
    public BottomBarLoader bottomBarLoader;

    /**
     * Created in onCreate; the static isInForeground reads it through instance.
     */
    public ActivityLifecycleMonitor activityLifecycleMonitor;
    public NetworkMonitor networkMonitor;
    /** Actions of push messages, recorded by the messaging service. */
    public EventHolder eventStore;
    /** Fired each time a hello has been handled. */
    public final EventBroadcaster<Unit> helloEvents = new EventBroadcaster<>();
    /** Activity results, handed on by NetworkAlertActivity (read by the biometric lock). */
    public final EventBroadcaster<ActivityResult> activityResults = new EventBroadcaster<>();
    /** Device registration (push) state. */
    public RegistrationState registrationState;
    /** The app-lock repository; read through AppFieldSupplier by the login-result persistor. */
    public AppLockRepository appLockRepository;
    public FirebaseApp firebaseApp;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = this;

        // getLastAppUrl is passed as a method reference, so the URL is read whenever KgoUrlCreator
        // asks for it, not here. KgoUrlCreator must be ready before anything creates links, such
        // as menu parsing.
        KgoUrlCreator.init(AppPrefs::getLastAppUrl, StaticValueSupplier.INSTANCE);
        LogKtKt.setLogSink(ErrorHandler.INSTANCE);

        try {
            // Image loads made through Picasso's singleton use the HTTP client built by
            // HttpClientFactory.
            Picasso.setSingletonInstance(new HttpClientFactory().createClient());
        } catch (IllegalStateException e) {
            // Picasso keeps its singleton for the life of the process; an application object
            // created again in the same process (as under a test host) keeps the first one.
        }

        // Activity tracking: resumedPage follows the monitor's current activity (property 3).
        activityLifecycleMonitor = new ActivityLifecycleMonitor();
        // Registered before any activity starts, so the monitor's started count begins at zero and
        // matches the real state.
        registerActivityLifecycleCallbacks(activityLifecycleMonitor);
        activityLifecycleMonitor.addListener(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                // Notifications for property 1, the foreground state, fall through without effect.
                if (propertyId == 3) {
                    // When the monitor clears its activity on destroy, resumedPage becomes null
                    // too.
                    resumedPage = activityLifecycleMonitor.getCurrentActivity();
                }
            }
        });

        networkMonitor = new NetworkMonitor(this);
        eventStore = new EventHolder(new StateHolder<>());
        // RegistrationState gets the global preferences object itself, read now, unlike the
        // suppliers passed to KgoUrlCreator and the lock repository.
        registrationState = new RegistrationState(AppPrefs.getGlobalPrefs(), TimestampSupplier.INSTANCE,
                new RegisterTask(this));

        // App lock: one repository, shared by the lock screen, the auto-lock timer and the
        // login-result persistor. The monitor's listeners keep the lock screen and timer alive.
        CoroutineScope scope = CoroutineScopeKt.MainScope();
        // The preferences are passed as a supplier, so the repository fetches them when it needs
        // them rather than once here.
        AppLockRepository2 appLockRepository = new AppLockRepository2(AppPrefs::getGlobalPrefs);
        this.appLockRepository = appLockRepository;
        new AppLockUi(this, scope, appLockRepository, activityLifecycleMonitor);
        new AutoLockScheduler(activityLifecycleMonitor, appLockRepository);
        // The same MainScope is shared with AppLockUi, so both run their coroutines on the main
        // dispatcher.
        LoginResultDataPersistorImpl.init(scope, AppPrefs::getGlobalPrefs, new AppFieldSupplier(this));

        // The first site: the last root server used, else the configured server URL.
        try {
            // The SiteManager is created for what its constructor does and is not kept. A
            // malformed stored URL is only logged, and start-up goes on.
            new SiteManager(AppPrefs.getRootServer());
        } catch (MalformedURLException e) {
            android.util.Log.w(logTag, "bad server url: " + e);
        }

        // The options come from string resources. The sender id comes from getGcmSenderId, which
        // reads appContext, set at the top of onCreate.
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(getString(R.string.google_app_id))
                .setApiKey(getString(R.string.google_api_key))
                .setProjectId(getString(R.string.project_id))
                .setGcmSenderId(getGcmSenderId())
                .build();
        // The default FirebaseApp lives for the whole process, like Picasso's singleton.
        firebaseApp = FirebaseApp.getApps(this).isEmpty()
                ? FirebaseApp.initializeApp(this, options) : FirebaseApp.getInstance();
    }

    public static KurogoApplication getApplication() {
        return instance;
    }

    /**
     * The server URL the app is built for. Also the id of the notification channel.
     */
    public static String getKurogoUrl() {
        // appContext must already be set, so this works only after onCreate has begun.
        return appContext.getString(R.string.kurogo_url);
    }

    /**
     * The push sender id (project number); messages from any other sender are not shown.
     */
    public static String getGcmSenderId() {
        return appContext.getString(R.string.gcm_defaultSenderId);
    }

    /**
     * True while at least one of the app's activities is started.
     */
    public static boolean isInForeground() {
        // The null check lets this be called before onCreate; it then returns false.
        return instance != null && instance.activityLifecycleMonitor.isInForeground();
    }

    /**
     * The network monitor's answer; the connectivity service is the same for every context.
     */
    public static boolean isNetworkConnected(Context context) {
        // Goes through instance, so onCreate must have run.
        return instance.isConnected();
    }

    public boolean isConnected() {
        return networkMonitor.isConnected();
    }

    /**
     * The WebView's default user agent, the base of the app's own.
     */
    public String getUserAgent() {
        // Asks WebSettings on every call; the value is not cached.
        return WebSettings.getDefaultUserAgent(this);
    }
}
