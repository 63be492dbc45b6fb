package dev.dorriro.dashboard

/** A saved dashboard, keyed by its `host[:port]`. */
data class Project(
    val host: String,
    /** Optional display name; may be null. */
    val name: String?,
    val addedAt: Long,
    val lastOpenedAt: Long,
    /** Whether the project has unread updates. */
    val unread: Boolean = false,
) {
    /** The stored name if present and non-blank, else a slug suggestion off the host. */
    fun label(suffix: String): String = name?.takeIf { it.isNotBlank() } ?: Hosts.slug(host, suffix)
}
