/*
 * Shows an error screen built from the launching intent's extras: a title, an optional message,
 * and optional HTML rendered in a WebView. Links tapped in that HTML go to ErrorWebViewClient,
 * which never loads them in the view, and a kgonative URL with host resetserver resets the site.
 * Starting a search or a menu action passes it to the parent activity and then closes this screen.
 */
package welbemex.kurogo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import edu.mbl.m.R;

import app.links.MutableLink;
import app.location.theme.SiteManager;
import app.ui.tasks.ResultActivity;

/**
 * Launched in cases of error.
 */
public class ErrorActivity extends ResultActivity {
  public static final int NO_FLAGS = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The launching intent must carry extras, because containsKey is called on them without a null
    // check.
    Bundle extras = getIntent().getExtras();
    TextView titleView = (TextView)findViewById(R.id.errorActivityTitleText);
    Intent extraIntent = getIntent();

    // Without "error_title" the title view keeps whatever text the layout gives it.
    if (extras.containsKey("error_title")) {
      titleView.setText(extras.getString("error_title"));
    }

    TextView descriptionView = (TextView)findViewById(R.id.errorActivityDescriptionText);
    if (extras.containsKey("error_message")) {
      descriptionView.setText(extras.getString("error_message"));
    } else {
      // With no message the description view is removed from layout instead of showing empty.
      descriptionView.setVisibility(View.GONE);
    }

    String errorHTML = extraIntent.getStringExtra("error_html");
    if (errorHTML != null) {
      WebView webView = (WebView)findViewById(R.id.errorActivityDescriptionWebView);
      webView.setWebViewClient(new ErrorWebViewClient());
      webView.setWebChromeClient(new TitleChromeClient());
      webView.setVisibility(View.VISIBLE);
      // A null base URL means the HTML has no origin, so relative links in it do not resolve
      // against a site.
      webView.loadDataWithBaseURL(null, errorHTML, "text/html", "utf-8", null);
    }
  }

  @Override
  public void runSearch(MutableLink link) {
    super.runSearch(link);
    finish();
  }

  @Override
  public void menuClick(View view) {
    super.menuClick(view);
    finish();
  }

  public class TitleChromeClient extends WebChromeClient {
    @Override
    public void onReceivedTitle(WebView view, String title) {
      // Null or empty page titles are ignored, so the action bar keeps its current title.
      if (title != null && title.length() > 0) {
        getSupportActionBar().setTitle(title);
      }
    }
  }

  public class ErrorWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Uri uri = Uri.parse(url);
      String scheme = uri.getScheme();
      // The scheme is checked for null first, because URLs such as "about:blank" can parse without
      // one.
      if (scheme != null && scheme.equals("kgonative") &&
              uri.getHost().equals("resetserver")) {
        SiteManager.resetSite();
      }

      // returning true keeps the webview from loading the url itself
      return true;
    }
  }
}
