package welbemex.kurogo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;

import app.location.theme.SiteManager;
import edu.mbl.m.R;
import welbemex.kurogo.activity.ModuleActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run in its host (Robolectric) against the stand-in site server: not a test (Surefire skips it
 * unless it is named). mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppRun.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Robolectric's log output goes to the console, next to the printed state.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ModuleActivity activity = AppRun.launch().get();
        // The result is not checked, so the state is printed even if the page never loads.
        AppRun.until(() -> pageHtml(activity) != null);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        System.out.println("Server:    " + AppRun.server.url());
        System.out.println("Title:     " + activity.getSupportActionBar().getTitle());
        System.out.println("Fragment:  " + (fragment == null ? null : fragment.getClass().getName()));
        System.out.println("Home URL:  " + SiteManager.homeUrl);
        WebView webView = webView(activity);
        System.out.println("Page URL:  " + (webView == null ? null : shadowOf(webView).getLastLoadedUrl()));
        System.out.println("Page HTML: " + pageHtml(activity));
        System.out.println("Drawer:    " + items(activity.findViewById(R.id.left_drawer_list)));
        System.out.println("Requests:  " + AppRun.server.requests);
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a width or height of zero, which the decor view can have if it was
        // never laid out. Math.max gives at least a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // With NATIVE graphics mode, this draw produces real pixels.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so it needs a target folder there, as a
        // Maven run has.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static WebView webView(ModuleActivity activity) {
        // The view is absent or not a WebView while something else, such as the splash, fills the
        // content.
        View view = activity.findViewById(R.id.boringWebViewWV);
        return view instanceof WebView ? (WebView) view : null;
    }

    static String pageHtml(ModuleActivity activity) {
        WebView webView = webView(activity);
        if (webView == null) return null;
        // The HTML comes only from the last loadDataWithBaseURL. A page loaded another way gives
        // null.
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    static String items(android.widget.ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder text = new StringBuilder();
        // A list with no adapter yields an empty string.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Passing null as the convertView builds a fresh row each time. Rows with no title
            // view are skipped, and each title ends with "; ".
            View row = adapter.getView(i, null, list);
            TextView title = row.findViewById(R.id.navmenuItemTitle);
            if (title != null) text.append(title.getText()).append("; ");
        }
        return text.toString();
    }
}
