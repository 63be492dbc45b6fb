/*
 * Decides how a push-token request ends, calling only PushEnv. Apart from showing the permission
 * dialog, each path ends in one send: a token with a null reason, or an empty token with a reason.
 */
package dev.dorriro.dashboard

class PushFlow(private val env: PushEnv) {

    fun request() {
        if (env.needsPermission()) {
            // Only the first unanswered request shows the dialog; its answer comes back through
            // onPermissionResult.
            if (!env.asked()) {
                env.markAsked()
                env.requestPermission()
            } else {
                env.send("", "no_permission")
            }
            return
        }
        fetchToken()
    }

    fun onPermissionResult(granted: Boolean) {
        if (granted) fetchToken() else env.send("", "no_permission")
    }

    private fun fetchToken() {
        if (!env.firebaseReady()) { env.send("", "error"); return }
        try {
            env.token(
                onToken = { env.send(it, null) },
                onFailure = { env.send("", PushErrors.classify(it)) },
            )
        } catch (e: Exception) {
            env.send("", PushErrors.classify(e))
        }
    }
}
