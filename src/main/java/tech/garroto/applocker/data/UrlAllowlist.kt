/*
 * Reports whether a URL matches any allowlist pattern, either a wildcard domain, a path prefix or
 * a plain host, with patterns trimmed and compared case-insensitively.
 */
package tech.garroto.applocker.data

import java.net.URI

object UrlAllowlist {

    fun isAllowed(url: String, patterns: List<String>): Boolean {
        val host = runCatching { URI(url).host?.lowercase() ?: "" }.getOrDefault("")
        val lowerUrl = url.lowercase()
        fun sameHost(p: String) = runCatching { URI(p).host == host }.getOrDefault(false)
        return patterns.any { raw ->
            val p = raw.trim().lowercase()
            when {
                p.isEmpty() -> false
                // "*.example.com" matches example.com and subdomains such as a.example.com, but
                // not badexample.com.
                p.startsWith("*.") -> host == p.substring(2) || host.endsWith("." + p.substring(2))
                // Prefix patterns also need their own parsed host to equal the URL's host.
                p.endsWith("/*") -> lowerUrl.startsWith(p.dropLast(2)) && sameHost(p)
                p.contains("/") -> (lowerUrl == p || lowerUrl.startsWith(p)) && sameHost(p)
                else -> host == p || host.endsWith("." + p)
            }
        }
    }
}
