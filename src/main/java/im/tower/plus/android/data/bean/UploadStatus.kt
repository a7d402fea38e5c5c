/*
 * Tracks upload progress as bytes written against content length, plus result.
 */
package im.tower.plus.android.data.bean

import im.tower.plus.android.data.v1.UploadRes

data class UploadStatus(
    var bytesWritten: Long,
    var contentLength: Long,
    var done: Boolean,
    var uploadRes: UploadRes?
)
