/*
 * Subclassing captures List<String> so Jackson can deserialize into that generic type.
 */
package util.misc

import com.fasterxml.jackson.core.type.TypeReference

class StringListTypeRef : TypeReference<List<String>>()
