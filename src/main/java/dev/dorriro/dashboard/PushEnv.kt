/*
 * Abstracts the platform steps PushFlow needs: permission state, the asked flag, Firebase
 * readiness, token fetch and delivery.
 */
package dev.dorriro.dashboard

interface PushEnv {
    fun needsPermission(): Boolean
    fun asked(): Boolean
    fun markAsked()
    fun requestPermission()
    fun firebaseReady(): Boolean
    fun token(onToken: (String) -> Unit, onFailure: (Throwable) -> Unit)
    fun send(token: String, why: String?)
}
