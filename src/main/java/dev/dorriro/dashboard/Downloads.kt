/*
 * Saves a byte array as a named file in the device's Downloads area and reports success as a
 * Boolean. Before Q it writes into the app's external Downloads directory and registers the file
 * with DownloadManager. From Q on it inserts a pending MediaStore row, streams the bytes into it,
 * then clears the pending flag.
 */
package dev.dorriro.dashboard

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * Writes a decoded file into Downloads.
 */
object Downloads {

  /**
   * Returns false on any failure — permission, IO, a refused insert. Never
   * throws.
   */
  fun save(context: Context, name: String, mime: String, bytes: ByteArray): Boolean =
    runCatching {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        // Before Q: the app-specific Downloads directory, with a numbered
        // name on collision.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
          ?: return@runCatching false
        dir.mkdirs()
        var file = File(dir, name)
        var suffix = 2
        while (file.exists()) {
          // For "a.txt" when that file exists, this tries "a (2).txt", then "a (3).txt"; a dotless
          // name, or one whose only dot is first, gets the suffix at the end.
          val dot = name.lastIndexOf('.')
          val variant =
            if (dot > 0) name.substring(0, dot) + " ($suffix)" + name.substring(dot)
            else "$name ($suffix)"
          file = File(dir, variant)
          suffix++
        }
        file.writeBytes(bytes)
        // Registers the file with DownloadManager.
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
          .addCompletedDownload(
            file.name, file.name, true, mime, file.absolutePath, bytes.size.toLong(), true,
          )
        true
      } else {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
          put(MediaStore.Downloads.DISPLAY_NAME, name)
          put(MediaStore.Downloads.MIME_TYPE, mime)
          // IS_PENDING 1 keeps other apps from seeing the entry until the write finishes.
          put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
          ?: return@runCatching false
        resolver.openOutputStream(uri)?.use { it.write(bytes) }
          ?: return@runCatching false
        // Clearing values first makes the update change only IS_PENDING, publishing the finished
        // file.
        values.clear()
        values.put(MediaStore.Downloads.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        true
      }
    }.getOrDefault(false)
}
