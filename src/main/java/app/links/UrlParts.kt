/*
 * Helpers for choosing which form of a link to compare and for reading a uri's query. Criteria
 * picks the form and whether query and fragment count; its no-arg constructor picks EXTERNAL with
 * both included. toUri maps ABSOLUTE to uri, INTERNAL to targetUri and EXTERNAL to originalUri.
 * CriteriaResult carries either a match or flags for each differing part.
 */
package app.links

import android.net.Uri

object UrlParts {
    data class Criteria(
        val urlType: UrlType,
        val isIncludeQuery: Boolean,
        val isIncludeFragment: Boolean
    ) {
        constructor() : this(UrlType.EXTERNAL, true, true)
        
        enum class UrlType {
            ABSOLUTE,
            EXTERNAL,
            INTERNAL;
        }
    }
    
    @JvmStatic
    fun LinkInfo.toUri(criteria: Criteria): Uri? {
        return when (criteria.urlType) {
            Criteria.UrlType.ABSOLUTE -> uri
            Criteria.UrlType.INTERNAL -> targetUri
            Criteria.UrlType.EXTERNAL -> originalUri
        }
    }
    
    /**
     * A key whose value list comes back empty maps to null rather than to an empty list.
     */
    @JvmStatic
    fun Uri.getQueryParameterMap(): Map<String, List<String>?> =
        queryParameterNames.toList().associateWith { key ->
            getQueryParameters(key).toList().takeUnless { it.isEmpty() }
        }
    
    sealed class CriteriaResult {
        object Match : CriteriaResult()
        
        data class Mismatch(
            val criteria: Criteria,
            val isNullComparision: Boolean = false,
            val isSchemeMismatch: Boolean = false,
            val isHostMismatch: Boolean = false,
            val isPathMismatch: Boolean = false,
            val isQueryMismatch: Boolean = false,
            val isFragmentMismatch: Boolean = false
        ) : CriteriaResult()
    }
}
