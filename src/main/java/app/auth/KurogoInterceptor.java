package app.auth;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.browser.LoginFragment;
import app.browser.ReloadableFragment;
import app.browser.WebViewFragment;
import app.config.LoginReturn;
import app.links.KgoUrlCreator;
import app.links.MutableUrl;
import app.fragment.LoginRedirectTask;
import app.fragment.ModuleNavigator;
import app.fragment.PageLoader;
import app.page.headers.PageHeaders;
import app.ui.tasks.NetworkAlertActivity;
import app.util.LoginUtils;

import edu.mbl.m.R;

import java.io.IOException;
import java.net.UnknownServiceException;
import java.util.HashMap;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.RealInterceptorChain;

/**
 * OkHttp Interceptor for handling Kurogo specific processing.
 * We don't want to do processing on the main UI thread so we create a custom Call.Callback in
 * responseCallback, this allows the callback to be executed on a thread outside the main UI thread.
 */
public class KurogoInterceptor implements Interceptor {

	/**
	 * Tag for this class's log output.
	 */
	public static final String TAG = "f";

	/**
	 * Local broadcast action for fresh content of the page on screen ("page updated"); ModuleActivity
	 * listens for it.
	 */
	public static final String PAGE_UPDATED = "app.auth.PAGE_UPDATED";

