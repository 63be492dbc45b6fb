// Stand-in for the sideload updater library, which no registry reachable here serves: it fetches
// the update file, compares the version it announces with the installed one and tells the user.
package com.dgordon.sideload.updater

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object Updater {

    private val launched = AtomicBoolean(false)

    /** Checks now and always says what it found. */
    fun checkForUpdates(activity: Activity, url: String) = check(activity, url, quiet = false)

    /** Checks once per process and speaks only when a newer version is out. */
    fun checkOnLaunch(activity: Activity, url: String) {
        if (launched.compareAndSet(false, true)) check(activity, url, quiet = true)
    }

    private fun check(activity: Activity, url: String, quiet: Boolean) {
        Thread {
            val latest = runCatching { fetch(url) }.getOrNull()
            activity.runOnUiThread {
                if (activity.isFinishing) return@runOnUiThread
                val installed = activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode
                when {
                    latest == null -> if (!quiet) toast(activity, "Could not check for updates")
                    latest.optLong("versionCode") > installed -> offer(activity, latest)
                    !quiet -> toast(activity, "The app is up to date")
                }
            }
        }.apply { isDaemon = true }.start()
    }

    private fun fetch(url: String): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode}")
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    private fun offer(activity: Activity, latest: JSONObject) {
        val download = latest.optString("url")
        AlertDialog.Builder(activity)
            .setTitle("Update available")
            .setMessage("Version ${latest.optString("versionName")} is available.")
            .setPositiveButton("Download") { _, _ ->
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(download))) }
            }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun toast(activity: Activity, text: String) =
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
}
