/*
 * Robolectric checks of the About screen: the version line, the notification state before and
 * after notifications are turned off, the settings link, and the toast shown when an update check
 * cannot reach its file.
 */
package dev.dorriro.dashboard

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun showsVersionNotificationStateAndSettings() {
        // Granting the notification permission first makes the screen report notifications as on.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val screen = Robolectric.buildActivity(AboutActivity::class.java).setup()
        val about = screen.get()
        assertEquals("Version 0.2.0 (3)", about.findViewById<TextView>(R.id.version).text)
        assertEquals("Notifications are on", about.findViewById<TextView>(R.id.notifications).text)
        assertEquals(View.VISIBLE, about.findViewById<View>(R.id.webview_note).visibility)

        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // Relies on the screen reading the notification state again when it resumes.
        screen.pause().resume()
        assertEquals("Notifications are off", about.findViewById<TextView>(R.id.notifications).text)

        about.findViewById<View>(R.id.notification_settings).performClick()
        val settings = shadowOf(about).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun checkForUpdatesSaysWhenTheFileCannotBeReached() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.findViewById<View>(R.id.check).performClick()
        // The check finishes off the main thread. The loop waits up to 400 × 25 ms, about 10 s,
        // idling the main looper so a posted toast can run, and stops at the first toast.
        for (i in 0 until 400) {
            if (ShadowToast.getTextOfLatestToast() != null) break
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("Could not check for updates", ShadowToast.getTextOfLatestToast())
    }
}
