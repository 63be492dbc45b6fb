/*
 * Gives access to the app's single private preferences file and builds the projects store on top
 * of it.
 */
package dev.dorriro.dashboard

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val NAME = "dashboard"

    fun of(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * Each call builds a new store over the same shared file.
     */
    fun store(context: Context): ProjectsStore = ProjectsStore(PrefsKeyValue(of(context)))
}
