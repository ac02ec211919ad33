/*
 * Answers OkHttp authentication challenges by choosing Basic or Digest from the first challenge
 * and signing a retry with credentials stored per host, or per host and realm. When nothing usable
 * is stored, or the chosen handler builds no request, authenticate returns null and opens a login
 * dialog that carries the challenge response and route in an AuthRequest. loginFromDialog takes
 * credentials entered for such an AuthRequest, stores them, builds the signed request itself and
 * sends it asynchronously. Both paths load credentials into defaultCredentials under the
 * AuthHandler class lock before calling a handler. A rejected dialog login removes the stored
 * entries, so the next challenge prompts again.
 */
package app.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import edu.mbl.m.R;

import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CacheControl;
import okhttp3.Challenge;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import app.browser.BasicAuthDialog;
import app.fragment.HttpAuthTask;
import app.fragment.PageLoader;
import app.ui.tasks.NetworkAlertActivity;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class AuthHandler implements Authenticator {

  public static final String TAG = "d";

  /**
   * Single mutable Credentials object given to both handlers at construction; each login or retry
   * overwrites its user name and password before a handler is called, so it holds whichever
   * credentials were used last.
   */
  public static final Credentials defaultCredentials = new Credentials("user", "password");
  /**
   * Maps the lowercase scheme names "basic" and "digest" to the handlers built in the constructor;
   * each new AuthHandler replaces both entries.
   */
  public static final Map<String, CachingAuthenticator> credentialsCache = new ConcurrentHashMap<>();

  /**
   * Credentials keyed by bare host name; findCredentials consults this map first.
   */
  public static final HashMap<String, Credentials> credentialsByHost = new HashMap<>();
  /**
   * Credentials keyed by realmKey(host, realm); used when the host entry is absent or incomplete.
   */
  public static final HashMap<String, Credentials> credentialsByRealm = new HashMap<>();

  /**
   * Host of the most recent challenge seen by authenticate; set to an empty string when a dialog
   * login succeeds while the app is in the background.
   */
  public static String lastHost;

  /**
   * Carries the route and challenge response from authenticate to the login dialog;
   * loginFromDialog may swap response for a copy whose request has its Authorization header
   * blanked.
   */
  public class AuthRequest {
    public Route route;
    public Response response;
  }

  public static BasicAuthenticator basicHandler = null;
  public static DigestAuthenticator digestHandler;

  /**
   * Rebuilds the static handlers around defaultCredentials on every construction, so the last
   * AuthHandler created decides which handler instances all static callers use.
   */
  public AuthHandler() {

    basicHandler = new BasicAuthenticator(AuthHandler.defaultCredentials);

    credentialsCache.put("basic", basicHandler);
    digestHandler = new DigestAuthenticator(AuthHandler.defaultCredentials);
    credentialsCache.put("digest", digestHandler);

  }

  /**
   * Returns null when no challenge can be parsed; OkHttp reads WWW-Authenticate for 401 responses
   * and Proxy-Authenticate for 407, and gives an empty list for other codes.
   */
  public static Challenge getFirstChallenge(Response response) {
    Challenge challenge = null;
    List<Challenge> challenges = response.challenges();
    if (!challenges.isEmpty()) {
      challenge = challenges.get(0);
    }
    return challenge;
  }

  /**
   * An entry counts only when both user name and password are non-empty. Example: host
   * "example.org" is stored with an empty password and the realm is "Staff", so the host entry is
   * skipped and "example.org/Staff" is looked up; if that is also missing or incomplete, null is
   * returned.
   */
  public static Credentials findCredentials(String host, String realm) {
    Credentials credentials = credentialsByHost.get(host);

    if (credentials == null || TextUtils.isEmpty(credentials.getUserName()) || TextUtils.isEmpty(credentials.getPassword())) {
      credentials = credentialsByRealm.get(realmKey(host, realm));
    }

    return credentials != null && !TextUtils.isEmpty(credentials.getUserName()) && !TextUtils.isEmpty(credentials.getPassword()) ? credentials : null;
  }

  /**
   * A null host becomes "", giving "/Staff"; a null realm is concatenated as the text "null".
   */
  private static String realmKey(String host, String realm) {
    return (host == null ? "" : host) + "/" + realm;
  }


  /**
   * Synchronized on the class, which is the same lock authenticate takes while loading
   * defaultCredentials, so the two never mix one user's name with another's password. The pending
   * challenge response is closed on the early exit, on the no-request path and in both callback
   * methods.
   */
  public static synchronized void loginFromDialog(final ModuleActivity activity, final String username, final String password,
      AuthRequest authRequest) {

      String realm;
    final String realm2;
    // A finished or missing activity cannot show the loaded page, so the challenge response is
    // released and nothing is sent.
    if (activity == null || activity.isFinishing()) {
        if(authRequest.response != null){
            authRequest.response.close();
        }
      return;
    }

    Credentials credentials = new Credentials(username, password);
    defaultCredentials.setUserName(credentials.getUserName());
    defaultCredentials.setPassword(credentials.getPassword());

    Challenge challenge = getFirstChallenge(authRequest.response);
    realm = challenge != null && challenge.realm() != null ? challenge.realm() : "";
    String host = authRequest.response.request().url().host();
    realm2 = challenge.realm();
    // Storing under the host and under the realm key lets authenticate answer the next challenge
    // for this host without another dialog.
    if (!TextUtils.isEmpty(host)) {
      credentialsByHost.put(host, credentials);
    }

    if (!TextUtils.isEmpty(realm2)) {
      credentialsByRealm.put(realmKey(host, realm2), credentials);
    }

    /*
     * A response whose request already carried an Authorization header is
     * rebuilt around a copy of that request with the header blanked before
     * the authenticator builds the new request.
     */

    Request retryRequest = null;
    // Without a scheme no handler can be chosen, so retryRequest stays null and the else branch
    // below reports the failure.
    if (challenge.scheme() == null) {
      Log.e(TAG, "no scheme, need to know type");
    } else {
      if (authRequest.response.request().header("Authorization") != null) {
        Request original = authRequest.response.request();
        Request strippedRequest = original.newBuilder().header("Authorization", "").build();

        authRequest.response = authRequest.response.newBuilder().request(strippedRequest).build();
      }

      try {
        // The scheme is compared case-insensitively ("Basic" becomes "basic"); any other scheme,
        // including an unknown one, goes to the digest handler.
        if ("basic".equals(challenge.scheme().toLowerCase(Locale.ENGLISH))) {
          retryRequest = basicHandler.authenticate(authRequest.route, authRequest.response);
        } else {
          retryRequest = digestHandler.authenticate(authRequest.route, authRequest.response);
        }
      } catch (IOException ex) {
        Log.e(TAG, ex.getMessage());
        ex.printStackTrace();
        retryRequest = null;
      }
    }

    // The final copies let the anonymous callback read the realm, host and request after this
    // method has returned.
    if (retryRequest != null) {
      realm = !TextUtils.isEmpty(realm2) ? realm2 : "";
      final String targetRealm = realm;
      final String targetHost = host;
      final AuthRequest finalRequest = authRequest;
      Callback callback = new Callback() {
        @Override
        public void onResponse(Call call, Response response) {

          // An empty or timed-out reply, as judged by KurogoInterceptor, ends the flow quietly
          // after releasing the original challenge response.
          if (KurogoInterceptor.isEmptyOrTimeout(response)) {
            if (finalRequest.response != null) {
              finalRequest.response.close();
            }
            return;
          }
          if (response.isSuccessful()) {

            // With the app in the background there is no page to render, so the result is dropped
            // and lastHost is cleared.
            if (!KurogoApplication.isInForeground()) {
              Log.e(TAG, "http authentication - no activity to load response");
              if (finalRequest.response != null) {
                finalRequest.response.close();
              }
              lastHost = "";
              return;
            }

            String host = response.request().url().host();
            // Page data is built from the response before it is closed, and the UI work is posted
            // to the activity's main thread.
            PageLoader.useCommitNow = true;
            String[] result = PageLoader.buildPageData(response);
            activity.runOnUiThread(new HttpAuthTask(result, activity, host, targetRealm));
            response.close();

          } else {

            Log.e(TAG, "http auth dialog response failed " + response.code() + ": "
                + response.message());
            NetworkAlertActivity.showToastErrorFromCallback(R.string.auth_failed);

            // Removing both entries makes findCredentials return null for this host and realm, so
            // the next challenge opens the dialog instead of resending the rejected password.
            String host = response.request().url().host();
            if(!TextUtils.isEmpty(host)) {
              credentialsByHost.remove(host);
            }
            if(!TextUtils.isEmpty(targetRealm)) {
              credentialsByRealm.remove(realmKey(targetHost, targetRealm));
            }

          }
          if (finalRequest.response != null) {
            finalRequest.response.close();
          }
        }

        @Override
        public void onFailure(Call call, IOException exception) {
          Log.e(BasicAuthDialog.TAG, "http authentication failure " + exception.getMessage());
          NetworkAlertActivity.showToastErrorFromCallback(R.string.auth_failed);
          if (finalRequest.response != null) {
            finalRequest.response.close();
          }
        }
      };

      // Sent asynchronously, so this method returns, releasing the class lock, before the outcome
      // is known.
      CacheChecker.getHttpClient().newCall(retryRequest).enqueue(callback);

    } else {

      // The stripped copy keeps an Authorization header with an empty value, so a non-null header
      // here means the original request had already sent credentials.
      if (authRequest.response.request().header("Authorization") == null) {
        NetworkAlertActivity.showToastErrorFromCallback(R.string.generic_error_description);
        Log.e(TAG, "loginFromDialog failed");
      } else {
        Log.w(TAG, "loginFromDialog will retry with a call to the original request");
      }

      if (authRequest.response != null) {
        authRequest.response.close();
      }
    }
  }

  /**
   * Called by OkHttp for a challenge; returning a request retries with it, and returning null ends
   * the call with the challenge response.
   */
  @Override
  public Request authenticate(Route route, Response response) throws IOException {

    // do a quick check to see if we have retried too often
    int attempts = 1;

    // Counts this response plus each earlier one in the chain, redirects included. Example: a
    // first 401 gives 1; a retry that fails again gives 2; a third failure gives 3, which stops
    // retrying.
    Response priorResponse = response;
    while ((priorResponse = priorResponse.priorResponse()) != null) {
      attempts++;
    }

    if (attempts >= 3) {
      Log.w(TAG, "max retries");
      NetworkAlertActivity.showToastErrorFromCallback(R.string.generic_error_description);
      return null;
    }

    Challenge challenge = AuthHandler.getFirstChallenge(response);

    if (challenge == null) {
      NetworkAlertActivity.showToastErrorFromCallback(R.string.generic_error_description);
      return null;
    }
    HttpUrl resolvedUrl = response.request().url();

    if (resolvedUrl.scheme() == null) {
      throw new IOException();
    }

    // Recorded before the lookup, so lastHost names the host even when no credentials are found.
    lastHost = resolvedUrl.host();
    Credentials credentials = AuthHandler.findCredentials(lastHost, challenge.realm());

    // With nothing stored, this call ends unauthenticated and the challenge goes to the dialog; a
    // login entered there has to be sent separately, as loginFromDialog does.
    if (credentials == null) {

      Log.e(TAG, "no credentials");
      this.showLoginDialog(response, route);
      return null;
    }

    // Copies the found credentials into the shared object the handlers read. The class lock, which
    // loginFromDialog holds as well, keeps other threads from changing it until the header is built.
    Request retryRequest = null;
    synchronized (AuthHandler.class) {
      defaultCredentials.setUserName(credentials.getUserName());
      defaultCredentials.setPassword(credentials.getPassword());

      if ("basic".equals(challenge.scheme().toLowerCase(Locale.ENGLISH))) {
        retryRequest = basicHandler.authenticate(route, response);
      } else {
        retryRequest = digestHandler.authenticate(route, response);
      }
    }

    if (retryRequest != null) {
      Request.Builder builder = retryRequest.newBuilder();
      // FORCE_NETWORK keeps a cached copy from answering the authenticated retry.
      builder.cacheControl(CacheControl.FORCE_NETWORK);
      return builder.build();
    }

    Log.e(TAG, "bad credentials? " + credentials.getUserName());
    // A handler that builds no request is treated like rejected credentials, and the user is asked
    // again.
    this.showLoginDialog(response, route);
    return null;
  }

  /**
   * Puts the host and, when non-empty, the realm into the dialog arguments, and gives the dialog
   * the AuthRequest so the route and response stay available after authenticate returns. The
   * dialog is shown on the fragment manager of KurogoApplication.instance.resumedPage.
   */
  public void showLoginDialog(Response response, Route route) {

    final AuthRequest authRequest = new AuthRequest();
    authRequest.response = response;
    authRequest.route = route;

    Challenge challenge = getFirstChallenge(response);

    String host = response.request().url().host();
    String realm = challenge.realm();
    Bundle bundle = new Bundle();
    bundle.putString("host", host);
    if (!TextUtils.isEmpty(realm)) {
      bundle.putString("realm", realm);
    }

    BasicAuthDialog dialog = new BasicAuthDialog();
    dialog.setArguments(bundle);
    dialog.callback = authRequest;
    dialog.show(KurogoApplication.instance.resumedPage.getSupportFragmentManager(), BasicAuthDialog.TAG);

  }

}
