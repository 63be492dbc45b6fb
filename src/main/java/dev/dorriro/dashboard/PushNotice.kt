/*
 * Holds one push message after PushPayload has checked its fields.
 */
package dev.dorriro.dashboard

data class PushNotice(
    val host: String,
    val title: String,
    val body: String,
    val ticket: String,
    val kind: String,
)
