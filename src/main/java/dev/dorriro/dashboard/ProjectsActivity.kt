/*
 * Turns store contents into two lists of rows and routes every way of adding a project through
 * AddProjectActivity, started for a result. Both onResume and onNewIntent redraw from a fresh
 * store read, so changes made on other screens show up when the list returns. Each row only
 * captures a host or URL, and taps go to open or addProject. A project is saved only after an OK
 * result that carries a host, and it is opened straight after.
 */
package dev.dorriro.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The app's start screen: the saved projects, the page's other projects that are not saved yet,
 * and the ways to add a project or open About. Started by the launcher, it reopens the project
 * opened last; a project's Back comes here with `from_project`.
 */
class ProjectsActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any listener or result can use it, and every redraw and result goes
     * through it.
     */
    private lateinit var store: ProjectsStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_projects)
        store = Prefs.store(this)
        findViewById<View>(R.id.add).setOnClickListener { addProject(null) }
        findViewById<View>(R.id.about).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        // Skipped when the activity is recreated, for example after rotation, so the same intent
        // does not reopen a project or the add screen a second time.
        if (savedInstanceState == null) handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step with the intent just handled.
        setIntent(intent)
        handle(intent)
        refresh()
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /** A `dorriro-dashboard://add` link prefills the add screen; the launcher reopens the last project. */
    private fun handle(intent: Intent) {
        val link = intent.data
        if (link != null && link.scheme.equals(Hosts.SCHEME, ignoreCase = true)) {
            addProject(link.toString())
        } else if (!intent.getBooleanExtra(EXTRA_FROM_PROJECT, false)) {
            // all() sorts by lastOpenedAt descending, so the first entry above 0 is the one opened
            // most recently. Projects that were added but never opened stay at 0 and are never
            // reopened here.
            store.all().firstOrNull { it.lastOpenedAt > 0 }?.let { open(it.host) }
        }
    }

    private fun refresh() {
        val projects = store.all()
        val list = findViewById<LinearLayout>(R.id.projects)
        list.removeAllViews()
        for (p in projects) {
            val label = p.label("dashboard.example")
            list.addView(row(if (p.unread) getString(R.string.projects_unread, label) else label) { open(p.host) })
        }
        findViewById<View>(R.id.empty).visibility = if (projects.isEmpty()) View.VISIBLE else View.GONE

        // Drops entries marked current and entries whose host is already saved. For example, with
        // a saved and others a, b (current) and c, only c gets a row.
        val others = store.others().filter { other ->
            !other.current && Hosts.parse(other.url, "dashboard.example").let { host -> projects.none { it.host == host } }
        }
        val otherList = findViewById<LinearLayout>(R.id.others)
        otherList.removeAllViews()
        for (other in others) otherList.addView(row(other.name) { addProject(other.url) })
        findViewById<View>(R.id.others_title).visibility = if (others.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun row(text: String, onClick: () -> Unit): TextView = TextView(this).apply {
        this.text = text
        textSize = 18f
        setPadding(0, 24, 0, 24)
        setOnClickListener { onClick() }
    }

    private fun addProject(prefill: String?) {
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(this, AddProjectActivity::class.java).putExtra("prefill", prefill), REQ_ADD)
    }

    private fun open(host: String) = startActivity(ProjectActivity.intent(this, host))

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_ADD || resultCode != RESULT_OK) return
        // Ignores a cancel, another request code and a result without a host. add() leaves a host
        // that is already saved unchanged before it is opened.
        val host = data?.getStringExtra(AddProjectActivity.RESULT_HOST) ?: return
        store.add(host)
        open(host)
    }

    companion object {
        const val EXTRA_FROM_PROJECT = "from_project"
        private const val REQ_ADD = 31
    }
}
