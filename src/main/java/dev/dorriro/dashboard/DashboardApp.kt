/*
 * Runs Push.init and Notices.ensureChannel once, when the application starts.
 */
package dev.dorriro.dashboard

import android.app.Application

class DashboardApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Push.init(this)
        Notices.ensureChannel(this)
    }
}