	/**
	 * Callback executed on the dispatcher thread
	 */
	public final Callback responseCallback = new Callback() {
		@Override
		public void onFailure(Call call, IOException e) {
			//For failures, just check network
			if (!KurogoApplication.isNetworkConnected(KurogoApplication.instance)) {
				// Only a resumed NetworkAlertActivity is told, through a local connectivity
				// broadcast, so it can show its offline state.
				AppCompatActivity currentActivity = KurogoApplication.instance.resumedPage;
				if (currentActivity instanceof NetworkAlertActivity) {
					LocalBroadcastManager.getInstance(currentActivity).sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
				}
			}
		}

		/**
		 * Runs on a background thread.
		 */
		@Override
		public void onResponse(Call call, Response netResponse) {
			//Bail out early on an empty or timed-out response
			if (isEmptyOrTimeout(netResponse)) {
				// A 504 has already been closed by isEmptyOrTimeout, and null has nothing to
				// close.
				return;
			}

			if (!netResponse.isSuccessful()) {
				netResponse.close();
				return;
			}

			// Only responses to requests tagged as background refreshes may update the screen.
			if (hasRequestFlag(netResponse.request(), "backgroundRequest")) {
				if (hasRequestFlag(netResponse.request(), "redirectRequest")) {
					//We just did a redirect, we should update the page with fresh data
					if (netResponse.networkResponse() != null && netResponse.cacheResponse() == null) {
						PageHeaders options = PageHeaders.fromHeaders(netResponse.headers().toMultimap());
						if (options != null) {
							String[] pageData = PageLoader.buildPageData(netResponse);
							if (KurogoApplication.isInForeground()) {
								AppCompatActivity currentActivity = KurogoApplication.instance.resumedPage;
								if (currentActivity instanceof ModuleActivity) {
									updatePageOnUiThread((ModuleActivity) currentActivity, pageData, options);
								}
							}
						}
					}
				} else {
					AppCompatActivity currentActivity = KurogoApplication.instance.resumedPage;
					if (currentActivity instanceof ModuleActivity) {
						final WebViewFragment currentFragment = ((ModuleActivity) currentActivity).getCurrentFragment();
						if (currentFragment != null) {
							// The fragment tag holds the full URL of its page, so only the
							// fragment showing this request's page is updated.
							String fragmentUrl = currentFragment.getTag();
							MutableUrl requestUrl = createUrl(netResponse.request().url().toString());
							String requestPageUrl = requestUrl != null ? requestUrl.getUrl() : null;
							if (fragmentUrl != null && fragmentUrl.equals(requestPageUrl)) {
								//Should only get here if we get a fresh response from the network

								if (netResponse.networkResponse() != null && netResponse.cacheResponse() == null) {
									PageHeaders options = PageHeaders.fromHeaders(netResponse.headers().toMultimap());

									if (options != null) {
										String refreshOnReturn = netResponse.header("X-Kurogo-Page-AutoRefreshStale");
										String[] pageData = PageLoader.buildPageData(netResponse);

										//If page should be refreshed when app is returned to
										if (options.refreshOnReturn && refreshOnReturn != null && refreshOnReturn.equals("0")) {
											//Send page data to Kurogo Activity
											Intent pageContent = new Intent(PAGE_UPDATED);
											pageContent.putExtra("PageOptions", options);
											pageContent.putExtra("PageContent", pageData);
											if (KurogoApplication.isInForeground()) {
												AppCompatActivity resumedPage = KurogoApplication.instance.resumedPage;
												if (resumedPage instanceof ModuleActivity) {
													LocalBroadcastManager.getInstance(resumedPage).sendBroadcast(pageContent);
												}
											}
										} else {
											//Otherwise update the page directly
											if (KurogoApplication.isInForeground()) {
												AppCompatActivity resumedPage = KurogoApplication.instance.resumedPage;
												if (resumedPage instanceof ModuleActivity) {
													updatePageOnUiThread((ModuleActivity) resumedPage, pageData, options);
												} else {
													Log.e(TAG, "cannot update page with new content - is app active? " + KurogoApplication.isInForeground());
												}
											} else {
												Log.e(TAG, "cannot update page with new content - is app active? " + KurogoApplication.isInForeground());
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// The loader flag is cleared after every response that gets this far.
			if (ModuleNavigator.suppressLoader) {
				ModuleNavigator.suppressLoader = false;
			}
			netResponse.close();
		}
	};

	/**
	 * Checks for an empty or timed-out (504) response; a timed-out response is closed
	 */
	public static boolean isEmptyOrTimeout(Response netResponse) {
		if (netResponse == null) {
			return true;
		}
		if (netResponse.code() == 504) {
			netResponse.close();
			return true;
		}
		return false;
	}

	/**
	 * Renders the content into the activity's current fragment on the UI thread
	 */
	public static void updatePageOnUiThread(final ModuleActivity context, final String[] content, final PageHeaders pageHeaders) {
		// The fragment is read on the calling thread, then rendered on the UI thread. With no
		// fragment, a generic error toast is shown.
		final WebViewFragment fragment = context.getCurrentFragment();
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (fragment != null) {
					PageLoader.renderPage(fragment, content);
					if (fragment instanceof ReloadableFragment) {
						if (pageHeaders != null) {
							((ReloadableFragment) fragment).pageOptions = pageHeaders;
							((ReloadableFragment) fragment).applyPageOptions(pageHeaders);
						}
					}
				} else {
					Log.w(TAG, "no fragment for network response");
					Toast.makeText(context, R.string.generic_error_description, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Intercept method that gets called upon client.newCall(request).execute()
	 */
	@Override
	public Response intercept(Chain chain) throws IOException {
		HashMap<String, String> requestOptions = new HashMap<>();

		// The cast assumes OkHttp's own chain implementation.
		RealInterceptorChain realInterceptorChain = (RealInterceptorChain) chain;
		Request request = realInterceptorChain.request();
		Request.Builder builder = request.newBuilder();
		String refererUrl = null;

		AppCompatActivity activity = KurogoApplication.instance.resumedPage;

		//Logic for adding a Referrer to a page
		if (activity instanceof ModuleActivity) {
			// add referrer
			WebViewFragment fragment = ((ModuleActivity) activity).getCurrentFragment();
			if (fragment instanceof ReloadableFragment) {
				MutableUrl referrer;
				// When the top fragment is equivalent per ModuleNavigator, the referrer comes from
				// the url of the fragment one below it.
				if (!ModuleNavigator.isAtInitialUrl(fragment)) {
					referrer = createUrl(((ReloadableFragment) fragment).currentUrl);
				} else {
					fragment = ModuleNavigator.getBackStackFragment((ModuleActivity) activity, 1);
					if (fragment instanceof ReloadableFragment) {
						referrer = createUrl(((ReloadableFragment) fragment).url);
					} else {
						referrer = null;
					}
				}

				if (referrer != null) {
					refererUrl = referrer.getUrl();
					if (refererUrl != null) {
						// The Referer header carries the referrer's full URL.
						builder.header("Referer", refererUrl);
					}
				}
			}
		}

		//First call
		Request originalRequest = builder.build();
		// Kept from before any redirect, so caching and 401 messages use the URL first asked for.
		String nativeCallUrl = originalRequest.url().toString();
		Response response = realInterceptorChain.proceed(originalRequest);

		//Retry over the network when proceed returned a 504
		if (response.code() == 504) {
			if (!KurogoApplication.isInForeground()) {
				response.close();
				throw new IOException("App is not active");
			} else if (!KurogoApplication.isNetworkConnected(KurogoApplication.instance)) {
				Log.e(TAG, "network problem, show error loading page");

				AppCompatActivity currentActivity = KurogoApplication.instance.resumedPage;
				if (currentActivity instanceof NetworkAlertActivity) {
					LocalBroadcastManager.getInstance(currentActivity).sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
				}
				response.close();
				throw new IOException("Network problem, show error loading page");
			} else {
				response = realInterceptorChain.proceed(request.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build());
			}
		}

		//Redirect handling
		if (isRedirect(response)) {
			int redirectCount = 0;
			while (isRedirect(response)) {
				String nextRedirectUrl = response.header("Location", null);
				if (!TextUtils.isEmpty(nextRedirectUrl)) {
					// A relative Location is resolved against the URL of the request that returned
					// it. If it cannot be resolved, the raw value is kept.
					HttpUrl redirectUrl = response.request().url().resolve(nextRedirectUrl);
					if (redirectUrl != null) {
						nextRedirectUrl = redirectUrl.toString();
					}
				} else {
					nextRedirectUrl = null;
				}

				// An empty Location ends the loop, and the last response is returned as it is.
				if (nextRedirectUrl == null || TextUtils.isEmpty(nextRedirectUrl)) {
					break;
				}

				MutableUrl redirectUrl = createUrl(nextRedirectUrl);
				activity = KurogoApplication.instance.resumedPage;
				//Redirects that carry a login action start the login flow, whatever the link type
				if (redirectUrl != null) {
					//Check for a login link
					if (LoginUtils.hasLoginAction(createUrl(nextRedirectUrl)) && !ModuleNavigator.pendingLogin) {
						if (!KurogoApplication.isInForeground()) {
							Log.w(ModuleNavigator.TAG, "cannot process redirect to login, app is not in focus");
						} else {
							// Set before dispatch so a concurrent redirect cannot start a second
							// login flow. It is cleared here only on the login-return path.
							ModuleNavigator.pendingLogin = true;
							activity = KurogoApplication.instance.resumedPage;
							if (redirectUrl.getOriginalUrl().startsWith(LoginReturn.LOGIN_RETURN_URL) && activity instanceof ModuleActivity) {
								LoginFragment.handleLoginReturn((ModuleActivity) activity, redirectUrl.getUrl());
								ModuleNavigator.pendingLogin = false;
							} else {
								activity.runOnUiThread(new LoginRedirectTask(activity, redirectUrl));
							}
						}
						// The redirect response is handed back unconsumed. The login flow takes
						// over from here.
						return response;
					}
				}

				//If the module dispatcher can handle the URL, we'll return the response as-is
				if (activity instanceof ModuleActivity && ModuleNavigator.handleSpecialUrl((ModuleActivity) activity, redirectUrl)) {
					return response;
				}

				try {
					//Close the prior response
					requestOptions.put("redirectRequest", "true");
					// Closing a response that is already closed can throw IllegalStateException,
					// which is ignored.
					try {
						response.close();
					} catch (IllegalStateException ignored) {
					}

					//Create and fire the redirect
					Request.Builder redirectRequestBuilder = request.newBuilder();
					redirectRequestBuilder.url(nextRedirectUrl);
					// The redirect reuses the original request's builder, so it keeps its method
					// and headers but always goes to the network.
					response = realInterceptorChain.proceed(redirectRequestBuilder.cacheControl(CacheControl.FORCE_NETWORK).build());
				} catch (IOException e) {
					Log.e(TAG, "Error trying to redirect to " + nextRedirectUrl, e);
					// An I/O failure, UnknownServiceException among them, is rethrown, since the prior
					// response is already closed. Any other failure ends the loop.
					throw e;
				} catch (Exception exception) {
					break;
				}

				// The count is checked after each follow-up request, so the 12th redirect request
				// leads to the throw.
				if (redirectCount > 10) {
					response.close();
					throw new IOException("Hit max redirects");
				}

				++redirectCount;
			}
		}


		//For background (Force network) requests, we need to handle caching and setting application state here
		if (response.networkResponse() != null && hasRequestFlag(request, "backgroundRequest")) {
			if (response.isSuccessful()) {
				//Cache the response
				PageHeaders.cachePage(response, nativeCallUrl);
				//Apply the page headers
				PageHeaders.applyHeaders(response.headers().toMultimap());
			} else if (response.code() == 304) {
				// A 304 surfaces as an IOException, so an unchanged page never reaches onResponse.
				response.close();
				throw new IOException("Cache is up to date");
			} else {
				Log.e(TAG, "Force network call is not successful for URL: " + response.request().url() + " | Code: " + response.code() + ": " + response.message());

				if (response.code() == 401) {
					response.close();
					throw new AuthRequiredException(nativeCallUrl + " responded with a 401 status code");
				}

			}
			return response;
		}

		//When not forcing network
		if (response.isSuccessful()) {
			//Cached response: refresh it in the background
			if (response.cacheResponse() != null && response.networkResponse() == null) {
				//Skip the background refresh while a login is in progress
				if (ModuleNavigator.pendingLogin) {
					return response;
				}

				// A response served only from cache is returned at once, and revalidated
				// separately.
				OkHttpClient okHttpClient = CacheChecker.client;
				String etag = response.header("ETag", null);
				requestOptions.put("backgroundRequest", "true");

				//We need to create a new network request that will not use the cache under any circumstances
				Request.Builder backgroundRequest = request.newBuilder()
						.cacheControl(CacheControl.FORCE_NETWORK);

				// Stored under Object.class because hasRequestFlag reads the tag back with that
				// key.
				backgroundRequest.tag(Object.class, (HashMap<String, String>) requestOptions);
				if (refererUrl != null) {
					backgroundRequest.addHeader("Referer", refererUrl);
				}

				//Ask the server whether the cached copy is still current
				if (!TextUtils.isEmpty(etag)) {
					String etagVal = response.header("ETag");
					if (etagVal != null) {
						backgroundRequest.addHeader("If-None-Match", etagVal);
					}
				}

				MutableUrl url = createUrl(nativeCallUrl);
				//API calls, and external URLs without an etag, are not watched for updates
				Call scabCall;
				if (url == null || url.isType("api") || TextUtils.isEmpty(etag) && url.isType("external")) {
					scabCall = okHttpClient.newCall(backgroundRequest.build());
					//Otherwise, enable the callback service to check for updates
				} else {
					// Only this branch enqueues a call, so only these pages get responseCallback.
					scabCall = okHttpClient.newCall(backgroundRequest.build());
					scabCall.enqueue(responseCallback);
				}
			} else {
				MutableUrl url = createUrl(nativeCallUrl);
				if (url != null) {
					// A plain network response is cached under its full URL.
					PageHeaders.cachePage(response, url.getUrl());
					PageHeaders.applyHeaders(response.headers().toMultimap());
				}
			}
		} else {
			Log.e(TAG, "Unsuccessful response from URL: " + response.request().url() + " | Code: " + response.code() + ": " + response.message());
		}

		return response;
	}

	/**
	 * Util that checks for request flags
	 */
	public final boolean hasRequestFlag(Request request, String requestFlag) {
		// A flag is set only when its value parses as "true", ignoring case. Any other value, or a
		// missing tag, reads as false.
		if (request.tag(Object.class) instanceof HashMap) {
			HashMap requestOptions = (HashMap) request.tag(Object.class);
			if (requestOptions != null) {
				Object flag = requestOptions.get(requestFlag);
				if (flag != null) {
					return Boolean.parseBoolean(flag.toString());
				}
			}
		}
		return false;
	}

	/**
	 * Util to check if a response is a redirect
	 */
	public final boolean isRedirect(Response response) {
		String nextRedirectUrl = response.header("Location", null);
		// By operator precedence, a 201 counts as a redirect even without Location. A 3xx needs a
		// non-empty Location. Example: a 201 with no Location enters the loop, which then breaks
		// at once.
		return response.code() == 201 || (response.code() >= 300 && response.code() < 400) && !TextUtils.isEmpty(nextRedirectUrl);
	}

	/**
	 * Builds a url from KgoUrlCreator's app and base url suppliers; fails if KgoUrlCreator was not initialised
	 */
	private static MutableUrl createUrl(String url) {
		// This check comes first, so even a null url throws when KgoUrlCreator is not initialised.
		if (KgoUrlCreator.getAppUrl == null || KgoUrlCreator.getBaseUrl == null) {
			throw sneakyThrow(new Exception("KgoUrlCreator.init() must be called before calling create()"));
		}
		if (url == null) {
			return null;
		}
		return new MutableUrl(url, KgoUrlCreator.getAppUrl, KgoUrlCreator.getBaseUrl);
	}

	/**
	 * Rethrows a checked exception without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type, so a checked exception escapes undeclared. The
		// return type lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}

	/**
	 * Custom Exception for getting a 401
	 */
	public static class AuthRequiredException extends IOException {
		/**
		 * Thrown for a 401 on a background refresh, after the response is closed.
		 */
		public AuthRequiredException(String message) {
			super(message);
		}
	}

}
