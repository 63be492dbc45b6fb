/*
 * Specifies what Hosts accepts: addresses that reduce to one project host under the suffix, single
 * DNS labels, and a loopback address only when allowed. It also covers the URLs built from a host.
 */
package dev.dorriro.dashboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HostsTest {

    private val suffix = "dashboard.example"

    @Test
    fun parseTakesSlugHostUrlAndLink() {
        for (input in listOf(
            "demo", " demo.dashboard.example ", "https://demo.dashboard.example",
            "https://Demo.Dashboard.Example/", "dorriro-dashboard://add?host=demo",
            "dorriro-dashboard://add?x=1&host=demo.dashboard.example",
        )) assertEquals(input, "demo.dashboard.example", Hosts.parse(input, suffix))
        // Rejected: plain http, any path, query, port or user info, foreign domains, and links
        // without a host or with another path.
        for (input in listOf(
            "", "http://demo.dashboard.example", "demo/path", "demo?x", "other.example",
            "https://demo.dashboard.example:8443", "https://u@demo.dashboard.example",
            "dorriro-dashboard://add?x=1", "dorriro-dashboard://open?host=demo",
        )) assertNull(input, Hosts.parse(input, suffix))
    }

    @Test
    fun hostAcceptsOneDnsLabel() {
        assertEquals("a.dashboard.example", Hosts.host("a", suffix))
        assertEquals("my-app2.dashboard.example", Hosts.host("My-App2", suffix))
        assertEquals("${"a".repeat(63)}.dashboard.example", Hosts.host("a".repeat(63), suffix))
        // A label over 63 characters, with a hyphen at either end, with an underscore or a dot, or
        // empty, gets null. Valid labels are lowercased.
        for (bad in listOf("a".repeat(64), "-demo", "demo-", "de_mo", "a.b.dashboard.example", ""))
            assertNull(bad, Hosts.host(bad, suffix))
    }

    @Test
    fun loopbackOnlyWhenAllowed() {
        assertTrue(Hosts.isLoopback("10.0.2.2:8080"))
        // Port 0 does not count as loopback.
        assertFalse(Hosts.isLoopback("10.0.2.2:0"))
        assertFalse(Hosts.isLoopback("10.0.2.3"))
        // The same http address parses only with allowLoopback, and its health URL keeps http.
        assertEquals("10.0.2.2:8080", Hosts.parse("http://10.0.2.2:8080", suffix, allowLoopback = true))
        assertNull(Hosts.parse("http://10.0.2.2:8080", suffix))
        assertEquals("http://10.0.2.2:8080/_factory/health", Hosts.healthUrl("10.0.2.2:8080"))
        assertEquals(
            "https://demo.dashboard.example/_factory/dashboard?ticket=7",
            Hosts.dashboardUrl("demo.dashboard.example", "7"),
        )
    }
}
