/*
 * Follows download links from the start page. tap asks the page web view's client whether the app
 * takes a URL; the app then enqueues a DownloadManager request, which the DownloadProvider shadow
 * records in rows instead of downloading. complete performs a recorded request over HTTP with its
 * headers, saves the body, marks the row done and broadcasts ACTION_DOWNLOAD_COMPLETE. The app
 * answers by starting a view activity, which complete returns. rows and done are static and shared
 * by the shadow and the test, so start clears them; row ids follow enqueue order, so index n maps
 * to id n+1.
 */
package welbemex.kurogo;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Pair;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.browser.BasicAuthDialog;
import app.browser.BrowserFragment;
import app.fragment.ModuleNavigator;
import app.links.KgoUrlCreator;
import edu.mbl.m.R;
import welbemex.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12 from the app's start: download links on a site page. A document or calendar file is handed to the download
 * manager with the site's session (and its HTTP auth credentials), and once saved it is opened with its MIME type. The device's download provider
 * is stood in for by {@link DownloadProvider}: it fetches the enqueued request from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.class, shadows = DownloadsTest.DownloadProvider.class)
public class DownloadsTest {
    /**
     * Set by start and used by tap and the checks.
     */
    private ModuleActivity activity;
    private WebView web;

    private void start() {
        // Both maps are static and outlive a test, so they are cleared before the launch.
        DownloadProvider.rows.clear();
        DownloadProvider.done.clear();
        activity = AppRun.launch().get();
        assertTrue(AppRun.until(() -> StartApp.pageHtml(activity) != null));
        web = StartApp.webView(activity);
    }

    /** The user taps a link of the page: the web view asks its client whether the app takes it. */
    private boolean tap(String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the app handled the link itself; the idle lets work it posted run before
        // returning.
        boolean taken = client.shouldOverrideUrlLoading(web, url);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return taken;
    }

    /**
     * A GET for a subresource rather than the main frame, with a user gesture and no headers; this
     * is enough for shouldInterceptRequest.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void documentAndCalendarDownloadsAreSavedAndOpened() throws Exception {
        start();
        String root = AppRun.server.url();

        // a document link marked for download: fetched once to learn its type, then handed to the download manager
        assertTrue(tap(root + "/files/report.pdf?_kgourl_download=1"));
        // The enqueue follows a first fetch of the file, so the test waits instead of checking at
        // once.
        assertTrue(AppRun.until(() -> DownloadProvider.rows.size() == 1));
        ShadowDownloadManager.ShadowRequest pdfRequest = DownloadProvider.request(0);
        assertEquals("report.pdf", pdfRequest.getTitle().toString());
        assertEquals("application/pdf", pdfRequest.getMimeType().toString());
        assertTrue(pdfRequest.getUri().toString().startsWith(root + "/files/report.pdf"));
        // A page that needed no sign-in sends no Authorization header with its download.
        assertTrue(pdfRequest.getRequestHeaders().stream().noneMatch(h -> h.first.equalsIgnoreCase("Authorization")));

        // saved: the app opens the file with its type, readable by the viewer
        Intent view = DownloadProvider.complete(activity, 0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file is shared through the app's content authority under shared/, and the intent
        // grants read permission so a viewer can open it.
        assertEquals("content://edu.mbl.m.FileAuthority/shared/report.pdf", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // complete saved the download under the external cache's Download folder, so finding it
        // under filesDir/shared shows the app copied it there before opening.
        File saved = new File(new File(activity.getFilesDir(), "shared"), "report.pdf");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).startsWith("%PDF-1.1"));

        // a calendar file: downloaded by its URL and opened as text/calendar
        assertTrue(tap(root + "/files/event.ics?_kgourl_download=1"));
        // The count reaches 2 because rows were cleared at start and the pdf took id 1.
        assertTrue(AppRun.until(() -> DownloadProvider.rows.size() == 2));
        ShadowDownloadManager.ShadowRequest ics = DownloadProvider.request(1);
        assertEquals("event.ics", ics.getTitle().toString());
        Intent open = DownloadProvider.complete(activity, 1);
        assertEquals("text/calendar", open.getType());
        String saved2 = new String(Files.readAllBytes(new File(new File(activity.getFilesDir(), "shared"), "event.ics").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved2, saved2.contains("SUMMARY:Open day"));

        // a webcal: subscription link is fetched over https
        assertTrue(tap(root.replace("http:", "webcal:") + "/files/event.ics"));
        ShadowDownloadManager.ShadowRequest webcal = DownloadProvider.request(2);
        assertEquals(root.replace("http:", "https:") + "/files/event.ics?_kgourl_type=webcal", webcal.getUri().toString());

        // signed in to a page behind HTTP auth, the site's credentials go with a download from that page: the page's
        // web view requests a document, the app sees its type and downloads it instead
        ModuleNavigator.navigate(activity, KgoUrlCreator.create(root + "/secure/"));
        assertTrue(AppRun.until(() -> activity.getSupportFragmentManager().findFragmentByTag(BasicAuthDialog.TAG) != null));
        // The fragment's dialog is an AlertDialog, so its fields and positive button can be
        // reached directly.
        AlertDialog login = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(BasicAuthDialog.TAG)).getDialog();
        ((EditText) login.findViewById(R.id.basic_auth_username_text)).setText("ann");
        ((EditText) login.findViewById(R.id.basic_auth_password_text)).setText("secret1");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for a BrowserFragment that shows the secure page's content proves the
        // credentials were accepted.
        assertTrue(AppRun.until(() -> activity.getCurrentFragment() instanceof BrowserFragment
                && String.valueOf(shadowOf(activity.getCurrentFragment().webView).getLastLoadDataWithBaseURL().data).contains("Staff only")));
        WebView staff = activity.getCurrentFragment().webView;
        // Mimics the web view fetching a subresource; the app sees the document type and enqueues
        // a download instead.
        shadowOf(staff).getWebViewClient().shouldInterceptRequest(staff, get(root + "/files/report.pdf"));
        // Four rows, because index 2 went to the webcal request and this download is the next one.
        assertTrue(AppRun.until(() -> DownloadProvider.rows.size() == 4));
        ShadowDownloadManager.ShadowRequest request = DownloadProvider.request(3);
        assertEquals("report.pdf", request.getTitle().toString());
        // Basic followed by base64 of user, colon and password in ISO-8859-1, here of ann:secret1.
        String expected = "Basic " + Base64.getEncoder().encodeToString("ann:secret1".getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(String.valueOf(request.getRequestHeaders()),
                request.getRequestHeaders().stream().anyMatch(h -> h.first.equalsIgnoreCase("Authorization") && h.second.equals(expected)));
    }

    /**
     * Stand-in for the device's download provider: the download manager's rows in its own column order (_id first),
     * and complete() performs an enqueued download against the stand-in server (with the request's headers), saves
     * it under the external cache directory, marks it successful and broadcasts the completion.
     */
    @Implements(DownloadManager.class)
    public static class DownloadProvider extends ShadowDownloadManager {
        /** Rows by id (the provider's row ids start at 1), in enqueue order; files of finished downloads. */
        static final Map<Long, DownloadManager.Request> rows = new LinkedHashMap<>();
        /**
         * Maps a row id to its saved file once complete has run; a row missing here reports as
         * running.
         */
        static final Map<Long, File> done = new HashMap<>();

        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            // Ids start at 1 and grow with each enqueue, since rows is only cleared by start;
            // index 0 is id 1.
            long id = rows.size() + 1;
            rows.put(id, request);
            return id;
        }

