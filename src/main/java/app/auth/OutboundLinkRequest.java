/*
 * Calls the kurogo outbound_link endpoint and ignores the reply content: handle returns true for
 * any parsed reply, and onResponse and enqueue only delegate to BaseRequest.
 */
package app.auth;

import com.fasterxml.jackson.databind.JsonNode;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

public class OutboundLinkRequest extends BaseRequest {
    public OutboundLinkRequest() {
        super("kurogo", "outbound_link");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
    }

    @Override
    public void enqueue() {
        super.enqueue();
    }

    @Override
    public boolean handle(JsonNode node) {
        return true;
    }
}
