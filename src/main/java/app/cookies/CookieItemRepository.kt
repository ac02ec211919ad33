/*
 * Keeps cookie items in memory and mirrors them into SharedPreferences under one key, as a JSON
 * array of per-item JSON strings. The constructor reads that value once. Add replaces one item and
 * then rewrites the whole array.
 */
package app.cookies

import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import app.parseJsonList
import com.fasterxml.jackson.databind.ObjectMapper

class CookieItemRepository(private val getSharedPreferences: () -> SharedPreferences) {
    val cookieItemData: CookieItemData

    init {
        val preferences = getSharedPreferences()
        cookieItemData = run {
            val dataJson = preferences.getString("cookie_item_repository_data", null)

            dataJson?.let {
                try {
                    // A LinkedHashSet keeps the stored order and holds one item per domain/path
                    // and name.
                    it.parseJsonList(CookieItemFromJson).let { items ->
                        CookieItemData(items = LinkedHashSet(items))
                    }
                } catch (e: Throwable) {
                    Log.e("CookieItemData", "Error creating CookieItemData from JSON", e)
                    null
                }
            }
        } ?: CookieItemData()
    }

    @Synchronized
    fun add(cookieItem: CookieItem) {
        synchronized(cookieItemData.items) {
            // An equal item (same domain, path and name) is replaced, so the newer header is stored.
            cookieItemData.items -= cookieItem
            cookieItemData.items += cookieItem
        }

        save()
    }

    /**
     * Save takes no lock of its own; ClearAllCallback and add hold the repository lock around
     * their calls.
     */
    fun save() {
        fun cookieItemToJson(cookieItem: CookieItem): String {
            val objectMapper = ObjectMapper()
            return objectMapper.run {
                createObjectNode()
                    .apply {
                        put("domainAndPath", cookieItem.domainAndPath)
                        put("name", cookieItem.name)
                        put("setCookieHeader", cookieItem.setCookieHeader)
                    }
                    .let { objectMapper.writeValueAsString(it) }
            }
        }

        val preferences = getSharedPreferences()

        // Each item is written as its own JSON string first, so the stored value is an array of
        // strings rather than of objects.
        preferences.edit {
            val objectMapper = ObjectMapper()
            objectMapper.writeValueAsString(
                cookieItemData.items
                    .map { cookieItemToJson(it) }
            )
                .let { json ->
                    putString("cookie_item_repository_data", json)
                }
        }
    }
}
