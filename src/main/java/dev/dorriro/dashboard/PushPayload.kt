/*
 * Turns a raw data-message map into a PushNotice and returns null at the first check that fails.
 */
package dev.dorriro.dashboard

object PushPayload {

    private val DIGITS = Regex("^[0-9]{0,12}$")

    fun parse(data: Map<String, String>, knownHosts: Collection<String>): PushNotice? {
        // A missing key fails here too, because null never equals "1" or "factory.dashboard".
        if (data["v"] != "1") return null
        if (data["type"] != "factory.dashboard") return null
        val host = data["host"]?.lowercase() ?: return null
        // The host is compared without regard to case, and the notice keeps the lowercased form.
        if (host !in knownHosts.map { it.lowercase() }) return null
        val title = data["title"] ?: return null
        val body = data["body"] ?: return null
        val ticket = data["ticket"] ?: ""
        if (title.isBlank() || title.length > 80 || hasBreak(title)) return null
        if (body.isBlank() || body.length > 200 || hasBreak(body)) return null
        // The ticket may be empty or hold up to 12 ASCII digits; a missing ticket becomes empty
        // and passes.
        if (!DIGITS.matches(ticket)) return null
        return PushNotice(host, title, body, ticket, data["kind"] ?: "")
    }

    // True if the text contains a line break or any other control character.
    private fun hasBreak(s: String): Boolean = s.any { it == '\n' || it == '\r' || it.code < 0x20 }
}
