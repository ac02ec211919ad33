/*
 * Opens a login URL in a custom tab, or outside the app through ExternalAppLauncher when no custom
 * tab package is found. onResume launches the tab once; the launched flag makes the next resume,
 * after the user comes back, finish with RESULT_CANCELED. The custom tab service is bound in
 * onStart and unbound in onStop, and those two calls share the connector's fields.
 */
package welbemex.kurogo.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import edu.mbl.m.R;

import app.links.KgoUrlCreator;
import app.links.MutableUrl;
import app.location.theme.SiteManager;
import app.location.theme.SiteTheme;
import app.core.login.CustomTabPackageHelper;
import app.core.login.CustomTabServiceConnector;
import app.util.ExternalAppLauncher;

/**
 * Opens the login url in a custom tab, or outside the app when no
 * custom tab package is found.
 */

public class TabLoginActivity extends AppCompatActivity {
  public static final String TAG = TabLoginActivity.class.getSimpleName();

  /**
   * Set after the first launch, so returning from the tab finishes this screen instead of opening
   * the tab again.
   */
  public boolean launched = false;

  public CustomTabServiceConnector serviceConnector;

  @Override
  public void finish() {
    super.finish();
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    serviceConnector = new CustomTabServiceConnector();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Bundle extras = intent.getExtras();
    if (extras != null) {
      getIntent().putExtras(extras);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    serviceConnector.bind(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    CustomTabServiceConnector connector = serviceConnector;
    // The fields are nulled after unbinding, so an onStop without a new bind does not unbind the
    // same connection twice.
    if (connector.connection != null) {
      unbindService(connector.connection);
      connector.client = null;
      connector.connection = null;
    }
  }


  @Override
  public void onResume() {
    super.onResume();
    if (findViewById(R.id.loginLoader) != null) {
      findViewById(R.id.loginLoader).setVisibility(View.VISIBLE);
    }

    Bundle extras = getIntent().getExtras();
    // A missing login URL or a second resume returns RESULT_CANCELED with the current intent.
    if (extras == null || !extras.containsKey(LoginActivity.TAG) || launched) {
      setResult(Activity.RESULT_CANCELED, getIntent());
      finish();
      return;
    }

    String urlToOpen = extras.getString(LoginActivity.TAG);
    if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
      throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
    }
    MutableUrl link = urlToOpen == null ? null
        : new MutableUrl(urlToOpen, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
    if (link != null) {
      // Resolves a relative login URL against the app and base URLs set by KgoUrlCreator.init().
      urlToOpen = link.getAbsoluteUrl();
    }

    SiteTheme theme = SiteManager.getSiteTheme();
    Intent intent = new Intent(Intent.ACTION_VIEW);
    Bundle tabBundle = new Bundle();
    // The custom tabs protocol treats an intent carrying the session extra key as a custom tab
    // request, even when the binder is null.
    tabBundle.putBinder("android.support.customtabs.extra.SESSION", null);
    intent.putExtras(tabBundle);
    intent.putExtra(
      "android.support.customtabs.extra.TOOLBAR_COLOR",
        theme != null ? theme.navbarBackgroundColor : getResources().getColor(R.color.defaultNavbarBackgroundColor)
    );

    // 1 shows the page title
    intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", CustomTabsIntent.SHOW_PAGE_TITLE);
    intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);

    Uri uri = Uri.parse(urlToOpen);
    String packageName = CustomTabPackageHelper.findCustomTabPackage(this);
    // With no custom tab package the URL is opened through ExternalAppLauncher, and the prepared
    // tab intent is not used.
    if (packageName == null) {
      ExternalAppLauncher.openUri(this, urlToOpen);
    } else {
      intent.setPackage(packageName);
      intent.setData(uri);
      startActivity(intent, null);
    }
    // Set on both paths, so either kind of launch counts as done.
    launched = true;
  }

  // throws the given throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
