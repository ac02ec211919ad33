/*
 * Fetches the site list from the kurogo sites endpoint and stores it, wrapped as {"sites": ...},
 * in the SiteIdsList app preference. handle returns false when the reply has no sites field or it
 * is JSON null. It returns true otherwise, even when app prefs are unavailable and nothing is
 * saved.
 */
package app.auth;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import app.config.AppPrefs;
import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

public class SitesRequest extends BaseRequest {
    public SitesRequest() {
        super("kurogo", "sites");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
    }

    @Override
    public boolean handle(JsonNode node) {
        JsonNode jsonNode = node.get("sites");

        if (jsonNode != null && !jsonNode.isNull()) {
            JsonFactory factory = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper(factory);
            factory.setCodec(mapper);
            ObjectNode objectNode = mapper.createObjectNode();
            // Wrapping keeps the same top-level "sites" key in the stored string as in the reply.
            objectNode.set("sites", jsonNode);

            if (AppPrefs.getAppPrefs() != null) {
                AppPrefs.putAppPref("SiteIdsList", objectNode.toString());
            }

            return true;
        }

        return false;
    }
}
