package dev.dorriro.dashboard

import java.net.URI
import java.net.URLDecoder

/**
 * Pure helpers for the `dorriro-dashboard://` scheme and origin URLs.
 * No Android dependencies — unit-testable.
 */
object Hosts {

  const val SCHEME = "dorriro-dashboard"

  /** 10.0.2.2 is how an emulator reaches the host's loopback. */
  const val LOOPBACK = "10.0.2.2"

  /**
   * Accepts `dorriro-dashboard://add?host=<host>`, `http(s)://host` (https
   * only, except an http loopback host when [allowLoopback]), and a bare
   * `host` — run against the caller's [suffix].
   */
  fun parse(input: String, suffix: String, allowLoopback: Boolean = false): String? {
    val raw = input.trim()
    if (raw.isEmpty() || raw.length > 300) return null
    val candidate = when {
      raw.startsWith("$SCHEME:", ignoreCase = true) -> addLinkHost(raw) ?: return null
      raw.contains("://") -> {
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        val authority = uri.rawAuthority ?: return null
        if (scheme != "https") {
          return if (scheme == "http" && allowLoopback && isLoopback(authority)) {
            authority.lowercase()
          } else {
            null
          }
        }
        authority
      }
      // A bare host must not smuggle a path or query past host().
      raw.contains('/') || raw.contains('?') || raw.contains('#') -> return null
      else -> raw
    }
    return host(candidate, suffix, allowLoopback)
  }

  private fun addLinkHost(link: String): String? {
    val uri = runCatching { URI(link) }.getOrNull() ?: return null
    if (!uri.scheme.equals(SCHEME, ignoreCase = true)) return null
    if (!uri.host.equals("add", true) && !uri.rawAuthority.equals("add", true)) return null
    val query = uri.rawQuery ?: return null
    return query.split('&')
      .firstOrNull { it.substringBefore('=') == "host" }
      ?.substringAfter('=', "")
      ?.let { URLDecoder.decode(it, "UTF-8") }
  }

  /**
   * Normalises a bare label (`demo`) for [suffix] and validates the final
   * host: the part before `.<suffix>` must match [SLUG_RE], and the host must
   * end with `.<suffix>`. A loopback authority passes as-is when
   * [allowLoopback].
   */
  fun host(authority: String, suffix: String, allowLoopback: Boolean = false): String? {
    val trimmed = authority.trim().lowercase()
    if (allowLoopback && isLoopback(trimmed)) return trimmed
    if (trimmed.contains('@') || trimmed.contains(':') || trimmed.contains('/')) return null
    val withSuffix = if ('.' in trimmed) trimmed else "$trimmed.$suffix"
    if (!withSuffix.endsWith(".$suffix")) return null
    val slug = withSuffix.removeSuffix(".$suffix")
    if (!SLUG_RE.matches(slug)) return null
    return withSuffix
  }

  /** True for [LOOPBACK], bare or as `10.0.2.2:PORT` with a valid port. */
  fun isLoopback(authority: String): Boolean {
    val host = authority.lowercase()
    if (host == LOOPBACK) return true
    val rest = host.removePrefix("$LOOPBACK:")
    return rest != host && rest.toIntOrNull()?.let { it in 1..65535 } == true
  }

  fun slug(host: String, suffix: String): String =
    if (host.endsWith(".$suffix")) host.removeSuffix(".$suffix") else host

  /**
   * `https://<host>` by default; loopback hosts are served over plain http.
   */
  fun origin(host: String): String =
    if (isLoopback(host)) "http://$host" else "https://$host"

  fun dashboardUrl(host: String, ticket: String? = null): String =
    "${origin(host)}/_factory/dashboard" +
      if (!ticket.isNullOrEmpty()) "?ticket=$ticket" else ""

  fun healthUrl(host: String): String = "${origin(host)}/_factory/health"

  private val SLUG_RE = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")
}
