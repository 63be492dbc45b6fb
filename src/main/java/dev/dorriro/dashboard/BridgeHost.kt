/*
 * Effects that Bridge invokes after validating arguments. A false return from saveFile is reported
 * to the page as "failed".
 */
package dev.dorriro.dashboard

import org.json.JSONException

/** Platform-free host effects reachable through the bridge. */
interface BridgeHost {
    fun requestPushToken()
    fun saveFile(name: String, mime: String, bytes: ByteArray): Boolean
    fun setProjectName(name: String)
    fun openExternal(url: String)
    @Throws(JSONException::class)
    fun setOtherProjects(projects: List<OtherProject>)
    fun checkForUpdates()
}
