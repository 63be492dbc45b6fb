/*
 * Robolectric tests of the start screen and the add flow against the real store. Launching with
 * from_project set stops the screen from reopening a project, so the list can be read, while a
 * plain launcher intent reopens the latest one. The add screen is built separately from the intent
 * the list starts, and its result is fed back with receiveResult. The health check runs for real
 * and fails because no dashboard is reachable, and the test waits for that failure.
 */
package dev.dorriro.dashboard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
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

@RunWith(RobolectricTestRunner::class)
class ProjectsActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val store = Prefs.store(app)
    /**
     * The package's own launch intent, the one the home screen sends.
     */
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    private fun launch(intent: Intent) = Robolectric.buildActivity(ProjectsActivity::class.java, intent).setup()

    private fun start(intent: Intent = launcher) = launch(intent).get()

    /**
     * Rows are the TextViews that refresh() adds to the given container.
     */
    private fun rows(activity: Activity, id: Int): List<TextView> {
        val list = activity.findViewById<LinearLayout>(id)
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity

    @Test
    fun listsProjectsAndOpensOneOrTheLastOpened() {
        store.add("a.dashboard.example")
        store.add("b.dashboard.example")
        store.setName("b.dashboard.example", "Beta")
        store.markUnread("b.dashboard.example")
        // Two never-opened projects keep their insertion order, and b shows its name with the
        // unread mark.
        val screen = launch(Intent(launcher).putExtra("from_project", true))
        val list = screen.get()
        // With from_project set, nothing was started.
        assertNull(started(list))
        assertEquals(listOf("a", "Beta •"), rows(list, R.id.projects).map { it.text.toString() })
        assertEquals(View.GONE, list.findViewById<View>(R.id.empty).visibility)
        rows(list, R.id.projects)[1].performClick()
        assertEquals("b.dashboard.example", started(list).getStringExtra(ProjectActivity.EXTRA_HOST))

        store.markOpened("a.dashboard.example")
        // Once a is marked opened, a plain launch opens it immediately.
        assertEquals("a.dashboard.example", started(start()).getStringExtra(ProjectActivity.EXTRA_HOST))

        store.remove("a.dashboard.example")
        // A new intent redraws the list from the store without recreating the screen.
        screen.newIntent(Intent(app, ProjectsActivity::class.java).putExtra("from_project", true))
        assertEquals(listOf("Beta •"), rows(list, R.id.projects).map { it.text.toString() })
    }

    @Test
    fun addScreenParsesTheAddressThenChecksTheHost() {
        val list = start()
        list.findViewById<View>(R.id.add).performClick()
        val toAdd = shadowOf(list).nextStartedActivityForResult.intent
        assertEquals(AddProjectActivity::class.java.name, toAdd.component!!.className)
        val add = Robolectric.buildActivity(AddProjectActivity::class.java, toAdd).setup().get()
        val error = add.findViewById<TextView>(R.id.error)
        add.findViewById<EditText>(R.id.address).setText("demo.other.example")
        add.findViewById<View>(R.id.add).performClick()
        // A host outside the suffix is refused before any network check.
        assertEquals(app.getString(R.string.add_error_not_ours), error.text)

        for (address in listOf("demo", "demo.dashboard.example", "https://demo.dashboard.example", "dorriro-dashboard://add?host=demo")) {
            add.findViewById<EditText>(R.id.address).setText(address)
            add.findViewById<View>(R.id.add).performClick()
            // While the check runs, the spinner shows and the button is disabled.
            assertEquals(address, View.VISIBLE, add.findViewById<View>(R.id.checking).visibility)
            assertFalse(add.findViewById<View>(R.id.add).isEnabled)
            // this machine reaches no dashboard: the health check fails
            for (i in 0 until 200) {
                // Polls up to 200 × 25 ms, about 5 s, idling the main looper so the posted failure
                // can show.
                if (error.visibility == View.VISIBLE) break
                Thread.sleep(25)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertEquals(app.getString(R.string.add_error_unreachable), error.text)
        }

        // a checked host comes back to the list, which saves and opens it
        shadowOf(list).receiveResult(toAdd, Activity.RESULT_OK, Intent().putExtra(AddProjectActivity.RESULT_HOST, "demo.dashboard.example"))
        // onActivityResult handles this: the host is saved and then opened.
        assertTrue(store.find("demo.dashboard.example") != null)
        assertEquals("demo.dashboard.example", started(list).getStringExtra(ProjectActivity.EXTRA_HOST))
    }

    @Test
    fun linksOthersAndAboutLeadOn() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("dorriro-dashboard://add?host=demo"))
        val linked = start(link)
        // The whole link, not just the host, is passed as prefill.
        assertEquals("dorriro-dashboard://add?host=demo", shadowOf(linked).nextStartedActivityForResult.intent.getStringExtra("prefill"))
        // The manifest routes the custom scheme to this activity.
        assertEquals(ProjectsActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)

        store.add("a.dashboard.example")
        // a is already saved and b is current, so only c is listed among the others.
        store.setOthers(listOf(
            OtherProject("a", "Alpha", "https://a.dashboard.example", false),
            OtherProject("b", "Beta", "https://b.dashboard.example", true),
            OtherProject("c", "Gamma", "https://c.dashboard.example", false),
        ))
        val list = start(Intent(launcher).putExtra("from_project", true))
        val others = rows(list, R.id.others)
        assertEquals(listOf("Gamma"), others.map { it.text.toString() })
        others[0].performClick()
        // Tapping another project opens the add screen prefilled with its URL.
        assertEquals("https://c.dashboard.example", shadowOf(list).nextStartedActivityForResult.intent.getStringExtra("prefill"))

        list.findViewById<View>(R.id.about).performClick()
        assertEquals(AboutActivity::class.java.name, started(list).component!!.className)
    }
}
