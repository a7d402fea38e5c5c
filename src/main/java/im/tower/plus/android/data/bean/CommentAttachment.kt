/*
 * Immutable value describing one attached file by its URI, name, path, MIME type and extension.
 */
package im.tower.plus.android.data.bean

import android.net.Uri

data class CommentAttachment(
    val fileUri: Uri,
    val fileName: String,
    val filePath: String,
    val mimeType: String,
    val extension: String
)
