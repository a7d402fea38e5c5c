// Stand-in for the RxDownload3 library (zlc.season.rxdownload3), written from this app's calls:
// the statuses a mission emits, with its byte counts and their readable forms.
package zlc.season.rxdownload3.core

import java.util.Locale

open class Status(var downloadSize: Long = 0L, var totalSize: Long = 0L) {

    constructor(status: Status) : this(status.downloadSize, status.totalSize)

    /** Bytes received so far, e.g. "1.50 MB". */
    fun formatDownloadSize(): String = formatSize(downloadSize)

    /** The file's full size, e.g. "3.00 MB"; "0 B" while unknown. */
    fun formatTotalSize(): String = formatSize(totalSize)

    /** Both sizes, e.g. "1.50 MB/3.00 MB". */
    fun formatString(): String = formatDownloadSize() + "/" + formatTotalSize()

    override fun toString(): String = javaClass.simpleName + "(" + downloadSize + "/" + totalSize + ")"

    private fun formatSize(size: Long): String {
        if (size < 1024) {
            return "$size B"
        }
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = size / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit])
    }
}

/** Known but not started (nothing on disk yet). */
class Normal(status: Status) : Status(status)

/** Started, waiting for a free download slot. */
class Waiting(status: Status) : Status(status)

/** Bytes are arriving. */
class Downloading(status: Status) : Status(status)

/** Stopped before the end; what was received is kept. */
class Suspend(status: Status) : Status(status)

/** The download or the size probe failed with [throwable]. */
class Failed(status: Status, val throwable: Throwable) : Status(status)

/** The whole file is in the save path. */
class Succeed(status: Status) : Status(status)

/** The file is gone (deleted, or found missing). */
class Deleted(status: Status) : Status(status)
