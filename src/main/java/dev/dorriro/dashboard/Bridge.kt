/*
 * Decodes JSON messages from the web page, runs the named method against a BridgeHost and encodes
 * the reply. handle accepts only main-frame messages whose origin matches once trailing slashes
 * are ignored. It parses the id, method and args and passes them to dispatch. dispatch validates
 * arguments and throws BadRequest with an error code, which handle turns into a reply with ok
 * false and result.error set to that code. A message that is too large or exhausts memory while
 * parsing still gets an error reply, provided errorFromPrefix finds a numeric id in its raw text.
 */
package dev.dorriro.dashboard

import java.net.URI
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dispatch for the page's `window.FactoryDashboardApp` bridge.
 *
 * Methods: requestPushToken(), saveFile(name,mime,base64), version(),
 * setProject(name), openExternal(url), setProjects(projects),
 * checkForUpdates().
 */
class Bridge(
    private val host: BridgeHost,
    private val origin: String,
    private val versionName: String,
    private val versionCode: Int
) {

    /**
     * Returns the reply JSON text, or null when nothing should be sent back. Null covers wrong
     * frame, wrong origin, unparsable JSON and a missing or non-numeric id.
     */
    fun handle(message: String, messageOrigin: String, isMainFrame: Boolean): String? {
        if (!isMainFrame) return null
        if (messageOrigin.trimEnd('/') != origin.trimEnd('/')) return null
        // Oversized text is never parsed. Its id is looked for only by text search.
        if (message.length > MAX_MESSAGE_CHARS) return errorFromPrefix(message, "too_large")

        val root: JSONObject
        val id: Number
        val methodName: String
        val args: JSONObject
        try {
            root = JSONObject(message)
            // The id must be a JSON number, so "id":"7" as a string produces no reply at all.
            id = root.opt("id") as? Number ?: return null
            methodName = root.optString("method", "")
            args = root.optJSONObject("args") ?: JSONObject()
        } catch (_: OutOfMemoryError) {
            return errorFromPrefix(message, "failed")
        } catch (_: Exception) {
            return null
        }

        return try {
            // Whatever dispatch returns becomes the result field of a reply with ok true.
            reply(id, true, dispatch(methodName, args))
        } catch (e: BadRequest) {
            reply(id, false, JSONObject().put("error", e.code))
        } catch (_: OutOfMemoryError) {
            reply(id, false, JSONObject().put("error", "failed"))
        }
    }

    /** Builds an error reply from an id found near the start or end of a message we declined to decode. */
    fun errorFromPrefix(message: String, code: String): String? {
        // Only the first 4096 and last 512 characters are scanned, which bounds the regex work on
        // huge messages. For a short message, both slices cover the whole text.
        val head = message.substring(0, minOf(message.length, 4096))
        val tail = message.substring(maxOf(0, message.length - 512))
        // the tail is searched only when the head holds no id
        val match = ID.find(head) ?: ID.find(tail)
        // An id too long for a Long fails toLongOrNull, and then no reply is built.
        val id = match?.groupValues?.get(1)?.toLongOrNull() ?: return null
        return reply(id, false, JSONObject().put("error", code))
    }

    private fun dispatch(method: String, args: JSONObject): JSONObject {
        when (method) {
            "version" -> return JSONObject()
                .put("app", "dashboard")
                .put("version", versionName)
                .put("code", versionCode)
                .put("bridge", PROTOCOL)
            "requestPushToken" -> {
                // The reply only reports pending. pushTokenEvent in the companion builds the
                // separate push-token event text.
                host.requestPushToken()
                return JSONObject().put("pending", true)
            }
            "saveFile" -> {
                // A null from FileNames.clean means the name was rejected.
                val name = FileNames.clean(args.optString("name", ""))
                    ?: throw BadRequest("bad_request")
                // The mime must look like type/subtype built from token characters, ignoring case.
                // For example, "text/plain" is kept, while "text" or "text/ plain" becomes
                // application/octet-stream.
                val mime = args.optString("mime", "")
                    .takeIf { it.matches(Regex("[a-z0-9][a-z0-9!#$&^_.+-]*/[a-z0-9][a-z0-9!#$&^_.+-]*", RegexOption.IGNORE_CASE)) }
                    ?: "application/octet-stream"
                val b64 = args.optString("base64", "")
                if (b64.isEmpty()) throw BadRequest("bad_request")
                // cheap upper bound on the decoded size before decoding; the length cannot overflow long
                if (b64.length.toLong() / 4 * 3 > 26_214_403L) {
                    throw BadRequest("too_large")
                }
                // The strict decoder is tried first. The MIME decoder is the fallback: it skips
                // line breaks and other characters outside the alphabet. If both fail, the result
                // is bad_request.
                val data = runCatching { Base64.getDecoder().decode(b64) }.getOrNull()
                    ?: runCatching { Base64.getMimeDecoder().decode(b64) }.getOrNull()
                    ?: throw BadRequest("bad_request")
                // This exact check on the decoded size backs up the estimate above.
                if (data.size > FileNames.MAX_DECODED_BYTES) throw BadRequest("too_large")
                if (!host.saveFile(name, mime, data)) throw BadRequest("failed")
                return JSONObject()
            }
            "setProject" -> {
                val name = args.optString("name", "").trim()
                // After trimming, the name is rejected when empty, when longer than MAX_NAME, or
                // when it contains a control character below 0x20 such as a tab or newline.
                if (name.isEmpty() || name.length > MAX_NAME || name.any { it.code < 0x20 }) {
                    throw BadRequest("bad_request")
                }
                host.setProjectName(name)
                return JSONObject()
            }
            "openExternal" -> {
                val url = args.optString("url", "")
                if (!url.startsWith("https://") ||
                    runCatching { URI(url).host }.getOrNull().isNullOrEmpty()
                ) throw BadRequest("not_https")
                host.openExternal(url)
                return JSONObject()
            }
            "setProjects" -> {
                val arr = args.optJSONArray("projects") ?: throw BadRequest("bad_request")
                host.setOtherProjects(parseProjects(arr))
                return JSONObject()
            }
            "checkForUpdates" -> {
                host.checkForUpdates()
                return JSONObject()
            }
            else -> throw BadRequest("bad_request")
        }
    }

    private fun parseProjects(arr: JSONArray): List<OtherProject> {
        // More than MAX_PROJECTS entries rejects the whole list, not just the extra entries.
        if (arr.length() > MAX_PROJECTS) throw BadRequest("bad_request")
        val out = mutableListOf<OtherProject>()
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: throw BadRequest("bad_request")
            val slug = item.optString("slug", "")
            // An overlong name is cut to MAX_NAME rather than rejected. An empty name falls back
            // to the slug below.
            val name = item.optString("name", "").take(MAX_NAME)
            val url = item.optString("url", "")
            if (slug.isEmpty() || !url.startsWith("https://")) throw BadRequest("bad_request")
            out += OtherProject(
                slug,
                name.ifEmpty { slug },
                url,
                item.optBoolean("current", false)
            )
        }
        return out
    }

    /**
     * The id is typed Any, so it accepts both the parsed Number and the Long found by
     * errorFromPrefix.
     */
    private fun reply(id: Any, ok: Boolean, result: JSONObject): String =
        JSONObject()
            .put("id", id)
            .put("ok", ok)
            .put("result", result)
            .toString()

    /**
     * Carries the error code from dispatch to handle. Being private, it never leaves this class.
     */
    private class BadRequest(val code: String) : Exception(code)

    companion object {
        const val OBJECT_NAME = "FactoryDashboardApp"
        const val PROTOCOL = 2
        const val MAX_MESSAGE_CHARS = 34960725
        const val MAX_PROJECTS = 50
        const val MAX_NAME = 80
        // Captures the digits after an "id" key, allowing spaces around the colon. For example,
        // "id" : 42 gives 42. A negative id does not match.
        private val ID = Regex("\"id\"\\s*:\\s*(\\d+)")

        /** JSON event carrying a push token, or the reason when the token is empty. */
        fun pushTokenEvent(token: String, why: String? = null): String = JSONObject()
            .put("event", "push-token")
            .put("token", token)
            .apply { if (token.isEmpty()) put("why", why ?: "error") }
            .toString()
    }
}