        static ShadowRequest request(int index) {
            // Shadow.extract reaches the recorded request's shadow so its title, MIME type, URI
            // and headers can be read.
            return Shadow.extract(rows.values().toArray()[index]);
        }

        static long id(int index) {
            // LinkedHashMap keeps insertion order, so index i is the i-th enqueue.
            return (Long) rows.keySet().toArray()[index];
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Only ids named in the query are returned: a query with no ids gives an empty cursor,
            // and unknown ids are skipped.
            long[] ids = Shadow.<ShadowQuery>extract(query).getIds();
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_LOCAL_URI});
            for (long id : ids == null ? new long[0] : ids) {
                if (!rows.containsKey(id)) continue;
                ShadowRequest shadow = Shadow.extract(rows.get(id));
                // A finished row reports success and a file URI; any other row reports running
                // with a null local URI.
                cursor.addRow(new Object[]{id, done.containsKey(id) ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_RUNNING,
                        shadow.getTitle(), shadow.getMimeType(), done.containsKey(id) ? Uri.fromFile(done.get(id)).toString() : null});
            }
            return cursor;
        }

        @Implementation
        protected Uri getUriForDownloadedFile(long id) {
            // Null until the download has completed.
            return done.containsKey(id) ? Uri.fromFile(done.get(id)) : null;
        }

        /** Downloads the request, broadcasts its completion, and returns the activity the app then starts. */
        static Intent complete(ModuleActivity activity, int index) throws Exception {
            long id = id(index);
            ShadowRequest request = request(index);
            // The request's own headers, including any Authorization, go with the connection;
            // headers with a null value are skipped.
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            for (Pair<String, String> header : request.getRequestHeaders()) {
                if (header.second != null) connection.addRequestProperty(header.first, header.second);
            }
            assertEquals(200, connection.getResponseCode());
            // Saved under the external cache's Download folder with the request title as file
            // name, which query and getUriForDownloadedFile then report.
            File dir = new File(activity.getExternalCacheDir(), "Download");
            dir.mkdirs();
            File file = new File(dir, request.getTitle().toString());
            try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(file.toPath())) {
                in.transferTo(out);
            }
            // The id is marked done before the broadcast, so a query the app makes in response
            // already sees success and the file URI.
            done.put(id, file);
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Read from the application's shadow; null means nothing was opened after the
            // broadcast, and the assertion reports that.
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertNotNull("nothing opened the download", started);
            return started;
        }
    }
}
