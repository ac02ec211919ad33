package app.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import edu.mbl.m.R;

import app.net.b0;
import app.net.c0;
import app.net.d0;
import app.net.h0;
import app.net.i0;
import app.net.j0;
import app.net.k0;
import app.net.m0;
import app.net.n0;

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

/**
 * Answers HTTP Basic and Digest challenges. Credentials are remembered per host and per host/realm
 * in static maps shared by every instance.
 */
public class AuthHandler implements i.c_2 {

  public static final String TAG = "d";

  /**
   * Both handlers are built around this one object. Its fields are overwritten with the chosen
   * username and password before each handler call, so every answer uses the latest credentials.
   */
  public static final e.c.a.c.b defaultCredentials = new e.c.a.c.b("user", "password");
  public static final Map<String, e.c.a.c.a> credentialsCache = new ConcurrentHashMap<>();

  public static final HashMap<String, e.c.a.c.b> credentialsByHost = new HashMap<>();
  public static final HashMap<String, e.c.a.c.b> credentialsByRealm = new HashMap<>();

  public static String lastHost;

  public class AuthRequest {
    public n0 request;
    public k0 response;
  }

  public static e.c.a.b.a basicHandler = null;
  public static e.c.a.c.c_2 digestHandler;

  /**
   * Each construction replaces the static handlers, and the cache then maps "basic" and "digest"
   * to the newest pair.
   */
  public AuthHandler() {

    basicHandler = new e.c.a.b.a(AuthHandler.defaultCredentials);

    credentialsCache.put("basic", basicHandler);
    digestHandler = new e.c.a.c.c_2(AuthHandler.defaultCredentials);
    credentialsCache.put("digest", digestHandler);

  }

  /**
   * Null when the response carries no challenge.
   */
  public static i.k getFirstChallenge(k0 response) {
    i.k challenge = null;
    List<i.k> challenges = response.e();
    if (!challenges.isEmpty()) {
      challenge = challenges.get(0);
    }
    return challenge;
  }

  /**
   * A host entry wins only if both its user and password are non-empty; otherwise the host/realm
   * entry is tried. Returns null unless the result is complete.
   */
  public static e.c.a.c.b findCredentials(String host, String realm) {
    e.c.a.c.b credentials = credentialsByHost.get(host);

    if (credentials == null || TextUtils.isEmpty(credentials.a) || TextUtils.isEmpty(credentials.b)) {
      credentials = credentialsByRealm.get(realmKey(host, realm));
    }

    return credentials != null && !TextUtils.isEmpty(credentials.a) && !TextUtils.isEmpty(credentials.b) ? credentials : null;
  }

  /**
   * Host "intranet" with realm "Staff" gives "intranet/Staff"; a null host gives "/Staff".
   */
  private static String realmKey(String host, String realm) {
    return (host == null ? "" : host) + "/" + realm;
  }


