package dev.dorriro.dashboard

/**
 * What the dashboard WebView does with a top-level navigation.
 */
enum class Navigation {
  STAY, EXTERNAL, GOOGLE_REFUSED, DROP
}
