/*
 * Downloads a page's file through the system DownloadManager and opens it when the download
 * finishes. onPreExecute checks the address and may turn on the activity's loading indicator.
 * doInBackground fetches the response through CacheChecker, then either hands a calendar URL
 * straight to downloadUrl or passes the response to fetchAndSaveResponse, and onPostExecute posts
 * StartDownloadRunnable when a file name came back. Both paths end in enqueueDownload, which
 * registers the shared downloadCompleteReceiver and records the download ID in pendingDownloadIds.
 * The receiver matches each completion broadcast against that list, opens successful files in a
 * viewer app, and unregisters itself once the list is empty.
 */
package app.util;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import edu.mbl.m.R;

import app.auth.AuthHandler;
import app.auth.CacheChecker;
import app.auth.KurogoInterceptor;
import app.config.AppPrefs;
import app.fragment.PageLoader;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * Downloads a file from the server to the Android download manager.
 */
public class FileDownloadTask extends AsyncTask<Void, Void, String> {

    public static final String TAG = FileDownloadTask.class.getSimpleName();
    /**
     * IDs returned by DownloadManager.enqueue that have not yet had their completion broadcast
     * handled; being static, the list is shared by every task, and it decides when the receiver is
     * unregistered.
     */
    public static final ArrayList<Long> pendingDownloadIds = new ArrayList<>();

    /**
     * Held weakly so a running task does not keep a finished activity alive; each use fetches it
     * again and skips the work when it is null.
     */
    public final WeakReference<ModuleActivity> activityRef;
    public final String pageAddress;

