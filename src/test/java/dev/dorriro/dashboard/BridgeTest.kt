/*
 * Drives Bridge.handle with JSON request strings through a fake BridgeHost that records each call
 * or keeps the saved file. A reply is JSON with the request id, an ok flag and a result. For some
 * inputs handle returns null, meaning no reply at all. The tests cover the normal path of each
 * method, the checks saveFile applies to name, type and data, and the error codes.
 */
package dev.dorriro.dashboard

import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BridgeTest {

    private val calls = mutableListOf<String>()
    private var saved: Triple<String, String, ByteArray>? = null
    /**
     * Set to false to make the fake host report a failed save.
     */
    private var saveWorks = true
    private val host = object : BridgeHost {
        override fun requestPushToken() { calls += "push" }
        override fun saveFile(name: String, mime: String, bytes: ByteArray): Boolean {
            saved = Triple(name, mime, bytes)
            return saveWorks
        }
        override fun setProjectName(name: String) { calls += "name:$name" }
        override fun openExternal(url: String) { calls += "open:$url" }
        override fun setOtherProjects(projects: List<OtherProject>) { calls += "others:$projects" }
        override fun checkForUpdates() { calls += "updates" }
    }
    private val origin = "https://demo.dashboard.example"
    private val bridge = Bridge(host, origin, "0.2.0", 3)

    /**
     * Every request carries id 5, which lets error() check that the reply echoes it.
     */
    private fun call(method: String, args: JSONObject = JSONObject(), from: String = origin): JSONObject? =
        bridge.handle(JSONObject().put("id", 5).put("method", method).put("args", args).toString(), from, true)
            ?.let { JSONObject(it) }

    private fun error(method: String, args: JSONObject = JSONObject()): String {
        val reply = call(method, args)!!
        assertEquals(5, reply.getInt("id"))
        assertEquals(false, reply.getBoolean("ok"))
        return reply.getJSONObject("result").getString("error")
    }

    @Test
    fun eachMethodReplies() {
        // An origin with a trailing slash is still accepted.
        val version = call("version", from = "$origin/")!!
        assertEquals(true, version.getBoolean("ok"))
        assertEquals("0.2.0", version.getJSONObject("result").getString("version"))
        assertEquals(3, version.getJSONObject("result").getInt("code"))
        assertEquals(true, call("requestPushToken")!!.getJSONObject("result").getBoolean("pending"))
        // The name is sent with surrounding spaces, and the host receives it trimmed.
        call("setProject", JSONObject().put("name", " Demo "))
        call("openExternal", JSONObject().put("url", "https://docs.example/x"))
        // A project without a name takes its slug as its name, and current defaults to false, as
        // the expected record shows.
        call("setProjects", JSONObject().put("projects", org.json.JSONArray()
            .put(JSONObject().put("slug", "b").put("url", "https://b.dashboard.example"))))
        call("checkForUpdates")
        assertEquals(listOf(
            "push", "name:Demo", "open:https://docs.example/x",
            "others:[OtherProject(slug=b, name=b, url=https://b.dashboard.example, current=false)]", "updates",
        ), calls)
    }

    @Test
    fun saveFileKeepsAPlainMimeTypeAndACleanName() {
        val bytes = "a,b\n".toByteArray()
        // The directory parts are removed, leaving re:port.csv, and the colon becomes an
        // underscore.
        val args = JSONObject().put("name", "../x/re:port.csv").put("mime", "text/csv")
            .put("base64", Base64.getEncoder().encodeToString(bytes))
        assertEquals(true, call("saveFile", args)!!.getBoolean("ok"))
        assertEquals("re_port.csv", saved!!.first)
        assertEquals("text/csv", saved!!.second)
        assertArrayEquals(bytes, saved!!.third)
        // put returns the same JSONObject, so args keeps each change for the calls after it. A
        // type with parameters is replaced by application/octet-stream.
        call("saveFile", args.put("mime", "text/csv; charset=x"))
        assertEquals("application/octet-stream", saved!!.second)
        saveWorks = false
        assertEquals("failed", error("saveFile", args))
        // Empty base64 and undecodable base64 are both bad requests.
        assertEquals("bad_request", error("saveFile", args.put("base64", "")))
        assertEquals("bad_request", error("saveFile", args.put("base64", "A")))
        assertEquals("bad_request", error("saveFile", args.put("name", "..")))
    }

    @Test
    fun errorCodes() {
        assertEquals("bad_request", error("nope"))
        assertEquals("bad_request", error("setProject", JSONObject().put("name", "a\nb")))
        assertEquals("bad_request", error("setProjects", JSONObject().put("projects", org.json.JSONArray()
            .put(JSONObject().put("slug", "b").put("url", "http://b.dashboard.example")))))
        assertEquals("not_https", error("openExternal", JSONObject().put("url", "http://docs.example")))
        // A foreign origin, the flag set to false and a missing id each give no reply.
        assertNull(call("version", from = "https://evil.example"))
        assertNull(bridge.handle("""{"id":1,"method":"version"}""", origin, false))
        assertNull(bridge.handle("""{"method":"version"}""", origin, true))

        // A message longer than MAX_MESSAGE_CHARS is refused as too_large, yet the id 12 near its
        // start still reaches the reply.
        val huge = """{"id":12,"method":"saveFile","args":{"base64":"""" +
            "A".repeat(Bridge.MAX_MESSAGE_CHARS) + "\"}}"
        assertEquals("""{"id":12,"ok":false,"result":{"error":"too_large"}}""", bridge.handle(huge, origin, true))
        // The id sits after 5000 filler characters and is still found. With no id at all,
        // errorFromPrefix returns null.
        val tailOnly = "x".repeat(5000) + """"id": 9}"""
        assertEquals(9, JSONObject(bridge.errorFromPrefix(tailOnly, "failed")!!).getInt("id"))
        assertNull(bridge.errorFromPrefix("x".repeat(5000), "failed"))
    }
}
