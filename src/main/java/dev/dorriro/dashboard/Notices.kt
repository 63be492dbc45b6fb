/*
 * Posts, clears and reports on tray notifications for ticket activity. There is one notice per
 * dashboard host, tagged with the host under a fixed id of 1. A new notice for the same host
 * therefore replaces the previous one, and `clear` can remove it. Tapping a notice opens the
 * project screen for that host and ticket.
 */
package dev.dorriro.dashboard

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** System-tray notices for ticket activity. */
object Notices {
    /**
     * The channel is looked up by this id; changing it would create a separate channel.
     */
    const val CHANNEL = "ticket_updates"

    /** Creates the notification channel if it does not exist yet. */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is kept as it is, so name and importance are set only on first
        // creation.
        if (manager.getNotificationChannel(CHANNEL) != null) return
        val channel = NotificationChannel(
            CHANNEL,
            context.getString(R.string.channel_ticket_updates),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        channel.description = context.getString(R.string.channel_ticket_updates_description)
        manager.createNotificationChannel(channel)
    }

    fun show(context: Context, notice: PushNotice) {
        ensureChannel(context)
        // An empty ticket becomes null, so the project opens without a specific ticket.
        val intent = ProjectActivity.intent(context, notice.host, notice.ticket.ifEmpty { null })
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Using the host hash as the request code gives each host its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes its extras with the latest ticket.
        val open = PendingIntent.getActivity(
            context,
            notice.host.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(context.getColor(R.color.accent))
            .setContentTitle(notice.title)
            .setContentText(notice.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notice.body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Nothing is posted while notifications are disabled for the app.
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        // `notify` can still throw (e.g. a revoked POST_NOTIFICATIONS permission); failures are ignored.
        runCatching {
            // The host tag with id 1 makes this replace any earlier notice for the same host.
            manager.notify(notice.host, 1, notification)
        }
    }

    fun clear(context: Context, host: String) {
        // Uses the same tag and id pair as `show`, so it removes that host's notice.
        NotificationManagerCompat.from(context).cancel(host, 1)
    }

    /** Whether notices can be shown at all. */
    fun enabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()
}
