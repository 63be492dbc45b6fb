/*
 * Shows one stored project's web dashboard in a WebView and ties it to the app. onCreate and
 * onNewIntent check the host against ProjectsStore, setUpWebView configures settings, clients and
 * the bridge, and load navigates to Hosts.dashboardUrl. Page messages reach a Bridge through a
 * WebMessageListener scoped to the project's origin; Bridge calls back the BridgeHost methods
 * here, and replies return through the proxy kept in replyProxy. Changing host means recomputing
 * origin and re-running installBridge, and the clerkHosts collected while pages load are read back
 * when the project is removed. Removal runs confirmRemove, then remove, an optional page hook,
 * clearSiteData and finally the store entry.
 */
package dev.dorriro.dashboard

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.dgordon.sideload.updater.Updater

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

import org.json.JSONException

/**
 * Shows one project's dashboard in a WebView below a small header (title,
 * back, menu) with an offline screen. Navigation is filtered through
 * NavigationRule, the page bridge only accepts the project's origin, and
 * "Remove project" clears the site data and the saved entry.
 */
class ProjectActivity : AppCompatActivity(), BridgeHost {

    /**
     * Key for every ProjectsStore lookup; it can change in onNewIntent, so origin, the bridge and
     * clerkHosts have to be reset together with it.
     */
    private lateinit var host: String
    private lateinit var origin: String
    private lateinit var store: ProjectsStore
    private lateinit var web: WebView
    private lateinit var progress: ProgressBar
    private lateinit var offline: View
    private lateinit var title: TextView

    /**
     * A single thread means large bridge messages are handled one at a time, in arrival order; it
     * is shut down in onDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Last proxy a reply went out through; sendPushTokenEvent reuses it, and installBridge resets
     * it to null when the listener is replaced.
     */
    private var replyProxy: JavaScriptReplyProxy? = null
    private var bridge: Bridge? = null
    /** Whether WebMessageListener is supported on this WebView (else HTML5 downloads are enabled). */
    var bridgeAvailable = false
        private set

    /**
     * Pending file chooser callback; every path that lets go of it (new chooser, start failure,
     * result, onDestroy) first hands it null or the chosen URIs.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * True only between onPageFinished and the next load or offline screen; remove only tries the
     * page's unregister hook while it is set.
     */
    private var pageLoaded = false

    /** FAPI hosts the Clerk page actually talked to (collected in intercepts),
     *  so removal can clear exactly those cookies. */
    private val clerkHosts = ConcurrentHashMap.newKeySet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extraHost = intent.getStringExtra(EXTRA_HOST)
        // Finishing before setContentView leaves web uninitialized, which is why onDestroy checks
        // ::web.isInitialized.
        if (extraHost == null) {
            finish(); return
        }
        host = extraHost
        origin = Hosts.origin(host)
        store = Prefs.store(this)
        if (store.find(host) == null) {
            // Unknown project — nothing to open.
            finish(); return
        }

        setContentView(R.layout.activity_project)
        web = findViewById(R.id.web)
        progress = findViewById(R.id.progress)
        offline = findViewById(R.id.offline)
        title = findViewById(R.id.title)
        title.text = store.find(host)?.label("dashboard.example")

        findViewById<View>(R.id.back).setOnClickListener { goToProjects() }
        findViewById<View>(R.id.more).setOnClickListener { showMenu(it) }
        // Retry passes no ticket, so it loads the plain dashboard URL.
        findViewById<View>(R.id.retry).setOnClickListener { load(ticket = null) }

