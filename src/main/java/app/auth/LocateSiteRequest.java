package app.auth;

import com.fasterxml.jackson.databind.JsonNode;

import app.util.DialogUtils;
import app.util.UrlDialogRunnable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import welbemex.kurogo.application.KurogoApplication;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Collects the locatesite prompt and shows it in a dialog.
 */
public class LocateSiteRequest extends BaseRequest {

    public volatile HashMap<String, String> prompts = new HashMap<>();
    public static volatile boolean loading = false;

    /**
     * Passed to parseWithOptions.
     */
    public boolean saveResult = true;

    public LocateSiteRequest() {
        super("kurogo", "locatesite");
    }

    /**
     * collects the key/value pairs of the prompt element into {@link #prompts}
     *
     * @param node the locate site response
     * @return true if the response has a prompt element
     */
    @Override
    public boolean handle(JsonNode node) {
        JsonNode jprompt = node.get("prompt");
        if (jprompt != null && !jprompt.isNull()) {
            Iterator<Map.Entry<String, JsonNode>> fields = jprompt.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> next = fields.next();
                // Entries with a null value are skipped; all other values are stored as text.
                if (next != null && next.getKey() != null && next.getValue() != null && !next.getValue().isNull()) {
                    prompts.put(next.getKey(), next.getValue().asText());
                }
            }

            JsonNode summary = node.get("summary");
            if (summary != null) {
                summary.isNull();
            }

            // Returns true whenever a prompt object exists, even one with no usable entries.
            return true;
        }
        return false;
    }

    /**
     * called by {@link LocateSiteTask}; parses the response and shows the prompt dialog
     * when the prompts differ from the ones shown last
     *
     * @param response the locate site response
     */
    public void processResponse(Response response) throws IOException {

        // A new parser is made for each call, so no error or login state carries over.
        parser = new ResponseParser();

        if (KurogoInterceptor.isEmptyOrTimeout(response)) {
            return;
        }

        if (response.isSuccessful()) {

            ResponseBody body = response.body();
            if (body != null) {
                String string = body.string();

                parser.parseWithOptions(string, this, saveResult);
                boolean handled = parser.handled;

                // No dialog is shown without a resumed page or a response with a prompt.
                if (KurogoApplication.instance.resumedPage == null || !handled) {
                    return;
                }

                // The dialog is only posted when this class isn't loading, prompts is non-empty,
                // and either no dialog is showing or the prompts differ from the last shown. The
                // check and the update happen under the DialogUtils.class lock.
                if  (!loading && !this.prompts.isEmpty()) {
                    HashMap<String, String> prompts = this.prompts;
                    synchronized (DialogUtils.class) {
                        if (!DialogUtils.dialogShowing || !prompts.equals(DialogUtils.urlParams)) {
                            // The map itself is stored, not a copy, so later puts into
                            // this.prompts also change urlParams.
                            DialogUtils.urlParams = prompts;
                            KurogoApplication.instance.resumedPage.runOnUiThread(new UrlDialogRunnable(prompts));
                        }
                    }
                }
            }
        }

        loading = false;
        response.close();
    }

    /**
     * saveResult is passed on to parseWithOptions in processResponse.
     */
    public LocateSiteRequest(boolean saveResult) {
        super("kurogo", "locatesite");
        this.saveResult = saveResult;
    }
}
