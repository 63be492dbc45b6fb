/*
 * Maps a token failure to a reason by scanning its message and its cause's message. Play-services
 * markers give "no_play_services"; anything else gives "error".
 */
package dev.dorriro.dashboard

object PushErrors {

    fun classify(e: Throwable): String {
        val text = e.message.orEmpty() + " " + e.cause?.message.orEmpty()
        return if (
            text.contains("SERVICE_NOT_AVAILABLE") ||
            text.contains("MISSING_INSTANCEID_SERVICE") ||
            text.contains("Google Play services", ignoreCase = true) ||
            text.contains("AUTHENTICATION_FAILED")
        ) "no_play_services" else "error"
    }
}
