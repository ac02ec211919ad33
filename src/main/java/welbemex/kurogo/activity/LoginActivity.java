/*
 * Runs a login in the background and hands the result back to the module screens. onResume reads
 * the intent: a TAG extra carries a pending login URL that needs a stored opt-in for its
 * authority, and otherwise LoginCallback.handleLoginAction decides whether to continue. LoginTask
 * then adds a decrypted token and the from and referer URLs to the extras and starts the request.
 * The result comes back through onLoginResult, which restarts or relaunches on the UI thread. The
 * static pendingUrl is shared by onResume, LoginTask and onLoginResult.
 */
package welbemex.kurogo.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import edu.mbl.m.R;

import app.auth.LoginCallback;
import app.config.AppPrefs;
import app.fragment.ModuleNavigator;
import app.links.KgoUrlCreator;
import app.links.MutableUrl;
import app.location.theme.SiteManager;
import app.ui.tasks.NetworkAlertActivity;
import app.browser.OptInDialog;
import app.util.LoginUtils;

import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;

/**
 * Runs a login in the background and relaunches the module with the result.
 */

public class LoginActivity extends NetworkAlertActivity implements LoginCallback.LoginListener {
  public static final String TAG = LoginActivity.class.getSimpleName();
  public String authority;

  /**
   * Static, so LoginTask reads the URL stored by onResume; onLoginResult sets it back to null.
   */
  public static String pendingUrl = null;
  public SharedPreferences prefs;

  @Override
  public void finish() {
    super.finish();
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Bundle extras = intent.getExtras();
    if (extras != null) {
      // Merges the new extras into the current intent, because onResume reads getIntent() rather
      // than the intent passed in here.
      getIntent().putExtras(extras);
    }
  }

  @Override
  public void onResume() {
    // Prefs are set before the opt-in check and before LoginTask reads them through
    // activity.prefs.
    prefs = AppPrefs.getGlobalPrefs();
    super.onResume();
    String loginVarName = TAG;

    if (findViewById(R.id.loginLoader) != null) {
      findViewById(R.id.loginLoader).setVisibility(View.VISIBLE);
    }

    Bundle extras = getIntent().getExtras();
    if (extras != null && extras.containsKey(loginVarName)) {
      pendingUrl = extras.getString(loginVarName);

      // An empty TAG extra cancels: onLoginResult with a null URL shows an error toast and
      // restarts at the home URL.
      if (TextUtils.isEmpty(pendingUrl)) { // cancel - no url
        onLoginResult(null, false);
        return;
      } else {
        // KgoUrlCreator must be initialized first; sneakyThrow throws the checked Exception
        // without a throws clause on onResume.
        if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
          throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
        }
        MutableUrl link = pendingUrl == null ? null
            : new MutableUrl(pendingUrl, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
        if (link != null) {
          authority = link.getParam("_kgologin_authority");

          // Without a stored opt-in for this authority the login is cancelled the same way as an
          // empty URL.
          if (!prefs.contains(OptInDialog.prefKeyFor(authority))) {
            // cancel - no opt-in stored for this authority
            onLoginResult(null, false);
            return;
          }
        }
      }
    } else {
      // When handleLoginAction returns false no login task is started; extras may be null on this
      // path.
      if (!LoginCallback.handleLoginAction(ModuleNavigator.isDeviceSecure(this), this, extras, prefs)) {
        return;
      }
    }

    // Kick off the login
    (new LoginTask(extras)).execute(LoginActivity.this);
  }

  public static class LoginTask extends AsyncTask<LoginActivity, Object, Object> {
    public final Bundle extras;

    public LoginTask(Bundle extras) {
      this.extras = extras;
    }

    @Override
    public Object doInBackground(LoginActivity... params) {
      LoginActivity activity = params[0];
      // Clears the relaunch flag before a new login request starts.
      ModuleNavigator.relaunching = false;

      if (extras.containsKey(TAG)) {
        // On API 23 and later the token is decrypted by EncryptServiceV23; earlier versions use
        // EncryptService, which also takes the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          extras.putString("_kgologin_return_api", EncryptServiceV23.decryptToken(activity.authority));
        } else {
          extras.putString("_kgologin_return_api", EncryptService.decryptToken(activity, activity.authority));
        }

        // Reads the static URL stored by onResume; it is null if onLoginResult has already run.
        String url = LoginActivity.pendingUrl;
        if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
          throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
        }
        MutableUrl link = url == null ? null
            : new MutableUrl(url, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
        // Each param is copied only when the link has it (hasParam).
        if (link != null && link.hasParam("_kgologin_from_url")) {
          extras.putString(
            "_kgologin_from_url",
            LoginUtils.getDecodedParam(link, "_kgologin_from_url")
          );
        }
        // Each URL is stored decoded, so LoginCallback receives the plain value and not the
        // encoded query parameter.
        if (link != null && link.hasParam("_kgologin_referer_url")) {
          extras.putString(
            "_kgologin_referer_url",
            LoginUtils.getDecodedParam(link, "_kgologin_referer_url")
          );
        }
      }

      (new LoginCallback(activity, extras, activity.prefs)).startLoginRequest();
      return null;
    }
  }

  @Override
  public void onLoginResult(final String url, final boolean relaunch) {
    // onLoginResult can be called off the UI thread, so the toast and activity changes are posted
    // to it.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (TextUtils.isEmpty(url)) {
          Toast.makeText(LoginActivity.this, R.string.generic_error_description, Toast.LENGTH_SHORT).show();
          ModuleNavigator.restart(LoginActivity.this, SiteManager.homeUrl);
        } else if (relaunch) {
          LoginActivity activity = LoginActivity.this;
          Intent intent = ModuleActivity.createIntent(activity, url);
          // Both flags clear the existing task, so the relaunched ModuleActivity becomes the new
          // root and back does not return to this login screen.
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          activity.startActivity(intent);
          ModuleNavigator.relaunching = false;
          activity.finish();
        } else {
          ModuleNavigator.restart(LoginActivity.this, url);
        }
      }
    });
    // Cleared at once, before the posted runnable runs, so a later login does not reuse this URL.
    pendingUrl = null;
  }

  // throws the given throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Type erasure makes the cast unchecked and T is inferred as RuntimeException at each call
    // site, so any checked exception passes through; the return type lets callers write throw.
    throw (T) thrown;
  }
}
