/*
 * Builds the cookie-expiry strings used to clear site and Clerk sign-in cookies. targets lists the
 * URLs to clear: the origin, then the https project URL when it differs, then each Clerk host in
 * sorted order. Project targets cover the project host and its parent domain, with the parent
 * marked as shared. For one cookie name and target, expiries produces a host-only expiry plus
 * Domain variants with and without a leading dot.
 */
package dev.dorriro.dashboard

object SiteData {

    private val CLERK_COOKIE =
        Regex("^(__client_uat|__session|__refresh|__client|__clerk_db_jwt|clerk_active_context)(_[A-Za-z0-9]+)?$")

    data class Target(
        val url: String,
        val domains: List<String>,
        val secure: Boolean,
        val shared: Set<String> = emptySet(),
    )

    // Parent domain of a non-numeric host, or null when the host is an IP or has no multi-label parent.
    fun parent(host: String): String? {
        // The port is dropped first. For example, "app.example.com:8080" gives "example.com",
        // while "example.com" gives null because "com" has no dot.
        val h = host.substringBefore(':')
        if (h.any { !(it.isDigit() || it == '.') }) {
            val rest = h.substringAfter('.', "")
            if (rest.count { it == '.' } >= 1) return rest
        }
        return null
    }

    fun isClerkFapi(host: String, projectHost: String): Boolean =
        host.endsWith(".clerk.accounts.dev") ||
            host.endsWith(".accounts.dev") ||
            host == "clerk.$projectHost" ||
            host == "accounts.$projectHost"

    fun targets(projectHost: String, origin: String, clerkHosts: Set<String>): List<Target> {
        val project = projectHost.substringBefore(':')
        val parent = parent(projectHost)
        val allDomains = listOfNotNull(project, parent)
        val shared = listOfNotNull(parent).toSet()
        val out = mutableListOf<Target>()
        out.add(Target(url = origin, domains = allDomains, secure = origin.startsWith("https://"), shared = shared))
        if (origin != "https://$project") {
            out.add(Target(url = "https://$project", domains = allDomains, secure = true, shared = shared))
        }
        clerkHosts.sorted().forEach { h ->
            out.add(Target(url = "https://$h", domains = listOf(h), secure = true))
        }
        return out
    }

    fun isClerkCookie(name: String): Boolean = CLERK_COOKIE.matches(name)

    fun expiries(name: String, t: Target): List<String> {
        val tail = "; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT" +
            (if (t.secure) "; Secure" else "")
        // The first entry has no Domain attribute, so it matches a host-only cookie on the target
        // URL.
        val out = mutableListOf("$name=$tail")
        t.domains.forEach { d ->
            // Shared parent domains are only cleared for Clerk cookies.
            if (d in t.shared && !isClerkCookie(name)) return@forEach
            out.add("$name=; Domain=$d$tail")
            out.add("$name=; Domain=.$d$tail")
        }
        return out
    }
}