    /**
     * Shared by every task. enqueueDownload registers it once per enqueued download, and onReceive
     * unregisters it after a completion broadcast once no enqueued download is pending.
     */
    public static final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long completedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // An ID of -1 means the broadcast carried no ID extra; any ID not enqueued through
                // this class, or already handled, is reported as an error instead of being opened.
                if (!pendingDownloadIds.contains(completedDownloadId) || completedDownloadId <= 0) {
                    Log.e(TAG, "File download broadcast, ID_KEY mismatch");
                    DialogUtils.showToast(context.getString(R.string.generic_error_description), Toast.LENGTH_SHORT);
                } else {
                    // Removing the ID before the query means a repeated broadcast for the same
                    // download falls into the error branch above.
                    pendingDownloadIds.remove(Long.valueOf(completedDownloadId));

                    DownloadManager downloadManager = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
                    DownloadManager.Query downloadQuery = new DownloadManager.Query().setFilterById(completedDownloadId);
                    Cursor cursor = downloadManager.query(downloadQuery);
                    // With no row for the ID nothing is opened, and the receiver is still
                    // unregistered below when no other download is pending.
                    if (cursor.moveToFirst()) {
                        int id = cursor.getInt(0);
                        int statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(statusColumn);
                        // Only a successful download whose row ID matches is opened; a failed one
                        // is just dropped from the pending list.
                        if (id == completedDownloadId && status == DownloadManager.STATUS_SUCCESSFUL) {
                            File sharedFile;
                            DownloadManager appDownloadManager = (DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                            Uri openFile = appDownloadManager.getUriForDownloadedFile(completedDownloadId);
                            openFile.getPath();
                            Context appContext = context.getApplicationContext();

                            // The MIME type comes from the file's extension, so a path ending in
                            // .pdf gives application/pdf; an unknown extension leaves it null and
                            // the viewer intent carries no type.
                            String extension = MimeTypeMap.getFileExtensionFromUrl(openFile.getPath());
                            String mimeType = (extension != null) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
                            // A file: URI cannot be handed to another app on current Android, so
                            // the file is moved into the app's files/shared folder and exposed
                            // through FileProvider as a content: URI; the authority string must
                            // match the provider's declared authority.
                            if ("file".equals(openFile.getScheme())) {
                                File downloadFile = new File(openFile.getPath());
                                File sharedFolderFile = new File(appContext.getFilesDir(), "shared");
                                if (!sharedFolderFile.exists()) sharedFolderFile.mkdirs();
                                sharedFile = new File(sharedFolderFile, downloadFile.getName());
                                downloadFile.renameTo(sharedFile);
                                openFile = FileProvider.getUriForFile(appContext, AppPrefs.getPackageName() + ".FileAuthority",
                                        sharedFile);
                            }
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                            viewIntent.setDataAndType(openFile, mimeType);
                            // Read permission lets the viewer open the content: URI, and NEW_TASK
                            // is required because the activity is started from the application
                            // context rather than an activity.
                            viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                appContext.startActivity(viewIntent);
                            } catch (ActivityNotFoundException e) {
                                Log.e(TAG, "unable_to_open_file");
                                DialogUtils.showToast(appContext.getString(R.string.error_no_app_to_handle_file_type), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                    cursor.close();
                }

                // The receiver stays registered while other enqueued downloads are pending, so
                // their completions still reach it.
                if (pendingDownloadIds.isEmpty()) {
                    context.unregisterReceiver(this);
                }

            } else {
                Log.e(TAG, "File download broadcast, unexpected action: " + action);
            }
        }
    };

    /**
     * pageAddress is the URL that onPreExecute checks and doInBackground fetches.
     */
    public FileDownloadTask(String pageAddress, ModuleActivity activity) {
        super();
        this.pageAddress = pageAddress;
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // An empty address cancels the task, so onPostExecute is not called for it.
        if (TextUtils.isEmpty(pageAddress)) {
            Log.e(TAG, "Download task without mPageAddress parameter");
            cancel(true);
            return;
        }
        ModuleActivity activity = activityRef.get();
        // In the background no indicator is shown, but the download itself still goes ahead.
        if (!KurogoApplication.isInForeground()) {
            return;
        }
        if (activity != null) {
            boolean isCalendarResponse;
            // Calendar detection works on the address alone: a trailing .ics, or a last extension
            // whose MIME type is text/calendar. For an address like host.edu/notes the text after
            // the last dot is edu/notes, which maps to no type, so it counts as not calendar.
            if (pageAddress.endsWith(".ics")) {
                isCalendarResponse = true;
            } else if (pageAddress.contains(".")) {
                String extension = pageAddress.substring(pageAddress.lastIndexOf(".") + 1);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                isCalendarResponse = "text/calendar".equalsIgnoreCase(mimeType);
            } else {
                isCalendarResponse = false;
            }
            // Only other downloads clear the indicator again (StartDownloadRunnable).
            if (!isCalendarResponse) {
                activity.setLoadingIndicator(true);
            }
        }
    }

    @Override
    public String doInBackground(Void... voids) {
        String downloadedFileName = null;
        ModuleActivity activity = activityRef.get();
        if (activity != null) {
            // CacheChecker.check makes the request here, off the UI thread; an empty or timed-out
            // response is only logged, and the task returns null.
            Response response = CacheChecker.check(activity, pageAddress);
            if (KurogoInterceptor.isEmptyOrTimeout(response)) {
                Log.e(TAG, "bad response: " + pageAddress);
            } else if (response != null) {
                // Below, data[0] is used as the download URL and data[2] as the content type.
                String[] data = PageLoader.buildPageData(response);
                if (data != null) {
                    // Calendar responses are downloaded again by URL through downloadUrl, and the
                    // response is closed here because fetchAndSaveResponse is not called; the name
                    // stays null, so onPostExecute does nothing. The .ics check is reached only
                    // when a content type is present.
                    if (data[2] != null && (data[2].equals("text/calendar") || data[0].endsWith(".ics"))) {
                        downloadUrl(activity, data[0]);
                        response.close();
                    } else {
                        // fetchAndSaveResponse closes the response itself and returns the chosen
                        // file name.
                        downloadedFileName = fetchAndSaveResponse(activity, response, data[2]);
                    }
                }
            }
        }
        return downloadedFileName;
    }

    @Override
    public void onPostExecute(String downloadedFileName) {
        super.onPostExecute(downloadedFileName);
        ModuleActivity activity = activityRef.get();
        // StartDownloadRunnable is posted only for a task that was not cancelled, a live activity
        // that is not finishing, and a non-empty file name, which the calendar path never returns.
        if (!isCancelled() && activity != null && !activity.isFinishing() &&
                !TextUtils.isEmpty(downloadedFileName)) {
            activity.runOnUiThread(new StartDownloadRunnable(activity));
        }
    }

    /**
     * Replays the fetched request through DownloadManager: copies its headers, picks a file name,
     * adds Basic auth when credentials exist for the host, then enqueues and closes the response.
     * The returned name can be null when neither the header nor the URL yields one.
     */
    public static String fetchAndSaveResponse(Context context, Response response, String contentType) {
        Request request = response.request();
        String url = request.url().toString();
        String filename = null;
        Map<String, List<String>> headers = request.headers().toMultimap();
        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request downloadRequest = buildDownloadRequest(url);

        // Only the first value of each request header is copied, because DownloadManager makes its
        // own HTTP request and would otherwise send none of them.
        if (headers.isEmpty() == false) {
            TreeMap<String, List<String>> treeMap = (TreeMap<String, List<String>>) headers;
            for (String key : treeMap.keySet()) {
                if (!TextUtils.isEmpty(key)) {
                    List<String> values = treeMap.get(key);
                    if (values != null) {
                        downloadRequest.addRequestHeader(key, values.get(0));
                    }
                }
            }
            treeMap.clear();
        }

        // A header value that never mentions filename, such as inline, is kept whole as the name.
        if (!TextUtils.isEmpty(response.header("Content-Disposition"))) {
            filename = response.header("Content-Disposition");
            // Examples: attachment; filename="report.pdf" splits to report.pdf; filename = "a.txt"
            // has no filename= so the text after the last = gives a.txt; an encoded filename*=
            // form falls back to the URL's last path segment.
            if (filename != null && filename.contains("filename")) {
                if (filename.contains("*=")) {
                    filename = downloadUri.getLastPathSegment();
                } else {
                    String[] split = filename.split("filename=");
                    if (split.length > 1) {
                        filename = split[1].replace("filename", "").replace("\"", "").trim();
                    } else {
                        int equalsIndex = filename.lastIndexOf("=");
                        if (equalsIndex >= 0) {
                            filename = filename.substring(equalsIndex + 1).replace("\"", "").trim();
                        } else {
                            int spaceIndex = filename.lastIndexOf(" ");
                            if (spaceIndex >= 0) {
                                filename = filename.substring(spaceIndex + 1).replace("\"", "").trim();
                            }
                        }
                    }
                }
            }
        }
        // The URL's last path segment is used when no header value was found.
        if (TextUtils.isEmpty(filename)) {
            filename = downloadUri.getLastPathSegment();
        }

        // A PDF served under the name download becomes download.pdf, so the extension lookups in
        // enqueueDownload and the receiver find a type.
        if (!TextUtils.isEmpty(contentType) && contentType.equals("application/pdf")) {
            if (filename != null && !filename.endsWith(".pdf")) {
                filename = filename + ".pdf";
            }
        }

        // With stored credentials for the request's host, a Basic Authorization header encoded in
        // ISO-8859-1 is set, and every value of each header in the rebuilt set is added, not only
        // the first.
        com.burgstaller.okhttp.digest.Credentials authCredentials = AuthHandler.findCredentials(request.url().host(), "");
        if (authCredentials != null) {
            Headers.Builder newBuilder = response.request().headers().newBuilder();
            String userName = authCredentials.getUserName();
            String password = authCredentials.getPassword();
            Charset charset = StandardCharsets.ISO_8859_1;
            newBuilder.set("Authorization", okhttp3.Credentials.basic(userName, password, charset));

            TreeMap<String, List<String>> authHeaders = (TreeMap<String, List<String>>) newBuilder.build().toMultimap();
            for (Object key : authHeaders.keySet()) {
                List valueList = authHeaders.get(key);
                if (valueList != null) {
                    Iterator iterator = valueList.iterator();
                    while (iterator.hasNext()) {
                        downloadRequest.addRequestHeader((String) key, (String) iterator.next());
                    }
                }
            }
            authHeaders.clear();
        }

        // The response body is never read here; the download manager fetches the file itself with
        // the headers set above.
        enqueueDownload(context, filename, downloadRequest);
        response.close();
        return filename;
    }

    public static void downloadUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        if (uri != null) {
            // A webcal address becomes https, which DownloadManager can fetch; the title still
            // comes from the last path segment of the URI parsed before the rewrite.
            if ("webcal".equals(uri.getScheme())) {
                url = url.replaceFirst("webcal", "https");
            }
            DownloadManager.Request newRequest = buildDownloadRequest(url);
            enqueueDownload(context, uri.getLastPathSegment(), newRequest);
        }
    }

