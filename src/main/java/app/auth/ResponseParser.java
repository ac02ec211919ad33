/*
 * Reads a JSON envelope whose top-level object may hold an error object, a response object for a
 * handler supplied by the caller, and several hash and count values. An error object becomes a
 * ServerError kept in error, and the response object goes to the handler, whose verdict is kept in
 * handled. The hash values are copied into fields and into SiteManager only while error is null.
 * parse always asks for the hashes, while parseWithOptions lets the caller skip them, and the
 * result is true only when no error is held after parsing.
 */
package app.auth;

import app.error.AppError;
import app.error.JsonError;
import app.error.ServerError;
import app.location.theme.SiteManager;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ResponseParser {

    /**
     * Set by a parsed error object or by a parsing exception, and otherwise left as it was.
     */
    public volatile AppError error;

    public volatile boolean handled;
    /**
     * Each hash field starts as an empty string and keeps its previous value when a response lacks
     * the key.
     */
    public volatile String stateHash = "";
    public volatile String deployHash = "";
    public volatile String navigationMenuHash = "";
    public volatile String userMenuHash = "";
    public volatile String siteConfigHash = "";
    public volatile String unreadMessageCount = "";

    /**
     * Receives the response object and returns whether it dealt with it; that value becomes
     * handled.
     */
    public interface ResponseHandler {
        boolean handle(JsonNode responseRoot);
    }

    public boolean parse(String rawJson, ResponseHandler handler) {
        return parseWithOptions(rawJson, handler, true);
    }

    public boolean parseWithOptions(String rawJson, ResponseHandler handler, boolean loadHashFromJson) {
        boolean success = false;
        if (rawJson == null) {
            return false;
        }

        try {
            JsonFactory factory = new JsonFactory();
            // readValueAsTree needs a codec on the parser, and the ObjectMapper supplies it.
            factory.setCodec(new ObjectMapper(factory));
            JsonParser parser = factory.createParser(rawJson);
            parser.nextValue();

            // Anything other than a top-level object, such as "[1]" or "42", skips all reading,
            // and the result then depends only on whether error was already set.
            if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
                JsonNode root = parser.readValueAsTree();

                JsonNode errorElement = root.get("error");
                // Only an object counts as an error, so "error": "text" and "error": null are
                // ignored.
                if (errorElement != null && !errorElement.isNull() && errorElement.isObject()) {
                    error = parseError(errorElement);
                }

                JsonNode responseElement = root.get("response");
                if (responseElement != null && !responseElement.isNull() && responseElement.isObject()) {
                    // The handler runs even when an error object was found; an exception it throws
                    // is caught below like a parse error.
                    this.handled = handler.handle(responseElement);
                }

                // Hash values come from the top level, not from inside response; asText turns a
                // number such as 3 into "3".
                if (error == null && loadHashFromJson) {
                    JsonNode hashNode = root.get("stateHash");
                    if (hashNode != null && !hashNode.isNull()) {
                        this.stateHash = hashNode.asText();
                        SiteManager.setStateHash(this.stateHash);
                    }

                    hashNode = root.get("deployHash");
                    if (hashNode != null && !hashNode.isNull()) {
                        this.deployHash = hashNode.asText();
                        SiteManager.setDeployHash(this.deployHash);
                    }

                    hashNode = root.get("navigationMenuAPIHash");
                    if (hashNode != null && !hashNode.isNull()) {
                        this.navigationMenuHash = hashNode.asText();
                        SiteManager.setNavigationMenuKey(this.navigationMenuHash);
                    }

                    hashNode = root.get("userMenuAPIHash");
                    if (hashNode != null && !hashNode.isNull()) {
                        this.userMenuHash = hashNode.asText();
                        SiteManager.setUserMenuKey(this.userMenuHash);
                    }

                    hashNode = root.get("siteConfigAPIHash");
                    if (hashNode != null && !hashNode.isNull()) {
                        this.siteConfigHash = hashNode.asText();
                        SiteManager.setSiteConfigApiHash(this.siteConfigHash);
                    }

                    hashNode = root.get("unreadMessageCount");
                    if (hashNode != null && !hashNode.isNull()) {
                        this.unreadMessageCount = hashNode.asText();
                        SiteManager.setUnreadMessageCount(this.unreadMessageCount);
                    }
                }
            }

            success = error == null;
        } catch (Exception ex) {
            // Any exception, from Jackson or from the handler, replaces error and leaves success
            // false.
            this.error = JsonError.fromJsonException(ex);
            ex.toString();
        }

        return success;
    }

    /**
     * Missing or null fields keep their defaults: code 0, and an empty title and message. asInt
     * also falls back to 0 when the value cannot be read as an integer, so "abc" gives 0 while
     * "404" gives 404.
     */
    public final AppError parseError(JsonNode element) {
        int errorCode = 0;
        String errorTitle = "";
        String errorMessage = "";
        String errorData = null;

        JsonNode codeNode = element.get("code");
        if (codeNode != null && !codeNode.isNull()) {
            errorCode = codeNode.asInt(errorCode);
        }

        JsonNode titleNode = element.get("title");
        if (titleNode != null && !titleNode.isNull()) {
            errorTitle = titleNode.asText();
        }

        JsonNode messageNode = element.get("message");
        if (messageNode != null && !messageNode.isNull()) {
            errorMessage = messageNode.asText();
        }

        JsonNode dataNode = element.get("data");
        if (dataNode != null && !dataNode.isNull()) {
            errorData = dataNode.asText();
        }

        ServerError error = new ServerError(errorCode, errorTitle, errorMessage);
        if (errorData != null) {
            errorData.isEmpty();
        }

        return error;
    }

}
