/*
 * Keeps two JSON arrays in a key-value store: the saved projects and the other projects a page
 * last reported. Nothing is cached. Each call parses the stored string again and each change
 * rewrites the whole array, so reads always see the latest write made through the same store.
 * Every per-host change goes through update, which does nothing for a host that is not saved.
 */
package dev.dorriro.dashboard

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The saved projects and the page's last listing of other projects, kept as JSON strings in a
 * [KeyValue]. Hosts that are not saved are ignored by the markers and setName.
 */
class ProjectsStore(private val kv: KeyValue) {

    /** Most recently opened first. */
    fun all(): List<Project> = read().sortedByDescending { it.lastOpenedAt }

    fun find(host: String): Project? = read().firstOrNull { it.host == host }

    /** A host that is already saved keeps its entry. */
    fun add(host: String) {
        val projects = read()
        if (projects.any { it.host == host }) return
        // A new entry has no name and is not unread. Its lastOpenedAt of 0 marks it as never
        // opened.
        write(projects + Project(host, null, System.currentTimeMillis(), 0L))
    }

    fun markOpened(host: String) =
        update(host) { it.copy(lastOpenedAt = System.currentTimeMillis(), unread = false) }

    fun markUnread(host: String) = update(host) { it.copy(unread = true) }

    fun setName(host: String, name: String) = update(host) { it.copy(name = name) }

    fun remove(host: String) = write(read().filter { it.host != host })

    @Throws(JSONException::class)
    fun setOthers(projects: List<OtherProject>) {
        val arr = JSONArray()
        for (p in projects) {
            arr.put(
                JSONObject().put("slug", p.slug).put("name", p.name)
                    .put("url", p.url).put("current", p.current)
            )
        }
        kv.put(KEY_OTHERS, arr.toString())
    }

    fun others(): List<OtherProject> = objects(KEY_OTHERS).map {
        OtherProject(it.getString("slug"), it.getString("name"), it.getString("url"), it.optBoolean("current"))
    }

    private fun update(host: String, change: (Project) -> Project) {
        val projects = read()
        // Returning here before any write means the markers never create an entry.
        if (projects.none { it.host == host }) return
        write(projects.map { if (it.host == host) change(it) else it })
    }

    /**
     * getLong throws if addedAt or lastOpenedAt is missing. A missing unread reads as false.
     */
    private fun read(): List<Project> = objects(KEY_PROJECTS).map {
        Project(
            it.getString("host"),
            if (it.has("name")) it.getString("name") else null,
            it.getLong("addedAt"),
            it.getLong("lastOpenedAt"),
            it.optBoolean("unread"),
        )
    }

    /**
     * org.json drops a key when put is given a null value, so an unnamed project is stored without
     * name, which read() checks with has.
     */
    private fun write(projects: List<Project>) {
        val arr = JSONArray()
        for (p in projects) {
            arr.put(
                JSONObject().put("host", p.host).put("name", p.name).put("addedAt", p.addedAt)
                    .put("lastOpenedAt", p.lastOpenedAt).put("unread", p.unread)
            )
        }
        kv.put(KEY_PROJECTS, arr.toString())
    }

    private fun objects(key: String): List<JSONObject> {
        // A key that was never written reads as an empty array, so a new store lists nothing.
        val arr = JSONArray(kv.get(key) ?: "[]")
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    companion object {
        private const val KEY_PROJECTS = "projects"
        private const val KEY_OTHERS = "other_projects"
    }
}
