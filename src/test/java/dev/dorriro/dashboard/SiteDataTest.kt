/*
 * Checks how SiteData plans clearing a project's site data: which URLs to clear, which cookie
 * domains each one covers, and the expiring cookie strings written for each cookie name.
 */
package dev.dorriro.dashboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SiteDataTest {

    @Test
    fun sharedParentIsClearedOnlyForClerkCookies() {
        // An IP address with a port has no parent domain.
        assertNull(SiteData.parent("127.0.0.1:8080"))
        val targets = SiteData.targets("demo.dashboard.example", "https://demo.dashboard.example", setOf("x.clerk.accounts.dev"))
        assertEquals(listOf("https://demo.dashboard.example", "https://x.clerk.accounts.dev"), targets.map { it.url })
        val project = targets[0]
        assertEquals(listOf("demo.dashboard.example", "dashboard.example"), project.domains)
        // An ordinary cookie gets three expiry strings. A name with the __session_ prefix plus a
        // suffix gets five, reaching the shared parent domain too, while the bare prefix gets only
        // three.
        assertEquals(3, SiteData.expiries("sid", project).size)
        assertEquals(5, SiteData.expiries("__session_abc1", project).size)
        assertEquals(3, SiteData.expiries("__session_", project).size)
        assertEquals(
            "sid=; Domain=demo.dashboard.example; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure",
            SiteData.expiries("sid", project)[1],
        )
        assertEquals(listOf("x.clerk.accounts.dev"), targets[1].domains)
    }
}
