package dev.dorriro.dashboard

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM data pushes and decides whether to surface a notice.
 */
class DashboardMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Push.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val store = Prefs.store(applicationContext)
        val notice = PushPayload.parse(message.data, store.all().map { it.host })
        if (notice == null) {
            // Not a payload this app knows how to show; log what it carried.
            Log.i(
                "DashboardPush",
                "dropped a push (type=${message.data["type"]}, v=${message.data["v"]})",
            )
            return
        }
        // Unread is recorded before the notice is posted.
        store.markUnread(notice.host)
        Notices.show(applicationContext, notice)
    }
}