        // Back walks the WebView history; with the offline screen up or no
        // history left it returns to the project list.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // With the offline screen up, goBack would only return to a page that already
                // failed, so back leaves for the list instead.
                if (offline.visibility == View.VISIBLE || !web.canGoBack()) {
                    goToProjects()
                } else {
                    web.goBack()
                }
            }
        })

        // The WebView is configured before the first load, so the clients and the bridge listener
        // are in place for the first navigation.
        setUpWebView()
        store.markOpened(host)
        Notices.clear(this, host)
        // The ticket from the launching intent is used for this first load only; reload and retry
        // pass null.
        load(ticket = intent.getStringExtra(EXTRA_TICKET))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val next = intent.getStringExtra(EXTRA_HOST) ?: return
        // The same host skips the reset and just reloads with the new intent's ticket.
        if (next != host) {
            // An intent for a host no longer stored is ignored entirely: the current project stays
            // shown and is not reloaded.
            if (store.find(next) == null) return // removed elsewhere
            host = next
            origin = Hosts.origin(host)
            installBridge() // pinned origin changed — re-scope the bridge
            // Hosts gathered for the previous project would otherwise have their cookies expired
            // when this new project is removed.
            clerkHosts.clear()
            title.text = store.find(host)?.label("dashboard.example")
            web.clearHistory()
        }
        store.markOpened(host)
        Notices.clear(this, host)
        load(ticket = intent.getStringExtra(EXTRA_TICKET))
    }

    override fun onResume() {
        super.onResume()
        // Push is attached to this activity only while it is resumed; onPause detaches it with
        // null.
        Push.attach(this)
        Updater.checkOnLaunch(this, "https://app.dashboard.example/latest.json")
    }

    override fun onPause() {
        Push.attach(null)
        super.onPause()
    }

    private fun goToProjects() {
        // CLEAR_TOP with SINGLE_TOP reuses a ProjectsActivity already in the task instead of
        // stacking a new one, and finish then drops this screen.
        startActivity(
            Intent(this, ProjectsActivity::class.java)
                .putExtra(ProjectsActivity.EXTRA_FROM_PROJECT, true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        finish()
    }

    private fun setUpWebView() {
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Appends the app token and version to the WebView's default agent string rather than
            // replacing it.
            userAgentString = "$userAgentString FactoryDashboardApp/0.2.0"
            try {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
                    // Any exception from feature detection or the call is swallowed so setup
                    // carries on.
                    WebSettingsCompat.setSafeBrowsingEnabled(this, true)
                }
            } catch (_: Throwable) {
                // Not every WebView supports it; opening the project must not fail over it.
            }
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        installBridge()

        // Relies on installBridge, just above, having set bridgeAvailable.
        if (!bridgeAvailable) {
            // No JS bridge on this WebView: same-origin downloads go through
            // DownloadManager with the session cookies.
            web.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                val ours = try { url.startsWith("$origin/") } catch (_: Throwable) { false }
                // Any failure while building or enqueueing the request turns into false and gives
                // the same toast as a URL from another origin.
                val queued = ours && runCatching {
                    // When FileNames.clean returns null the file is saved as "download".
                    val name = FileNames.clean(
                        URLUtil.guessFileName(url, contentDisposition, mimeType),
                    ) ?: "download"
                    val request = DownloadManager.Request(Uri.parse(url))
                        .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                        .addRequestHeader("User-Agent", userAgent)
                        .setMimeType(mimeType)
                        .setTitle(name)
                        .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                        )
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                    (getSystemService(DOWNLOAD_SERVICE) as DownloadManager)
                        .enqueue(request)
                    true
                }.getOrDefault(false)
                if (!queued) Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show()
            }
        }

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // Subframe navigations are never filtered; only main-frame ones pass through
                // NavigationRule.
                if (!request.isForMainFrame) return false
                // Returning true cancels the WebView's own load; only STAY lets it proceed.
                return when (NavigationRule.decide(request.url.toString(), host)) {
                    Navigation.STAY -> false
                    Navigation.EXTERNAL -> {
                        openExternal(request.url.toString()); true
                    }
                    Navigation.GOOGLE_REFUSED -> {
                        Toast.makeText(this@ProjectActivity, R.string.project_google_refused, Toast.LENGTH_LONG).show()
                        true
                    }
                    Navigation.DROP -> true
                }
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                // Remember the Clerk FAPI hosts this project's page talks to,
                // so removal can clear their cookies.
                request.url.host?.lowercase()?.let { h ->
                    if (SiteData.isClerkFapi(h, host)) clerkHosts.add(h)
                }
                return null
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
                // Starting at 5 makes the bar visible before the first progress callback arrives.
                progress.progress = 5
            }

            override fun onPageFinished(view: WebView, url: String) {
                pageLoaded = true
                progress.visibility = View.INVISIBLE
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Any network error on the main frame shows the offline screen; subresource errors
                // are ignored.
                if (request.isForMainFrame) showOffline()
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse,
            ) {
                // Only server errors on the main frame count as "offline";
                // failing subresources are ignored.
                if (request.isForMainFrame && errorResponse.statusCode >= 500) showOffline()
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                // The bar is hidden at 100 here or in onPageFinished, whichever comes first.
                if (newProgress >= 100) progress.visibility = View.INVISIBLE
            }

            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                // An earlier chooser still open is answered with null before the new callback
                // replaces it.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                val mimes = AcceptTypes.mimeTypes(params.acceptTypes)
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = if (mimes.size == 1) mimes[0] else "*/*"
                    if (mimes.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, mimes.toTypedArray())
                    if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                }
                return try {
                    @Suppress("DEPRECATION")
                    startActivityForResult(intent, REQ_FILES)
                    true
                } catch (_: Throwable) {
                    fileCallback = null
                    callback.onReceiveValue(null)
                    false
                }
            }
        }
    }

    /**
     * Register the page↔app bridge. WebMessageListener is scoped to exactly the
     * project's origin; gated behind capability detection — on WebViews without
     * it the page simply sees no bridge.
     * Re-registered on host switch (the pinned origin is part of the listener).
     */
    private fun installBridge() {
        // Any exception from detection counts as unsupported, which also enables the
        // DownloadManager path in setUpWebView.
        bridgeAvailable = try {
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        } catch (_: Throwable) {
            false
        }
        if (!bridgeAvailable) return
        try {
            // Removing the listener by name first lets this run again on a host switch under the
            // same object name.
            WebViewCompat.removeWebMessageListener(web, Bridge.OBJECT_NAME) // no-op if absent
        } catch (_: Throwable) {
            // Best effort.
        }
        replyProxy = null // proxies are per-listener; never reply on a stale one
        // A new Bridge for each registration; the lambda captures scoped, so messages go to the
        // Bridge built for the origin current at registration.
        val scoped = Bridge(this, origin, "0.2.0", 3)
        bridge = scoped
        WebViewCompat.addWebMessageListener(
            web,
            Bridge.OBJECT_NAME,
            setOf(origin),
        ) { _, message, sourceOrigin, isMainFrame, proxy ->
            val raw = message.data ?: ""
            val original = sourceOrigin.toString()
            // A 70,000-character message goes to the worker, a 60,000-character one is handled
            // inline; worker replies are posted back to main, so replyProxy and postMessage stay
            // on the main thread.
            if (raw.length > 65536) {
                // Large frames are handled off the main thread.
                worker.execute {
                    val reply = try {
                        scoped.handle(raw, original, isMainFrame)
                    } catch (_: OutOfMemoryError) {
                        // On OutOfMemoryError the reply comes from errorFromPrefix over the raw
                        // message with "failed" instead.
                        scoped.errorFromPrefix(raw, "failed")
                    }
                    if (reply != null) main.post {
                        replyProxy = proxy
                        runCatching { proxy.postMessage(reply) }
                    }
                }
            } else {
                // A null reply sends nothing and leaves replyProxy as it was.
                val reply = scoped.handle(raw, original, isMainFrame) ?: return@addWebMessageListener
                replyProxy = proxy
                proxy.postMessage(reply)
            }
        }
    }

    override fun onDestroy() {
        // Also drops a removal still waiting in postDelayed; that runnable checks isDestroyed as
        // well.
        main.removeCallbacksAndMessages(null)
        fileCallback?.onReceiveValue(null)
        fileCallback = null
        worker.shutdown()
        if (::web.isInitialized) {
            (web.parent as? ViewGroup)?.removeView(web)
            web.destroy()
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes only go to super.
        if (requestCode != REQ_FILES) return
        val callback = fileCallback ?: return
        fileCallback = null
        // Cancel or missing data answers null, which the WebView takes as no selection.
        if (resultCode != RESULT_OK || data == null) {
            callback.onReceiveValue(null); return
        }
        // Multi-select arrives as ClipData.
        val uris = buildList {
            val clip = data.clipData
            if (clip != null) {
                for (i in 0 until clip.itemCount) {
                    clip.getItemAt(i).uri?.let(::add)
                }
            } else {
                data.data?.let(::add)
            }
        }
        callback.onReceiveValue(uris.toTypedArray())
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Push's notification permission request.
        if (requestCode == Push.PERMISSION_REQUEST) {
            // Only the first result counts; an empty grant array, as from an interrupted request,
            // counts as denied.
            Push.onPermissionResult(this, grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        }
    }

    // ------------------------------------------------------------------
    // UI state
    // ------------------------------------------------------------------

    private fun load(ticket: String?) {
        offline.visibility = View.GONE
        pageLoaded = false
        web.loadUrl(Hosts.dashboardUrl(host, ticket))
    }

    fun showOffline() {
        pageLoaded = false
        progress.visibility = View.INVISIBLE
        findViewById<TextView>(R.id.offline_title).text =
            getString(R.string.project_offline_title, store.find(host)?.label("dashboard.example") ?: host)
        offline.visibility = View.VISIBLE
    }

    private fun showMenu(anchor: View) {
        val menu = PopupMenu(this, anchor)
        menu.menuInflater.inflate(R.menu.menu_project, menu.menu)
        menu.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                R.id.action_reload -> load(ticket = null)
                R.id.action_check_updates -> checkForUpdates()
                R.id.action_remove -> confirmRemove()
            }
            // Every click reports consumed, including ids not listed above.
            true
        }
        menu.show()
    }

    // ------------------------------------------------------------------
    // BridgeHost — invoked from the binder/worker threads, so UI hops to main.
    // ------------------------------------------------------------------

    private fun onMain(block: () -> Unit) {
        // Runs at once on the main thread, otherwise posts to it, so BridgeHost calls are safe
        // from the worker.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    override fun requestPushToken() = onMain { Push.request(this) }

    /** Sends the outcome of a push token request to the page as an event,
     *  through the last reply proxy the page used. */
    fun sendPushTokenEvent(token: String, why: String?) {
        // Without a proxy, that is before any reply reached the page, the event is dropped.
        val proxy = replyProxy ?: return
        main.post {
            runCatching { proxy.postMessage(Bridge.pushTokenEvent(token, why)) }
        }
    }

    override fun setProjectName(name: String) {
        store.setName(host, name)
        // The store is written on the calling thread; only the title change hops to main.
        main.post { title.text = name }
    }

    @Throws(JSONException::class)
    override fun setOtherProjects(projects: List<OtherProject>) {
        store.setOthers(projects)
    }

    override fun saveFile(name: String, mime: String, bytes: ByteArray): Boolean {
        val ok = Downloads.save(this, name, mime, bytes)
        // Only a successful save shows a toast; the result goes straight back to the caller.
        if (ok) main.post { Toast.makeText(this, getString(R.string.saved_to_downloads, name), Toast.LENGTH_SHORT).show() }
        return ok
    }

    override fun checkForUpdates() = onMain { Updater.checkForUpdates(this, "https://app.dashboard.example/latest.json") }

    override fun openExternal(url: String) = onMain {
        // runCatching swallows the failure when no app can open the URL.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    // ------------------------------------------------------------------
    // Remove project: let the page unregister, clear site storage, drop
    // the entry.
    // ------------------------------------------------------------------

    private fun confirmRemove() {
        // The label is read before the dialog opens, so the final toast can still name the project
        // after its entry is removed.
        val label = store.find(host)?.label("dashboard.example") ?: host
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.project_remove_confirm_title, label))
            .setMessage(R.string.project_remove_confirm_body)
            .setPositiveButton(R.string.project_remove_confirm_button) { _, _ -> remove(label) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun remove(label: String) {
        // The flag is never reset, because a finished removal always leaves the screen through
        // goToProjects.
        if (removing) return // double-tap on the button: one removal is enough
        removing = true
        // Read before anything is removed; true when every stored entry has this host, and also
        // when the store is empty, since all on an empty list is true.
        val wasLast = store.all().all { it.host == host }
        val finish = Runnable {
            // The activity may already be gone when the delayed removal runs.
            if (isDestroyed) return@Runnable
            // The page is replaced with about:blank before its cookies and storage are cleared and
            // the entry is dropped.
            web.loadUrl("about:blank")
            clearSiteData(wasLast)
            store.remove(host)
            Notices.clear(this, host)
            Toast.makeText(this, getString(R.string.project_removed, label), Toast.LENGTH_SHORT).show()
            goToProjects()
        }
        // The hook is only tried on a fully loaded page with the bridge supported; otherwise
        // removal runs at once.
        if (pageLoaded && bridgeAvailable) {
            // Call the page's unregister hook and, if it ran, give it a short
            // window before tearing the session down.
            web.evaluateJavascript(
                "(function(){try{if(typeof window.factoryDashboardUnregister==='function'){window.factoryDashboardUnregister();return 'called';}}catch(e){}return 'none';})()",
            ) { result -> main.postDelayed(finish, if (result?.contains("called") == true) 2500L else 0L) }
        } else {
            finish.run()
        }
    }

    /**
     * Guards remove against a second confirm before the first removal finishes.
     */
    private var removing = false

    /**
     * Clear this project's cookies and web storage. Removing the last project
     * wipes all cookies and web storage; otherwise only the cookies found for
     * the project's targets (origin plus Clerk FAPI hosts) are expired and the
     * origin's web storage is deleted.
     */
    private fun clearSiteData(wasLast: Boolean) {
        val cookies = CookieManager.getInstance()
        if (wasLast) {
            // The last project wipes every cookie and all web storage, not only this origin's.
            cookies.removeAllCookies(null)
            WebStorage.getInstance().deleteAllData()
        } else {
            for (target in SiteData.targets(host, origin, clerkHosts.toSet())) {
                // A value like "a=1; b=2" yields names a and b; each name's entries from
                // SiteData.expiries are written back to the same URL.
                val raw = cookies.getCookie(target.url) ?: continue
                for (part in raw.split(";")) {
                    val name = part.substringBefore('=').trim()
                    // Skips empty pieces, such as one after a trailing separator.
                    if (name.isEmpty()) continue
                    for (entry in SiteData.expiries(name, target)) cookies.setCookie(target.url, entry)
                }
            }
            // A failure deleting the origin's storage is ignored.
            runCatching { WebStorage.getInstance().deleteOrigin(origin) }
        }
        // Writes the cookie changes to persistent storage.
        cookies.flush()
        // true also clears the cache's disk files, not only memory.
        web.clearCache(true)
        web.clearHistory()
    }

    companion object {
        const val EXTRA_HOST = "host"
        const val EXTRA_TICKET = "ticket"
        /**
         * Matched in onActivityResult to recognize the file chooser's result.
         */
        private const val REQ_FILES = 21

        /**
         * Builds the intent onCreate and onNewIntent read; the ticket extra is null when omitted.
         */
        fun intent(context: Context, host: String, ticket: String? = null): Intent =
            Intent(context, ProjectActivity::class.java)
                .putExtra(EXTRA_HOST, host)
                .putExtra(EXTRA_TICKET, ticket)
    }
}
