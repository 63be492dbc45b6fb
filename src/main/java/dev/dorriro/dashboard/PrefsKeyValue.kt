/*
 * Adapts SharedPreferences to the string key-value interface, storing every value as a string
 * entry.
 */
package dev.dorriro.dashboard

import android.content.SharedPreferences

/** A [KeyValue] backed by string entries in SharedPreferences. */
class PrefsKeyValue(private val prefs: SharedPreferences) : KeyValue {
    /**
     * Returns null for an absent key.
     */
    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(key: String, value: String) {
        // apply(): async disk write; the in-memory value is updated immediately.
        prefs.edit().putString(key, value).apply()
    }
}
