/*
 * Checks that ProjectsStore keeps all its records in whatever KeyValue it is given. Each test
 * builds a second store on the same map and reads back names, unread flags, open times, order and
 * removals.
 */
package dev.dorriro.dashboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectsStoreTest {

    /**
     * Backing map behind every store built in a test, so a fresh ProjectsStore(kv) sees what an
     * earlier one wrote. JUnit makes a new test-class instance per test, so tests never share it.
     */
    private val data = mutableMapOf<String, String>()
    private val kv = object : KeyValue {
        override fun get(key: String) = data[key]
        override fun put(key: String, value: String) { data[key] = value }
    }

    @Test
    fun rulesHoldAcrossANewStore() {
        val store = ProjectsStore(kv)
        store.add("a.dashboard.example")
        store.add("b.dashboard.example")
        store.setName("a.dashboard.example", "Alpha")
        store.markUnread("a.dashboard.example")
        store.add("a.dashboard.example") // already saved: kept as it is

        val again = ProjectsStore(kv)
        val a = again.find("a.dashboard.example")!!
        assertEquals("Alpha", a.name)
        assertTrue(a.unread)
        again.markOpened("b.dashboard.example")
        // The pause gives a a later open time than b. The assertion below then expects a, opened
        // last, to come first in all().
        Thread.sleep(2)
        again.markOpened("a.dashboard.example")
        assertFalse(again.find("a.dashboard.example")!!.unread)
        assertTrue(again.find("a.dashboard.example")!!.lastOpenedAt > 0)
        assertEquals("a.dashboard.example", again.all().first().host)

        // Marking or naming a host that was never added must not create it, so find still gives
        // null.
        again.markUnread("x.dashboard.example")
        again.setName("x.dashboard.example", "X")
        assertNull(again.find("x.dashboard.example"))
        again.remove("a.dashboard.example")
        assertEquals(listOf("b.dashboard.example"), ProjectsStore(kv).all().map { it.host })
    }

    @Test
    fun othersAreKept() {
        val others = listOf(OtherProject("b", "Beta", "https://b.dashboard.example", true))
        ProjectsStore(kv).setOthers(others)
        assertEquals(others, ProjectsStore(kv).others())
    }
}
