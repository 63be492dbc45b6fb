/*
 * Connects the dashboard's push-token flow to Android and Firebase. request and onPermissionResult
 * each build a PushFlow over an ActivityEnv, which supplies the notification-permission check, a
 * stored asked-once flag, Firebase setup and the token lookup. Results reach the page through its
 * sendPushTokenEvent. attach keeps the current page weakly, so onNewToken can still deliver a
 * fresh token even though it gets no activity.
 */
package dev.dorriro.dashboard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.lang.ref.WeakReference

object Push {
    private const val TAG = "DashboardPush"
    const val PERMISSION_REQUEST = 41

    private const val KEY_ASKED = "push_permission_asked"

    /**
     * Weak, so a stored page never keeps a closed activity alive; attach(null) clears it.
     */
    private var page: WeakReference<ProjectActivity>? = null
    private val main = Handler(Looper.getMainLooper())

    fun attach(activity: ProjectActivity?) { page = activity?.let { WeakReference(it) } }
    /**
     * Prefers the given activity and falls back to the attached one. It yields null for a
     * finishing or destroyed page, so the token is dropped instead of reaching a dead page.
     */
    private fun openPage(activity: ProjectActivity?): ProjectActivity? =
        (activity ?: page?.get())?.takeIf { !it.isFinishing && !it.isDestroyed }

    fun configured(): Boolean = listOf(
        "YOUR_FIREBASE_PROJECT_ID", "YOUR_FIREBASE_APP_ID",
        "YOUR_FIREBASE_API_KEY", "YOUR_GCM_SENDER_ID"
    ).all { it.isNotBlank() }

    fun init(context: Context): Boolean {
        if (!configured()) return false
        return try {
            val app = context.applicationContext
            // Initializes only when no FirebaseApp exists yet, so repeated calls return true
            // without creating a second app.
            if (FirebaseApp.getApps(app).isEmpty()) {
                FirebaseApp.initializeApp(
                    app,
                    FirebaseOptions.Builder()
                        .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                        .setApplicationId("YOUR_FIREBASE_APP_ID")
                        .setApiKey("YOUR_FIREBASE_API_KEY")
                        .setGcmSenderId("YOUR_GCM_SENDER_ID")
                        .build()
                )
            }
            true
        } catch (e: Exception) {
            // Only the exception class is logged; the false result makes PushFlow send an "error"
            // reason.
            Log.w(TAG, "Firebase init failed (${e.javaClass.simpleName})")
            false
        }
    }

    /**
     * Below Android 13 (TIRAMISU), notifications need no runtime grant, so this returns true
     * there.
     */
    fun permissionGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

    fun request(activity: ProjectActivity) {
        // Posted to the main thread; the finishing check runs when the post executes, not when
        // request is called.
        main.post { if (!activity.isFinishing) PushFlow(ActivityEnv(activity)).request() }
    }

    fun onPermissionResult(activity: ProjectActivity, granted: Boolean) {
        PushFlow(ActivityEnv(activity)).onPermissionResult(granted)
    }

    fun onNewToken(token: String) {
        main.post { openPage(null)?.sendPushTokenEvent(token, null) }
    }

    private class ActivityEnv(private val activity: ProjectActivity) : PushEnv {
        override fun needsPermission(): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !permissionGranted(activity)

        /**
         * Kept in Prefs so the system dialog is requested once; later requests that still lack the
         * grant report no_permission.
         */
        override fun asked(): Boolean = Prefs.of(activity).getBoolean(KEY_ASKED, false)
        override fun markAsked() { Prefs.of(activity).edit().putBoolean(KEY_ASKED, true).apply() }

        override fun requestPermission() {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), PERMISSION_REQUEST
            )
        }

        override fun firebaseReady(): Boolean = Push.init(activity)

        override fun token(onToken: (String) -> Unit, onFailure: (Throwable) -> Unit) {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { onToken(it) }
                .addOnFailureListener { onFailure(it) }
        }

        override fun send(token: String, why: String?) {
            openPage(activity)?.sendPushTokenEvent(token, why)
        }
    }
}
