/*
 * Holds one cookie as a domain-plus-path key, a name and the full Set-Cookie header text, so the
 * header can be parsed again later.
 */
package app.cookies

data class CookieItem(
    val domainAndPath: String,
    val name: String,
    val setCookieHeader: String
) {
    // Identity is domain/path and name; the stored header doesn't take part.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CookieItem

        if (domainAndPath != other.domainAndPath) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the same two fields that equals compares, so set lookups and the replacement in
        // add agree.
        var result = domainAndPath.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }
}
