/*
 * Launches the app through its launcher intent and checks the empty first screen. It also checks
 * that the application class is in use and has started Firebase, and that the notice channel
 * exists.
 */
package dev.dorriro.dashboard

import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app as Android does and prints what its first screen shows (the README's start command). */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherShowsTheProjectList() {
        val app = RuntimeEnvironment.getApplication()
        // Uses the manifest's launcher intent, so a wrong launcher entry fails here.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(ProjectsActivity::class.java, launch).setup().get()

        val shown = texts(activity.window.decorView)
        println("First screen: " + shown.joinToString(" | "))
        // The exact visible texts, in view-tree order, for a store with no projects.
        assertEquals(listOf("Projects", "No projects yet.", "Add project", "About"), shown)
        assertTrue(app is DashboardApp)
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        val manager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel(Notices.CHANNEL))
    }

    /**
     * Collects text depth-first in child order. It skips views that aren't shown, together with
     * everything under a hidden group, and adds nothing for views that are neither text nor
     * groups.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
