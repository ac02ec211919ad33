package app.cookies

import okhttp3.HttpUrl

data class CookieItemData(
    val items: MutableCollection<CookieItem> = mutableSetOf()
) {
    fun findCookie(items: Collection<CookieItem>, url: HttpUrl, name: String): CookieItem? {
        // Tries the host root first, then each path prefix from shortest: for /a/b it checks
        // host/, host/a, host/a/b; then the same for each parent domain, where Domain cookies live.
        return generateSequence(url.host) { it.substringAfter('.', "").ifEmpty { null } }
            .firstNotNullOfOrNull { host ->
                findExact(items, "$host/", name)
                    ?: run {
                        url.pathSegments.scan("") { path, segment ->
                            "$path/$segment"
                        }
                            .drop(1)
                            .firstNotNullOfOrNull { path -> findExact(items, "$host$path", name) }
                    }
            }
    }


    fun findExact(
        items: Collection<CookieItem>,
        domainAndPath: String,
        name: String
    ): CookieItem? {
        return items.find { i -> i.domainAndPath == domainAndPath && i.name == name }
    }
}
