package app

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import util.misc.StringListTypeRef

/**
 * The text of field [key], or null when the field is absent or not a JSON string.
 */
fun JsonNode.getJsonString(key: String): String? =
    get(key)?.takeIf { it.isTextual }?.textValue()

/**
 * Reads this string as a JSON array of strings and turns each one into an item with [parse];
 * entries that [parse] rejects (null) are left out.
 */
fun <T> String.parseJsonList(parse: (String) -> T?): List<T> =
    ObjectMapper().readValue(this, StringListTypeRef()).mapNotNull(parse)
