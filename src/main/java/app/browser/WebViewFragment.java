package app.browser;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import d.s.w;
import d.s.x;
import d.s.y;

import java.util.Objects;

import app.links.MutableLink;
import app.location.theme.SiteManager;
import app.location.theme.SiteTheme;
import app.network.NetworkMonitor;
import app.web.InterceptScripts;
import app.web.WebChromeHandler;

import edu.mbl.m.R;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

/**
 * Base for fragments that host a WebView. It binds a DialogViewModel stored under getViewModelKey,
 * passes lifecycle calls to the WebView and sends pagehide and pageshow events to the page.
 * webView must be assigned before onViewCreated, which uses it without a null check.
 */
public abstract class WebViewFragment extends Fragment {

    public static final String TAG = WebViewFragment.class.getSimpleName();

    public int animationDuration;

    public NetworkMonitor networkMonitor;

    public WebView webView;

    public BottomBarLoader bottomBar;
    public WebChromeHandler chromeClient;

    public abstract String getViewModelKey();

    public abstract int getLayoutResId();

    public abstract void bindViewModel(MutableLink link);

    public boolean pageLoaded = false;
    public String pendingUrl = null;
    public SwipeRefreshLayout swipeRefresh;

    @Override
    public void G(Bundle savedInstanceState) {
        super.G(savedInstanceState);
        i0(true);

        // The refresh button listener reads networkMonitor.
        networkMonitor = KurogoApplication.instance.appBootstrap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        y parent = this.g();
        // No view is created when g(), the inflater or the container is null.
        if (parent == null || inflater == null || container == null) {
            return null;
        }
        x viewModelStore = parent.getViewModelStore();
        d.s.t factory;
        if (parent instanceof d.s.d_2) {
            factory = ((d.s.d_2) parent).a();
        } else {
            if (d.s.v.a == null) {
                d.s.v.a = new d.s.v();
            }
            factory = d.s.v.a;
        }

        d.s.s s;
        String modelKey = getViewModelKey();
        // Fragments that return the same key share one model.
        d.s.s s2 = viewModelStore.a.get(modelKey);

        // An existing DialogViewModel under the key is reused. Otherwise a new one is created
        // through the factory, with the key when the factory is a d.s.u.
        if (DialogViewModel.class.isInstance(s2)) {
            if (factory instanceof w) {
                Objects.requireNonNull((w) factory);
            }
            s = s2;
        } else {
            if (factory instanceof d.s.u) {
                s = ((d.s.u) factory).b(modelKey, DialogViewModel.class);
            } else {
                s = factory.a(DialogViewModel.class);
            }
            d.s.s s3 = viewModelStore.a.put(modelKey, s);
            // An entry of another type under the same key is replaced, and a() is called on the
            // replaced model.
            if (s3 != null) {
                s3.a();
            }
        }
        DialogViewModel viewModel = (DialogViewModel) s;

        int resId = getLayoutResId();

        // Inflate the layout for this fragment
        Context context = container.getContext();
        // attachToRoot is false because the returned root view is attached by the caller, not
        // here.
        ViewDataBinding binding = d.m.e_2.b(LayoutInflater.from(context), resId, container, false);

        // 7 is the generated binding id of the viewModel variable
        binding.q(7, viewModel);
        binding.j();

        return binding.m;
    }

    @Override
    public void I() {
        this.H = true;
        if (webView != null) {
            webView.stopLoading();
        }
    }

    @Override
    public void J() {
        this.H = true;
        if (webView != null) {
            // After destroy the WebView must not be used again.
            webView.destroy();
        }
    }

    @Override
    public void N() {
        this.H = true;
        if (webView != null) {
            webView.onPause();
            // WebView.pauseTimers affects every WebView in the process, not only this one, so O
            // must resume them.
            webView.pauseTimers();
            dispatchPageEvent("pagehide");
        }
    }

    @Override
    public void O() {
        this.H = true;

        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
            // pageshow is sent only when C() is true. ReloadableFragment injects the intercept
            // header again on every resume.
            if (C()) {
                dispatchPageEvent("pageshow");
                if (this instanceof ReloadableFragment) {
                    webView.evaluateJavascript(InterceptScripts.getInterceptHeader(), null);
                }
            }
        }

        d.p.a.e_2 activity = g();
        // Hides the module loading indicator whenever a ModuleActivity hosts this fragment.
        if (activity instanceof ModuleActivity) {
            View loadingIndicator = ((ModuleActivity) activity).findViewById(R.id.module_loading_indicator);
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (view == null) {
            return;
        }

        chromeClient = new WebChromeHandler((ModuleActivity)g());
        webView.setWebChromeClient(chromeClient);

        // Retrieve and cache the system's default "short" animation time.
        animationDuration = s().getInteger(android.R.integer.config_shortAnimTime);


        SiteTheme siteTheme = SiteManager.getSiteTheme();
        // Without a site theme the WebView keeps its default background.
        if (siteTheme != null) {
            webView.setBackgroundColor(siteTheme.bodyBackgroundColor);
        }
        // Clear the refresh attribute on each load
        if (g() != null) {
            ((ModuleActivity) g()).getToolbar().setTag(R.string.refresh, null);
        }
        if (bottomBar != null) {
            // The application-wide bottomBarLoader is set to this fragment's bar, which starts
            // hidden in Offline mode.
            KurogoApplication.instance.bottomBarLoader = bottomBar;

            bottomBar.setVisibility(View.GONE);

            bottomBar.setIndicatorMode(BottomBarLoader.IndicatorMode.Offline);

            bottomBar.setRefreshButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offline, a tap spins the refresh button once over animationDuration instead
                    // of reloading.
                    if (networkMonitor.isConnected()) {
                        webView.reload();
                    } else {
                        View refreshButton = bottomBar.findViewById(R.id.bottomBarRefreshButton);
                        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(refreshButton,
                                "rotation", 0f, 360f);
                        rotateAnimator.setDuration(animationDuration).start();
                    }
                }
            });
        }
    }

    /**
     * Skipped when C() is false or there is no WebView. The event name is pasted into the script,
     * so it must be a plain name such as "pagehide". The event neither bubbles nor can be
     * cancelled.
     */
    public void dispatchPageEvent(String event) {
        if (!C() || webView == null) {
            return;
        }
        webView.evaluateJavascript("var evt = document.createEvent('Event');\n" +
                "evt.initEvent('" + event + "', false, false);\n" +
                "window.dispatchEvent(evt);", null);
    }
}