    /**
     * Each request is shown in the notification shade and the Downloads UI, and carries the app's
     * User-Agent and the WebView's cookies for that URL, so the download runs in the same session
     * as the page.
     */
    public static DownloadManager.Request buildDownloadRequest(String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(true);
        request.addRequestHeader("User-Agent", AppPrefs.getUserAgent());
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        return request;
    }

    /**
     * Sets title, MIME type and description from the file name, then registers the shared receiver
     * and enqueues; notes.pdf gets application/pdf, while a name without a known extension leaves
     * the type null.
     */
    public static void enqueueDownload(Context context, String fileName, DownloadManager.Request request) {
        String mimeType;
        request.setTitle(fileName);

        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        } else {
            mimeType = null;
        }

        request.setMimeType(mimeType);
        request.setDescription(context.getString(R.string.toast_starting_download) + " " + fileName);

        // Registered before enqueue, so the receiver is already listening by the time the download
        // can finish.
        // The broadcast comes from the system's download provider, so from API 33 the receiver
        // must be registered as exported (required when targeting API 34).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(downloadCompleteReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(downloadCompleteReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        // The ID returned here is what downloadCompleteReceiver later matches against this list.
        pendingDownloadIds.add(((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request));
        DialogUtils.showToast(context.getString(R.string.toast_starting_download), Toast.LENGTH_SHORT);
    }
}
