/*
 * Decides what the in-app browser does with a URL: drop it, stay in-app, refuse it as a sign-in or
 * OAuth entry point, or treat it as external. `decide` parses the URL and then runs ordered
 * checks. Malformed input and the scheme rules come first, then the exact first-party authority,
 * then known sign-in hosts, then Clerk domains, then OAuth-looking paths and queries. The first
 * check that matches wins. `isClerkHost` and `looksLikeOAuth` are public helpers that `decide`
 * also uses.
 */
package dev.dorriro.dashboard

import java.net.URI

/**
 * Where the in-app browser is allowed to go.
 *
 * Sign-in through Clerk is an ordinary top-level navigation from the dashboard host to a
 * Clerk-hosted domain (`accounts.<project>`, the custom `clerk.` subdomain, or Clerk's own
 * `*.clerk.accounts.dev`), and back again. That flow stays in-app. Known identity-provider
 * sign-in pages and other OAuth entry points are refused.
 *
 * Kept free of any `android.*` type, including `Uri`, so it runs on a plain JVM.
 */
object NavigationRule {

    // Clerk-hosted domains that must stay addressable in the sign-in flow itself.
    private val CLERK_SUFFIXES = listOf(".clerk.accounts.dev", ".accounts.dev")

    // Identity-provider sign-in hosts that are refused in the embedded browser.
    private val SIGN_IN_HOSTS = setOf(
        "accounts.google.com",
        "appleid.apple.com",
        "login.microsoftonline.com",
        "login.live.com",
    )

    // Path segments and query parameters that mark the start of an OAuth flow.
    private val OAUTH_PATH = Regex("""/(oauth2?|authorize|login/oauth|sso|openid)(/|$)""", RegexOption.IGNORE_CASE)
    /**
     * The match must start the query or follow `&`, so `a=1&client_id=x` matches but
     * `xclient_id=x` does not.
     */
    private val OAUTH_QUERY = Regex("""(^|&)(redirect_uri|client_id)=""", RegexOption.IGNORE_CASE)

    /**
     * Decide what the in-app browser does with [url]. [projectHost] is the `host[:port]` of the
     * dashboard being opened — the one origin treated as first-party.
     */
    fun decide(url: String, projectHost: String): Navigation {
        // A string that `URI` cannot parse throws; that is caught here and the URL is dropped.
        val uri = runCatching { URI(url) }.getOrNull() ?: return Navigation.DROP

        // Relative URLs have no scheme and are dropped; opaque ones such as `mailto:` have no host
        // and are dropped on the next line.
        val scheme = uri.scheme?.lowercase() ?: return Navigation.DROP
        val host = uri.host?.lowercase() ?: return Navigation.DROP
        // The authority keeps an explicit port (`example.com:8080`); `host` alone would not, and
        // the first-party comparison has to distinguish two projects on the same machine.
        val authority = uri.rawAuthority?.lowercase() ?: return Navigation.DROP
        // Lowercased so that it compares with the lowercased authority; a port in it stays part of
        // the comparison.
        val first = projectHost.lowercase()

        // A loopback project may use cleartext http, but only for the exact authority being opened.
        if (Hosts.isLoopback(first) && scheme == "http") {
            return if (authority == first) Navigation.STAY else Navigation.DROP
        }
        // Everything else must be https.
        if (scheme != "https") return Navigation.DROP

        if (authority == first) return Navigation.STAY

        // Known sign-in hosts are refused before the Clerk and OAuth checks below.
        if (host in SIGN_IN_HOSTS) return Navigation.GOOGLE_REFUSED
        // A GitHub URL is refused only for `/login` paths such as `/login/oauth/authorize`; other
        // GitHub pages fall through to the later checks.
        if (host == "github.com" && (uri.path ?: "").startsWith("/login")) {
            return Navigation.GOOGLE_REFUSED
        }
        // A Clerk-hosted sign-in domain is an ordinary place to go. It is not refused.
        if (isClerkHost(host, first)) return Navigation.STAY
        // This runs after the Clerk check, so an OAuth-shaped URL on a Clerk domain still stays
        // in-app.
        if (looksLikeOAuth(uri)) return Navigation.GOOGLE_REFUSED

        // Any remaining https URL on another host is reported as external.
        return Navigation.EXTERNAL
    }

    /** A URL that starts an OAuth handshake elsewhere rather than displaying anything here. */
    fun looksLikeOAuth(uri: URI): Boolean {
        // Matches whole segments only: `/oauth2/token` and `/sso` match, but `/oauthx` does not.
        if (OAUTH_PATH.containsMatchIn(uri.path ?: "")) return true
        return OAUTH_QUERY.containsMatchIn(uri.rawQuery ?: "")
    }

    /**
     * Whether [host] is a Clerk sign-in domain: either Clerk's own shared `*.clerk.accounts.dev`
     * / `*.accounts.dev` domains, or a `clerk.` / `accounts.` subdomain of [projectHost].
     */
    fun isClerkHost(host: String, projectHost: String): Boolean {
        // Shared domains match by suffix, for example `foo.clerk.accounts.dev`.
        if (CLERK_SUFFIXES.any { suffix -> host.endsWith(suffix) }) return true
        // With project `example.com`, only `clerk.example.com` and `accounts.example.com` match
        // here.
        return host == "clerk.$projectHost" || host == "accounts.$projectHost"
    }
}
