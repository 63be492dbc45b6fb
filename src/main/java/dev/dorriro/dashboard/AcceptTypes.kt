/*
 * Turns a file chooser's accept strings into picker MIME types. Comma-separated tokens are trimmed
 * and lowercased. Tokens starting with a dot go through the extension lookup, tokens containing a
 * slash pass through, and all other tokens are dropped.
 */
package dev.dorriro.dashboard

import android.webkit.MimeTypeMap

/** Pure mapping from file-chooser accept tokens to picker MIME types. */
object AcceptTypes {

    fun mimeTypes(
        acceptTypes: Array<String>?,
        lookup: (extension: String) -> String? = {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
        }
    ): List<String> {
        val mimes = linkedSetOf<String>()
        for (accept in acceptTypes.orEmpty()) {
            for (rawToken in accept.split(',')) {
                val token = rawToken.trim().lowercase()
                if (token.isEmpty()) continue
                if (token.startsWith(".")) {
                    lookup(token.substring(1))?.let { mimes += it }
                } else if ('/' in token) mimes += token
            }
        }
        return if (mimes.isEmpty()) listOf("*/*") else mimes.toList()
    }
}
