/*
 * A table of how NavigationRule.decide classifies a URL against the open project's host.
 */
package dev.dorriro.dashboard

import org.junit.Assert.assertEquals
import org.junit.Test

class NavigationRuleTest {

    @Test
    fun decides() {
        val project = "demo.dashboard.example"
        // The project host and its subdomains stay, as does one listed sign-in host. Other https
        // URLs go external. Some sign-in providers and any client_id query are refused. http and
        // javascript URLs are dropped.
        for ((url, expected) in listOf(
            "https://demo.dashboard.example/x" to Navigation.STAY,
            "https://accounts.demo.dashboard.example/sign-in" to Navigation.STAY,
            "https://fine-cat-1.clerk.accounts.dev/v1" to Navigation.STAY,
            "https://docs.example/" to Navigation.EXTERNAL,
            "https://accounts.google.com/" to Navigation.GOOGLE_REFUSED,
            "https://github.com/login/oauth/authorize" to Navigation.GOOGLE_REFUSED,
            "https://idp.example/start?client_id=1" to Navigation.GOOGLE_REFUSED,
            "http://demo.dashboard.example/" to Navigation.DROP,
            "javascript:alert(1)" to Navigation.DROP,
        )) assertEquals(url, expected, NavigationRule.decide(url, project))
        // A loopback project may stay on http, but only on its own port.
        assertEquals(Navigation.STAY, NavigationRule.decide("http://10.0.2.2:8080/", "10.0.2.2:8080"))
        assertEquals(Navigation.DROP, NavigationRule.decide("http://10.0.2.2:9090/", "10.0.2.2:8080"))
    }
}
