package app.links

import android.net.UrlQuerySanitizer
import app.unescape
import java.net.URLDecoder
import java.util.StringTokenizer
import java.util.regex.Pattern

/**
 * A [UrlQuerySanitizer] with its own query parsing and unescaping: '+' becomes a space and runs of
 * valid %XX escape sequences are decoded together as UTF-8.
 */

class QueryParser : UrlQuerySanitizer() {
    // Same tokenizing as UrlQuerySanitizer, so that every entry goes through the unescape(...) below.
    override fun parseQuery(query: String) {
        // Entries from an earlier parse are dropped first.
        clear()
        val tokenizer = StringTokenizer(query, "&")
        while (tokenizer.hasMoreElements()) {
            val attr = tokenizer.nextToken()
            // Empty tokens from "&&" or a trailing '&' are skipped.
            if (attr.isNotEmpty()) {
                // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; a token with
                // no '=' is stored with a null value.
                val pos = attr.indexOf('=')
                if (pos < 0) {
                    addSanitizedEntry(unescape(attr), null)
                } else {
                    parseEntry(
                        attr.substring(0, pos),
                        attr.substring(pos + 1)
                    )
                }
            }
        }
    }
    
    override fun unescape(string: String): String {
        // First check whether there's anything to unescape
        val matcher = Pattern.compile("[+%]").matcher(string)
        // Strings with no '+' or '%' are returned as is.
        if (!matcher.find()) {
            return string
        }
        var index = matcher.start()
        
        // Prepare buffer
        val length = string.length
        // Holds the unescaped characters
        val outBuffer = StringBuilder(length)
        
        outBuffer.append(string.substring(0, index))
        
        while (index < length) {
            // Get the next character in the string
            var s: String = string[index].toString()
            // If it's a plus, then replace it with a space
            if (s == "+") {
                s = " "
            } else if (s == "%") {
                // If it's a escape character, lets see if it's a valid escape sequence
                // The next two characters describe the hex value for the character
                if (index + 2 < length) {
                    var escape = ""
                    // Collect the whole run of consecutive escape sequences,
                    // because UTF-8 characters may span several '%'-prefixed bytes
                    val remainder = string.substring(index)
                    val remainderLength = remainder.length
                    // Walks three characters at a time and stops at the first slot that is not '%'
                    // plus two hex digits, e.g. "%C3%A9x" collects "%C3%A9".
                    for (position in 0..remainderLength step 3) {
                        if (position + 2 >= remainderLength || remainder[position] != '%') {
                            break
                        }
                        val high = remainder[position + 1]
                        val low = remainder[position + 2]
                        if (!isHexDigit(high) || !isHexDigit(low)) {
                            break
                        }
                        escape = "$escape%$high$low"
                    }
                    // When this yields null, the '%' is appended unchanged and scanning resumes at
                    // the next character.
                    val unescaped = escape.unescape()
                    
                    // If we weren't able to unescape the string, then don't unescape the bytes
                    if (unescaped != null) {
                        // Try to decode the string, parse as UTF-8
                        s = URLDecoder.decode(unescaped, "UTF-8")
                        // Unescape successful, continue where the unescaped string left off
                        index += unescaped.length - 1
                    }
                }
            }
            // Append the string to the temporary buffer
            outBuffer.append(s)
            index++
        }
        return outBuffer.toString()
    }
}
