package dev.dorriro.dashboard

/**
 * A minimal string key-value store.
 */
interface KeyValue {
  fun get(key: String): String?
  fun put(key: String, value: String)
}
