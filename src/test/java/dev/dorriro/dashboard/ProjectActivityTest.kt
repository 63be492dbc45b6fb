/*
 * Robolectric tests of the single-project screen, each opened through ProjectActivity.intent for a
 * host the store already holds. They reach the WebView's clients and listeners through shadows and
 * call them as the system would: load errors, link taps, file choosing and downloads. Bridge calls
 * use a Bridge wired to the activity itself, so their effects land on the screen, the store and
 * MediaStore. Leaving the screen, by Back or by removing the project, must return to the list with
 * from_project set and finish.
 */
package dev.dorriro.dashboard

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProjectActivityTest {

    private val host = "demo.dashboard.example"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created per test instance, so host is saved before each test opens the screen. setName and
     * find below act only on a saved host.
     */
    private val store = Prefs.store(app).apply { add(host) }

    private fun open(ticket: String? = null): ProjectActivity =
        Robolectric.buildActivity(ProjectActivity::class.java, ProjectActivity.intent(app, host, ticket))
            .setup().get()

    private fun web(activity: Activity) = activity.findViewById<WebView>(R.id.web)

    /**
     * A main-frame GET with a gesture, which is enough for the client callbacks under test.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun assertBackToList(activity: Activity) {
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ProjectsActivity::class.java.name, next.component!!.className)
        // from_project stops the list from reopening the last project, which would bring this
        // screen straight back.
        assertTrue(next.getBooleanExtra("from_project", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun opensTheDashboardUnderItsLabelWithOfflineRetryAndBack() {
        store.setName(host, "Demo")
        val activity = open("42")
        // The ticket goes only into the first URL. The retry below loads the dashboard URL without
        // it.
        assertEquals("https://$host/_factory/dashboard?ticket=42", shadowOf(web(activity)).lastLoadedUrl)
        assertEquals("Demo", activity.findViewById<TextView>(R.id.title).text)
        // Opening the screen marks the project opened.
        assertTrue(store.find(host)!!.lastOpenedAt > 0)

        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed main-frame load shows the offline panel, titled with the project label.
        shadowOf(web(activity)).webViewClient.onReceivedError(web(activity), request("https://$host/"), error)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.offline).visibility)
        assertEquals("Demo is offline", activity.findViewById<TextView>(R.id.offline_title).text)
        activity.findViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.offline).visibility)
        assertEquals("https://$host/_factory/dashboard", shadowOf(web(activity)).lastLoadedUrl)

        activity.onBackPressedDispatcher.onBackPressed()
        assertBackToList(activity)
    }

    @Test
    fun navigationStaysLeavesOrIsRefused() {
        val activity = open()
        val web = web(activity)
        val client = shadowOf(web).webViewClient
        // false keeps a same-host page in the WebView; true means the app handled the link itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://$host/tickets/1")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://docs.example/page")))
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://docs.example/page", external.dataString)
        // A refused sign-in is consumed without starting anything and is explained by a toast.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://accounts.google.com/o/oauth2/auth")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(app.getString(R.string.project_google_refused), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileChooserSendsTheAcceptedTypesAndReturnsThePickedFiles() {
        val activity = open()
        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            // One accept string holds two comma-separated entries, one of them a file extension.
            override fun getAcceptTypes() = arrayOf("image/png, .pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        assertTrue(shadowOf(web(activity)).webChromeClient
            .onShowFileChooser(web(activity), ValueCallback { picked = it }, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.intent.action)
        // The entries are split and trimmed, and .pdf is mapped to its MIME type.
        assertArrayEquals(
            arrayOf("image/png", "application/pdf"),
            chooser.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES),
        )
        // MODE_OPEN_MULTIPLE becomes EXTRA_ALLOW_MULTIPLE on the chooser intent.
        assertTrue(chooser.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val file = Uri.parse("content://docs/1")
        // A result with a single data URI reaches the page as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)
    }

    @Test
    fun downloadsWithoutABridgeGoThroughDownloadManager() {
        val activity = open()
        // Without a bridge, downloads go to DownloadManager.
        assertFalse(activity.bridgeAvailable)
        val listener = shadowOf(web(activity)).downloadListener
        // The name comes from Content-Disposition and is cleaned like bridge file names, so the
        // colon becomes an underscore.
        listener.onDownloadStart("https://$host/files/report.csv", "UA", "attachment; filename=\"re:port.csv\"", "text/csv", 4)
        val manager = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Exactly one request is queued for the same-host file.
        assertEquals(1, manager.requestCount)
        val queued = manager.getRequest(0)
        assertEquals("re_port.csv", shadowOf(queued).title)
        assertEquals("text/csv", shadowOf(queued).mimeType)

        // A file from another host queues nothing and shows a failure toast.
        listener.onDownloadStart("https://other.example/x.csv", "UA", "", "text/csv", 4)
        assertEquals(1, manager.requestCount)
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bridgeRequestsReachTheActivity() {
        val activity = open()
        // The activity itself is the BridgeHost, with the origin matching the project's https
        // address.
        val bridge = Bridge(activity, "https://$host", "0.2.0", 3)
        fun call(method: String, args: JSONObject) = JSONObject(
            bridge.handle(JSONObject().put("id", 1).put("method", method).put("args", args).toString(), "https://$host", true)!!,
        )
        call("setProject", JSONObject().put("name", "Renamed"))
        // The looper is drained so that posted UI work has run before the title is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Renamed", activity.findViewById<TextView>(R.id.title).text)
        assertEquals("Renamed", store.find(host)!!.name)

        call("setProjects", JSONObject().put("projects", org.json.JSONArray()
            .put(JSONObject().put("slug", "b").put("name", "Beta").put("url", "https://b.dashboard.example"))))
        // setProjects goes straight to the store, replacing the list that the list screen filters.
        assertEquals("Beta", store.others().single().name)

        val saved = call("saveFile", JSONObject().put("name", "notes.txt").put("mime", "text/plain")
            .put("base64", Base64.getEncoder().encodeToString("hi".toByteArray())))
        assertTrue(saved.getBoolean("ok"))
        val columns = arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.MIME_TYPE)
        app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use {
            // moveToLast takes the newest Downloads row, the one this save just inserted.
            assertTrue(it.moveToLast())
            assertEquals("notes.txt", it.getString(1))
            assertEquals("text/plain", it.getString(2))
            val file = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0))
            assertEquals("hi", app.contentResolver.openInputStream(file)!!.use { s -> s.readBytes().decodeToString() })
        }

        call("openExternal", JSONObject().put("url", "https://docs.example/"))
        assertEquals("https://docs.example/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun removeClearsSiteDataAndTheEntry() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://$host", "sid=1")
        val activity = open()

        activity.findViewById<View>(R.id.more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The popup is driven through its shadow's listener, then through the confirm dialog's
        // positive button.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_remove))
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Drained so that any posted work of the removal has run before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(store.find(host))
        // Cookies for the project's origin are cleared as part of removal.
        assertNull(cookies.getCookie("https://$host"))
        assertTrue(shadowOf(web(activity)).wasClearCacheCalled())
        // With no name saved, the toast names the project by its slug.
        assertEquals("demo removed", ShadowToast.getTextOfLatestToast())
        assertBackToList(activity)
    }
}
