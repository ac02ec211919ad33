/*
 * Runs the locatesite request off the main thread and then notifies listeners. doInBackground
 * builds a LocateSiteRequest whose saveResult is forceRefresh and applies the static
 * pendingParams. It fetches through CacheChecker unless the URL is already in
 * BaseRequest.pendingUrls, then passes the response to processResponse, which may show the prompt
 * dialog. currentTask marks the running task and is cleared before the listeners run.
 */
package app.auth;

import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;


import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import okhttp3.Response;

import util.events.EventBroadcaster;
import util.events.MutableEventSource;

public class LocateSiteTask extends AsyncTask<Void, Void, Void> {
    public static final String TAG = LocateSiteTask.class.getSimpleName();
    public static volatile Map<String, List<String>> pendingParams;
    public static volatile WeakReference<AppCompatActivity> activityRef;
    public static volatile LocateSiteTask currentTask;

    public MutableEventSource<Unit> listeners = new EventBroadcaster<>();

    public boolean forceRefresh;

    public LocateSiteTask(AppCompatActivity activity, Map<String, List<String>> params) {
        pendingParams = params;
        activityRef = new WeakReference<>(activity);
        this.forceRefresh = true;
    }

    /**
     * This constructor leaves the static pendingParams as an earlier task set them and does not
     * force a refresh.
     */
    public LocateSiteTask(AppCompatActivity activity) {

        activityRef = new WeakReference<>(activity);
        this.forceRefresh = false;
    }

    public LocateSiteTask(AppCompatActivity activity, Map<String, List<String>> params, boolean forceRefresh) {
        pendingParams = params;
        activityRef = new WeakReference<>(activity);
        this.forceRefresh = forceRefresh;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // remember the running locate site task
        currentTask = this;
        AppCompatActivity activity = activityRef.get();
        LocateSiteRequest request = new LocateSiteRequest(forceRefresh);

        if (pendingParams != null) {
            request.urlBuilder.setParams(pendingParams);
        }

        Response response = null;

        // When the URL is already pending, no request is made and response stays null for
        // processResponse.
        if (BaseRequest.pendingUrls.contains(request.getUrl())) {
            // another task is already requesting this url
            request.getUrl();
        } else {
            BaseRequest.pendingUrls.add(request.getUrl());

            response = CacheChecker.check(activity, request.getUrl());
            // The URL is removed right after the fetch so the same URL can be requested again.
            BaseRequest.pendingUrls.remove(request.getUrl());
        }

        try {
            request.processResponse(response);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // no locate site task is running anymore
        currentTask = null;

        // This runs on the main thread after currentTask is null, so a listener can start a new
        // task.
        listeners.dispatch(Unit.INSTANCE);
    }


}
