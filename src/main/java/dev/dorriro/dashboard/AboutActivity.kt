/*
 * Builds the About screen. It fills in the version label and wires three actions: a back button, a
 * check button that passes an update-manifest address to Updater, and a button that opens the
 * system notification settings for this package. A note is shown when the installed WebView does
 * not report WEB_MESSAGE_LISTENER support. The notification status is refreshed in onResume, so a
 * change made in the settings screen shows up on return.
 */
package dev.dorriro.dashboard

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewFeature
import com.dgordon.sideload.updater.Updater

/** Native About page: version + check for updates, push status, settings links. */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.version).text =
            getString(R.string.about_version, "0.2.0", 3)

        findViewById<Button>(R.id.check).setOnClickListener {
            Updater.checkForUpdates(this, "https://app.dashboard.example/latest.json")
        }
        findViewById<Button>(R.id.notification_settings).setOnClickListener {
            startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        // show a note when the installed WebView lacks the web message listener
        val webviewSupported = runCatching {
            // Any exception from the feature query counts as unsupported, so the note is then
            // shown.
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        }.getOrDefault(false)
        findViewById<View>(R.id.webview_note).visibility =
            if (webviewSupported) View.GONE else View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // The status reads "on" only when both Notices.enabled and Push.permissionGranted are
        // true. If either is false, it reads "off".
        findViewById<TextView>(R.id.notifications).setText(
            if (Notices.enabled(this) && Push.permissionGranted(this))
                R.string.about_notifications_on
            else R.string.about_notifications_off
        )
    }
}
