package dev.dorriro.dashboard

/** One other dashboard from the projects listing. */
data class OtherProject(
    val slug: String,
    val name: String,
    /** The dashboard's origin as declared. */
    val url: String,
    /** True for the dashboard that is currently open. */
    val current: Boolean,
)
