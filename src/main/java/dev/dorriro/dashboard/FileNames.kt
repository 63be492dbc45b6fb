package dev.dorriro.dashboard

/**
 * Sanitizes the `filename` a download request names. Only the final path
 * component survives. A name that cannot be cleaned yields null rather than
 * an exception.
 */
object FileNames {

  /**
   * Decoded-size ceiling: 25 MiB.
   */
  const val MAX_DECODED_BYTES = 25L * 1024 * 1024

  fun clean(raw: String): String? {
    // Take the last component across both separator conventions, and cap the
    // input first: a hostile name must not survive as megabytes of regex input.
    val capped = raw.take(200)
    var name = capped.substring(1 + maxOf(capped.lastIndexOf('/'), capped.lastIndexOf('\\')))
    name = STRIP.replace(name, "")
    name = OTHER.replace(name, "_")
    name = name.replace(Regex("_+"), "_").replace(Regex(" +"), " ").trim().trimStart('.')
    // Cap at 100 chars, keeping a short extension.
    if (name.length > 100) {
      val dot = name.lastIndexOf('.')
      val ext = if (dot > 0 && name.length - dot <= 12) name.substring(dot) else ""
      name = name.substring(0, 100 - ext.length).trimEnd() + ext
    }
    return name.ifEmpty { null }
  }

  private val STRIP = Regex("[\\p{Cc}\\p{Cf}]")
  private val OTHER = Regex("[<>:\"/\\\\|?*]")
}
