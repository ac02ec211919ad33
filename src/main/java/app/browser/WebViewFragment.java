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

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The refresh button listener reads networkMonitor.
        networkMonitor = KurogoApplication.instance.networkMonitor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FragmentActivity parent = this.getActivity();
        // No view is created when getActivity(), the inflater or the container is null.
        if (parent == null || inflater == null || container == null) {
            return null;
        }
        String modelKey = getViewModelKey();
        // Fragments that return the same key share one model; a null key shares the default slot.
        ViewModelProvider provider = new ViewModelProvider(parent);
        DialogViewModel viewModel = modelKey != null
                ? provider.get(modelKey, DialogViewModel.class) : provider.get(DialogViewModel.class);

        int resId = getLayoutResId();

        // Inflate the layout for this fragment
        Context context = container.getContext();
        // attachToRoot is false because the returned root view is attached by the caller, not
        // here.
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(context), resId, container, false);

        // 7 is the generated binding id of the viewModel variable
        binding.setVariable(7, viewModel);
        binding.executePendingBindings();

        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.stopLoading();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // After destroy the WebView must not be used again.
            webView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
            // WebView.pauseTimers affects every WebView in the process, not only this one, so onResume
            // must resume them.
            webView.pauseTimers();
            dispatchPageEvent("pagehide");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
            // pageshow is sent only when isAdded() is true. ReloadableFragment injects the intercept
            // header again on every resume.
            if (isAdded()) {
                dispatchPageEvent("pageshow");
                if (this instanceof ReloadableFragment) {
                    webView.evaluateJavascript(InterceptScripts.getInterceptHeader(), null);
                }
            }
        }

        FragmentActivity activity = getActivity();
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

        chromeClient = new WebChromeHandler((ModuleActivity)getActivity());
        webView.setWebChromeClient(chromeClient);

        // Retrieve and cache the system's default "short" animation time.
        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);


        SiteTheme siteTheme = SiteManager.getSiteTheme();
        // Without a site theme the WebView keeps its default background.
        if (siteTheme != null) {
            webView.setBackgroundColor(siteTheme.bodyBackgroundColor);
        }
        // Clear the refresh attribute on each load
        if (getActivity() != null) {
            ((ModuleActivity) getActivity()).getToolbar().setTag(R.string.refresh, null);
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
     * Shows this fragment's bottom bar in Loading mode, if it has one.
     */
    public void showLoader() {
        if (bottomBar != null) {
            bottomBar.setIndicatorMode(BottomBarLoader.IndicatorMode.Loading);
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skipped when isAdded() is false or there is no WebView. The event name is pasted into the script,
     * so it must be a plain name such as "pagehide". The event neither bubbles nor can be
     * cancelled.
     */
    public void dispatchPageEvent(String event) {
        if (!isAdded() || webView == null) {
            return;
        }
        webView.evaluateJavascript("var evt = document.createEvent('Event');\n" +
                "evt.initEvent('" + event + "', false, false);\n" +
                "window.dispatchEvent(evt);", null);
    }
}
