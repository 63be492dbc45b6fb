package dev.dorriro.dashboard

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * A reachable-host probe for the add flow: a 200 with a true flag on
 * `/_factory/health`; anything else is a dead host.
 */
object HealthCheck {

  private const val TIMEOUT_MS = 10_000

  /**
   * Runs the probe on a daemon thread and waits at most [totalMs]; a probe
   * that does not answer in time counts as a dead host.
   */
  fun ok(host: String): Boolean = ok(host, totalMs = TIMEOUT_MS.toLong())

  fun ok(host: String, totalMs: Long): Boolean {
    val probe = FutureTask {
      // Connect and read each get half the budget.
      check(host, timeoutMs = (totalMs / 2).toInt().coerceAtLeast(1))
    }
    Thread(probe, "health-check").apply { isDaemon = true }.start()
    return try {
      probe.get(totalMs, TimeUnit.MILLISECONDS)
    } catch (error: Exception) {
      probe.cancel(/* mayInterruptIfRunning = */ true)
      false
    }
  }

  private fun check(host: String, timeoutMs: Int): Boolean = runCatching {
    val connection = URL(Hosts.healthUrl(host)).openConnection() as HttpURLConnection
    try {
      connection.connectTimeout = timeoutMs
      connection.readTimeout = timeoutMs
      // Redirects are not followed.
      connection.instanceFollowRedirects = false
      connection.setRequestProperty("Accept", "application/json")
      connection.setRequestProperty(
        "User-Agent", "FactoryDashboardApp/0.2.0",
      )
      if (connection.responseCode != 200) return@runCatching false
      val body = BufferedReader(connection.inputStream.reader()).use { it.readText() }
      JSONObject(body).optBoolean("ok", false)
    } finally {
      connection.disconnect()
    }
  }.getOrDefault(false)
}