  /**
   * Retries a challenged request with credentials typed into the dialog. If the activity is gone,
   * it only closes the response. The credentials are stored before the retry and removed again
   * when the retry is rejected.
   */
  public static void loginFromDialog(final ModuleActivity activity, final String username, final String password,
      AuthRequest authRequest) {

      String realm;
    final String realm2;
    if (activity == null || activity.isFinishing()) {
        if(authRequest.response != null){
            authRequest.response.close();
        }
      return;
    }

    e.c.a.c.b credentials = new e.c.a.c.b(username, password);
    e.c.a.c.b authCredentials = defaultCredentials;
    authCredentials.a = credentials.a;
    authCredentials.b = credentials.b;

    i.k challenge = getFirstChallenge(authRequest.response);
    realm = challenge != null && challenge.a() != null ? challenge.a() : "";
    String host = authRequest.response.f_4.b.l;
    realm2 = challenge.a();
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

    i0 header = null;
    if (challenge.b == null) {
      Log.e(TAG, "no scheme, need to know type");
    } else {
      if (authRequest.response.f_4.b("Authorization") != null) {
        i0 original = authRequest.response.f_4;
        d0 url = original.b;
        String method = original.c;
        j0 body = original.e_4;
        Map tags;
        if (original.f_4.isEmpty()) {
          tags = new LinkedHashMap<>();
        } else {
          tags = new LinkedHashMap<>(original.f_4);
        }
        c0.a headersBuilder = original.d.c();
        headersBuilder.f("Authorization", "");
        if (url == null) {
          throw new IllegalStateException("url == null");
        }
        c0 headers = headersBuilder.c();
        Map immutableTags;
        if (tags.isEmpty()) {
          immutableTags = f.i.i_2.e;
        } else {
          immutableTags = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
        }
        i0 strippedRequest = new i0(url, method, headers, body, immutableTags);

        k0 previous = authRequest.response;
        h0 protocol = previous.g;
        int code = previous.i_3;
        String message = previous.h;
        b0 handshake = previous.j;
        c0.a responseHeaders = previous.k.c();
        m0 responseBody = previous.l;
        k0 networkResponse = previous.m;
        k0 cacheResponse = previous.n;
        k0 priorResponse = previous.o;
        long sentAt = previous.p;
        long receivedAt = previous.q;
        i.p0.g.c_2 exchange = previous.r;
        if (code < 0) {
          throw new IllegalStateException("code < 0: " + code);
        }
        if (protocol == null) {
          throw new IllegalStateException("protocol == null");
        }
        if (message == null) {
          throw new IllegalStateException("message == null");
        }
        authRequest.response = new k0(strippedRequest, protocol, message, code, handshake, responseHeaders.c(),
            responseBody, networkResponse, cacheResponse, priorResponse, sentAt, receivedAt, exchange);
      }

      try {
        // Compared case-insensitively; every scheme other than basic goes to the digest handler.
        if ("basic".equals(challenge.b.toLowerCase(Locale.ENGLISH))) {
          header = basicHandler.b(authRequest.request, authRequest.response);
        } else {
          header = digestHandler.b(authRequest.request, authRequest.response);
        }
      } catch (IOException ex) {
        Log.e(TAG, ex.getMessage());
        ex.printStackTrace();
        header = null;
      }
    }

    if (header != null) {
      realm = !TextUtils.isEmpty(realm2) ? realm2 : "";
      final AuthRequest finalRequest1 = authRequest;
      final String targetRealm = realm;
      final String targetHost = host;
      final AuthRequest finalRequest = authRequest;
      i.h_2 callback = new i.h_2() {
        @Override
        public void a(i.g_2 call, k0 response) {

          // An empty or timed-out reply closes the original response and stops without a message.
          if (KurogoInterceptor.isEmptyOrTimeout(response)) {
            if (finalRequest.response != null) {
              finalRequest.response.close();
            }
            return;
          }
          if (response.l()) {

            // Without an activity there is nowhere to show the page, so lastHost is cleared as
            // well.
            if (!KurogoApplication.hasActivity()) {
              Log.e(TAG, "http authentication - no activity to load response");
              if (finalRequest.response != null) {
                finalRequest.response.close();
              }
              lastHost = "";
              return;
            }

            String pageUrl = response.f_4.b.g;
            PageLoader.useCommitNow = true;
            String[] result = PageLoader.buildPageData(response);
            // Page data is extracted first, so the response can be closed right after handing the
            // work to the UI thread.
            activity.runOnUiThread(new HttpAuthTask(result, activity, pageUrl, targetRealm));
            response.close();

          } else {

            Log.e(TAG, "http auth dialog response failed " + response.i_3 + ": "
                + response.h);
            NetworkAlertActivity.showToastErrorFromCallback(R.string.auth_failed);

            // Dropping both entries makes the next challenge for this host prompt again instead of
            // reusing the rejected credentials.
            String host = response.f_4.b.l;
            if(!TextUtils.isEmpty(host)) {
              credentialsByHost.remove(host);
            }
            if(!TextUtils.isEmpty(targetRealm)) {
              credentialsByRealm.remove(realmKey(targetHost, targetRealm));
            }

          }
          // The original challenged response is closed on every path that reaches here.
          if (finalRequest.response != null) {
            finalRequest.response.close();
          }
        }

        @Override
        public void c(i.g_2 call, IOException exception) {
          Log.e(BasicAuthDialog.TAG, "http authentication failure " + exception.getMessage());
          NetworkAlertActivity.showToastErrorFromCallback(R.string.auth_failed);
          if (finalRequest1.response != null) {
            finalRequest1.response.close();
          }
        }
      };

      ((i.p0.g.e_2) CacheChecker.getHttpClient().b(header)).g(callback);

    } else {

      // When the original request had no Authorization header the user gets a generic error;
      // otherwise only a warning is logged.
      if (authRequest.response.f_4.b("Authorization") == null) {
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

  @Override
  public i0 b(n0 request, k0 response) throws IOException {

    // do a quick check to see if we have retried too often
    int attempts = 1;

    k0 priorResponse = response;
    while ((priorResponse = priorResponse.o) != null) {
      attempts++;
    }

    if (attempts >= 3) {
      Log.w(TAG, "max retries");
      NetworkAlertActivity.showToastErrorFromCallback(R.string.generic_error_description);
      return null;
    }

    i.k challenge = AuthHandler.getFirstChallenge(response);

    if (challenge == null) {
      NetworkAlertActivity.showToastErrorFromCallback(R.string.generic_error_description);
      return null;
    }
    d0 resolvedUrl = response.f_4.b;

    if (resolvedUrl.d == null) {
      throw new IOException();
    }

    // Remembers the host of the most recent challenge.
    lastHost = resolvedUrl.l;
    e.c.a.c.b credentials = AuthHandler.findCredentials(lastHost, challenge.a());

    // Without stored credentials, the user is prompted and null is returned, so this call gets no
    // automatic retry.
    if (credentials == null) {

      Log.e(TAG, "no credentials");
      this.showLoginDialog(response, request);
      return null;
    }

    // Copies the found credentials into the shared object the handlers read.
    e.c.a.c.b authCredentials = defaultCredentials;
    authCredentials.a = credentials.a;
    authCredentials.b = credentials.b;

    i0 retryRequest = null;

    if ("basic".equals(challenge.b.toLowerCase(Locale.ENGLISH))) {
      retryRequest = basicHandler.b(request, response);
    } else {
      retryRequest = digestHandler.b(request, response);
    }

    if (retryRequest != null) {
      i0.a builder = new i0.a(retryRequest);
      builder.b(i.f_2.a);
      return builder.a();
    }

    // No header could be built from the stored credentials, so the user is prompted again.
    Log.e(TAG, "bad credentials? " + credentials.a);
    this.showLoginDialog(response, request);
    return null;
  }

  /**
   * The response and request travel with the dialog. The realm is added only when it is non-empty.
   */
  public void showLoginDialog(k0 response, n0 request) {

    final AuthRequest authRequest = new AuthRequest();
    authRequest.response = response;
    authRequest.request = request;

    i.k challenge = getFirstChallenge(response);

    String host = response.f_4.b.g;
    String realm = challenge.a();
    Bundle bundle = new Bundle();
    bundle.putString("host", host);
    if (!TextUtils.isEmpty(realm)) {
      bundle.putString("realm", realm);
    }

    BasicAuthDialog dialog = new BasicAuthDialog();
    dialog.e0(bundle);
    dialog.callback = authRequest;
    dialog.n0(KurogoApplication.instance.resumedPage.getSupportFragmentManager(), BasicAuthDialog.TAG);

  }

}
