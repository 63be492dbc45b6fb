/*
 * Robolectric tests for push notices. They cover the messaging service turning a data message for
 * a saved project into a notification, fresh tokens reaching an open project page, and token
 * requests going through the permission prompt and then Firebase. They also check payload
 * validation and each branch of PushFlow against a recording fake PushEnv. Every test starts with
 * the demo host saved and inspects posted notifications through the shadow notification manager.
 * Steps that post to the main thread are followed by idle(), so their effects exist before the
 * asserts run.
 */
package dev.dorriro.dashboard

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.webkit.JavaScriptReplyProxy
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app = RuntimeEnvironment.getApplication()
    private val host = "demo.dashboard.example"
    /**
     * Saves the test host, so pushes naming it count as a saved project.
     */
    private val store = Prefs.store(app).apply { add(host) }
    private val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val idle = { shadowOf(Looper.getMainLooper()).idle() }

    private fun push(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(DashboardMessagingService::class.java).create().get()
        // The message id comes from the argument array's identity hash, so it usually differs
        // between calls.
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m${data.hashCode()}")
        data.forEach { (k, v) -> intent.putExtra(k, v) }
        // Delivers the intent through the service, the way the messaging library hands over a
        // received message.
        service.handleIntent(intent)
        idle()
    }

    /** A project page with the reply channel a real WebView's message listener would hand it. */
    private fun page(): Pair<ProjectActivity, MutableList<JSONObject>> {
        val activity = Robolectric.buildActivity(ProjectActivity::class.java, ProjectActivity.intent(app, host)).setup().get()
        val events = mutableListOf<JSONObject>()
        // Sets the private replyProxy field by reflection, so everything the activity posts to the
        // page lands in events as parsed JSON. Renaming that field breaks these tests.
        ProjectActivity::class.java.getDeclaredField("replyProxy").apply { isAccessible = true }
            .set(activity, object : JavaScriptReplyProxy() {
                override fun postMessage(message: String) { events += JSONObject(message) }
            })
        return activity to events
    }

    private fun requestToken(activity: ProjectActivity) {
        // The call is made from the same origin the bridge was built with.
        Bridge(activity, "https://$host", "0.2.0", 3)
            .handle("""{"id":1,"method":"requestPushToken","args":{}}""", "https://$host", true)
        idle()
    }

    @Test
    fun aMessageForASavedProjectBecomesANotice() {
        // Confirms the manifest registers the service for the MESSAGING_EVENT action, which is how
        // Firebase finds it.
        val registered = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(DashboardMessagingService::class.java.name, registered.single().serviceInfo.name)

        // The first push names a host that isn't saved, and the second carries the non-numeric
        // ticket x1. The assertion below requires both to be dropped without a notice.
        push("v" to "1", "type" to "factory.dashboard", "host" to "other.dashboard.example", "title" to "T", "body" to "B")
        push("v" to "1", "type" to "factory.dashboard", "host" to host, "title" to "T", "body" to "B", "ticket" to "x1")
        assertEquals(0, notices.size())

        push("v" to "1", "type" to "factory.dashboard", "host" to host, "title" to "Ticket 42", "body" to "New comment", "ticket" to "42")
        assertTrue(store.find(host)!!.unread)
        // The notice is tagged with the host and uses id 1. Its content intent opens
        // ProjectActivity on that host and ticket.
        val notice = notices.getNotification(host, 1)
        assertEquals(Notices.CHANNEL, notice.channelId)
        val open = shadowOf(notice.contentIntent).savedIntent
        assertEquals(ProjectActivity::class.java.name, open.component!!.className)
        assertEquals(host, open.getStringExtra(ProjectActivity.EXTRA_HOST))
        assertEquals("42", open.getStringExtra(ProjectActivity.EXTRA_TICKET))
    }

    @Test
    fun aNewTokenReachesTheOpenPage() {
        val (_, events) = page()
        // A token refresh while a page is open must reach it as a single push-token event.
        Robolectric.buildService(DashboardMessagingService::class.java).create().get().onNewToken("tok-1")
        idle()
        assertEquals("push-token", events.single().getString("event"))
        assertEquals("tok-1", events.single().getString("token"))
    }

    @Test
    fun tokenRequestAsksForThePermissionOnceThenGoesToFirebase() {
        val (activity, events) = page()
        requestToken(activity)
        val prompt = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, prompt.requestedPermissions.single())
        // -1 is PackageManager.PERMISSION_DENIED, so the page must be told no_permission.
        activity.onRequestPermissionsResult(Push.PERMISSION_REQUEST, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(-1))
        idle()
        assertEquals("no_permission", events.last().getString("why"))
        // A second request after a refusal must not prompt again (the same request object is still
        // the last one). It adds just one more event, two in all.
        requestToken(activity)
        assertSame(prompt, shadowOf(activity).lastRequestedPermission)
        assertEquals(2, events.size)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        requestToken(activity)
        // Firebase answers on another thread, so this polls for up to about ten seconds (400 × 25
        // ms), idling the looper each round, until a third event arrives.
        for (i in 0 until 400) {
            if (events.size > 2) break
            Thread.sleep(25)
            idle()
        }
        // the real library, with the app's placeholder configuration, refuses the app id
        assertNotNull(FirebaseMessaging.getInstance())
        // The refused request reaches the page as an empty token with why set to error.
        assertEquals("", events.last().getString("token"))
        assertEquals("error", events.last().getString("why"))
    }

    @Test
    fun payloadRules() {
        // The host comes in mixed case and still matches the saved lower-case host; the notice
        // carries the lower-case form and empty ticket fields.
        val ok = mapOf("v" to "1", "type" to "factory.dashboard", "host" to "Demo.Dashboard.Example", "title" to "T", "body" to "B")
        assertEquals(PushNotice(host, "T", "B", "", ""), PushPayload.parse(ok, listOf(host)))
        assertEquals("123", PushPayload.parse(ok + ("ticket" to "123"), listOf(host))!!.ticket)
        // Each case breaks one rule: version other than 1, wrong type, missing host or title,
        // blank body, title over 80 characters, body with a line break, ticket over 12 digits.
        for (bad in listOf(
            ok + ("v" to "2"), ok + ("type" to "x"), ok - "host", ok - "title", ok + ("body" to " "),
            ok + ("title" to "a".repeat(81)), ok + ("body" to "a\nb"), ok + ("ticket" to "1".repeat(13)),
        )) assertNull(bad.toString(), PushPayload.parse(bad, listOf(host)))
        // A valid payload whose host is not in the given list also gives null.
        assertNull(PushPayload.parse(ok, listOf("other.dashboard.example")))
    }

    @Test
    fun flowBranchesAndErrors() {
        // Fake PushEnv that records calls in log. markAsked flips asked so later checks see it,
        // and token resolves synchronously from the given Result.
        class Env(var needs: Boolean, var asked: Boolean, val ready: Boolean, val outcome: Result<String>) : PushEnv {
            val log = mutableListOf<String>()
            override fun needsPermission() = needs
            override fun asked() = asked
            override fun markAsked() { asked = true; log += "marked" }
            override fun requestPermission() { log += "prompt" }
            override fun firebaseReady() = ready
            override fun token(onToken: (String) -> Unit, onFailure: (Throwable) -> Unit) =
                outcome.fold(onToken, onFailure)
            override fun send(token: String, why: String?) { log += "send:$token:$why" }
        }
        // Runs one step on a fresh PushFlow and returns the log it produced.
        fun run(env: Env, step: (PushFlow) -> Unit) = env.log.also { step(PushFlow(env)) }

        // Asking for the first time when permission is needed marks the request as asked before
        // prompting. After that, an already-asked request sends no_permission with an empty token.
        // No permission needed sends the token with a null why, and Firebase not ready sends
        // error.
        assertEquals(listOf("marked", "prompt"), run(Env(true, false, true, Result.success("t"))) { it.request() })
        assertEquals(listOf("send::no_permission"), run(Env(true, true, true, Result.success("t"))) { it.request() })
        assertEquals(listOf("send:t:null"), run(Env(false, false, true, Result.success("t"))) { it.request() })
        assertEquals(listOf("send::error"), run(Env(false, false, false, Result.success("t"))) { it.request() })
        // A granted permission result goes on to send the token; a refused one sends
        // no_permission.
        assertEquals(listOf("send:t:null"), run(Env(true, true, true, Result.success("t"))) { it.onPermissionResult(true) })
        assertEquals(listOf("send::no_permission"), run(Env(true, true, true, Result.success("t"))) { it.onPermissionResult(false) })
        assertEquals(listOf("send::no_play_services"),
            run(Env(false, false, true, Result.failure(IOException("SERVICE_NOT_AVAILABLE")))) { it.request() })

        // classify also checks an exception's cause. A nested MISSING_INSTANCEID_SERVICE, a
        // play-services-missing message and AUTHENTICATION_FAILED give no_play_services, while
        // other failures such as TIMEOUT give error.
        assertEquals("no_play_services", PushErrors.classify(IOException("x", IOException("MISSING_INSTANCEID_SERVICE"))))
        assertEquals("no_play_services", PushErrors.classify(IllegalStateException("google play services missing")))
        assertEquals("no_play_services", PushErrors.classify(IOException("AUTHENTICATION_FAILED")))
        assertEquals("error", PushErrors.classify(IOException("TIMEOUT")))
    }
}
