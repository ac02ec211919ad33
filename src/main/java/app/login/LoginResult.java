/*
 * Parses a login or logout reply body once, in the constructor, into public fields that callers
 * read directly. The body is tried as a JSON object. When it is null or fails to parse, the
 * constructor returns early and every field but body stays null. Otherwise a nested "response"
 * object, if present, is read instead of the top level. Each key fills one field, and an absent
 * key and JSON null both give null.
 */
package app.login;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of the login-return API (and of the logout API), built from the reply body.
 * <p>
 * The body is a JSON object, either the result itself or wrapped as {"response": {...}}:
 * "authority", "success", "action" ("login", "logout", …), "url" (the page to open next),
 * "loginTokenAPI", "token" (the logout API URL), "timeout" (app-lock timeout, in seconds),
 * "attributes" (object) and "flags" (array of strings, e.g. "clearSessionData").
 * Absent keys, or a body that is not JSON, leave the fields null.
 */
public class LoginResult {
    /** The raw reply text. */
    public final String body;
    public String authority;
    public Boolean success;
    public String action;
    public String url;
    public String loginTokenApi;
    public String token;
    /** Seconds; stored as is and read back as seconds by the app lock. */
    public Long timeoutSeconds;
    public Map<String, Object> attributes;
    public List<String> flags;

    public LoginResult(String body) {
        this.body = body;
        JSONObject json = null;
        try {
            if (body != null) {
                json = new JSONObject(body);
            }
        } catch (Exception e) {
            json = null;
        }
        if (json == null) {
            return;
        }
        JSONObject result = json.optJSONObject("response");
        if (result == null) {
            result = json;
        }
        authority = stringOrNull(result, "authority");
        // isNull is also true for an absent key, so success is null unless the key is there. A
        // present value that optBoolean cannot read as a boolean becomes false, not null.
        success = result.isNull("success") ? null : result.optBoolean("success");
        action = stringOrNull(result, "action");
        url = stringOrNull(result, "url");
        loginTokenApi = stringOrNull(result, "loginTokenAPI");
        token = stringOrNull(result, "token");
        // In the same way, a present timeout that optLong cannot read as a number becomes 0, not
        // null.
        timeoutSeconds = result.isNull("timeout") ? null : result.optLong("timeout");
        JSONObject attrs = result.optJSONObject("attributes");
        if (attrs != null) {
            attributes = new LinkedHashMap<>();
            Iterator<String> keys = attrs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = attrs.opt(key);
                // JSON null values are stored as Java null, so callers never meet JSONObject.NULL.
                // The LinkedHashMap keeps the order in which keys() gave the keys.
                attributes.put(key, value == JSONObject.NULL ? null : value);
            }
        }
        JSONArray flagArray = result.optJSONArray("flags");
        if (flagArray != null) {
            flags = new ArrayList<>();
            for (int i = 0; i < flagArray.length(); i++) {
                // Null entries are skipped, so flags can be shorter than the array. Other values
                // become their string form: ["clearSessionData", null, 3] gives
                // ["clearSessionData", "3"].
                if (!flagArray.isNull(i)) {
                    flags.add(flagArray.optString(i));
                }
            }
        }
    }

    /**
     * The null rule shared by all text fields: absent or JSON null gives null, and any other value
     * gives its string form.
     */
    private static String stringOrNull(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key);
    }
}
