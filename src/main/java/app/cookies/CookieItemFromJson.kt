/*
 * Builds one CookieItem from a JSON object string. It returns null and logs whenever parsing fails
 * or any of the three fields comes back null.
 */
package app.cookies

import android.util.Log
import app.getJsonString
import com.fasterxml.jackson.databind.ObjectMapper

object CookieItemFromJson : (String) -> CookieItem? {
    override fun invoke(json: String): CookieItem? {
        try {
            val objectMapper = ObjectMapper()
            val rootNode = objectMapper.readTree(json)

            val domainAndPath = rootNode.getJsonString("domainAndPath")
            val name = rootNode.getJsonString("name")
            val setCookieHeader = rootNode.getJsonString("setCookieHeader")

            return if (
                domainAndPath != null
                && name != null
                && setCookieHeader != null
            ) {
                CookieItem(
                    domainAndPath,
                    name,
                    setCookieHeader
                )
            } else {
                // Thrown only to reach the shared catch below, so a missing field is logged and
                // gives null just like malformed JSON.
                throw Exception("Null value when trying to create CookieItem")
            }
        } catch (e: Throwable) {
            Log.e("CookieItem", "Error creating CookieItem from JSON", e)
            return null
        }
    }
}
