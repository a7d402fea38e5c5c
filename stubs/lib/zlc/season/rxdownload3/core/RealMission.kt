// Stand-in for the RxDownload3 library (zlc.season.rxdownload3), written from this app's calls:
// a mission being handled: its current status, the statuses it emits, its extensions, and the
// download itself (an OkHttp GET through DownloadConfig's client into "<saveName>.download" in the
// save path, renamed to saveName when complete).
package zlc.season.rxdownload3.core

import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import zlc.season.rxdownload3.extension.Extension
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class RealMission internal constructor(val actual: Mission) {

    var status: Status = Normal(Status())

    /** The file's full size once known (0 while unknown). */
    internal var totalSize = 0L

    private val processor = BehaviorProcessor.create<Status>().toSerialized()
    private val extensions = LinkedHashMap<Class<out Extension>, Extension>()
    private var prepared = false
    private var running = false
    /** Raised by every start and stop, so a download thread left behind stops emitting. */
    private var generation = 0
    @Volatile private var call: Call? = null

    init {
        DownloadConfig.extensions.forEach { type ->
            val extension = type.newInstance()
            extension.init(this)
            extensions[type] = extension
        }
    }

    fun emitStatus(status: Status) {
        this.status = status
        DownloadConfig.log("${actual.tag}: $status")
        processor.onNext(status)
        DownloadConfig.notify(this, status)
    }

    internal fun extension(type: Class<out Extension>): Extension =
            extensions[type] ?: throw IllegalArgumentException("extension not added to DownloadConfig: " + type.name)

    /** The statuses of this mission; the first subscription works out the starting one. */
    internal fun statuses(): Flowable<Status> {
        synchronized(this) {
            if (!prepared) {
                prepared = true
                Schedulers.io().scheduleDirect { prepare() }
            }
        }
        return processor.onBackpressureLatest()
    }

    /** Succeed when the file is there, Suspend when part of it is, else Normal (after asking the server for the name and size). */
    private fun prepare() {
        try {
            if (actual.saveName.isEmpty() || (totalSize == 0L && !targetFile().isFile)) {
                probe()
            }
            val target = targetFile()
            val part = partFile()
            synchronized(this) {
                if (running) {
                    return
                }
                when {
                    target.isFile -> {
                        if (totalSize == 0L) totalSize = target.length()
                        emitStatus(Succeed(Status(target.length(), totalSize)))
                    }
                    part.isFile && part.length() > 0 -> emitStatus(Suspend(Status(part.length(), totalSize)))
                    else -> emitStatus(Normal(Status(0L, totalSize)))
                }
            }
        } catch (e: Exception) {
            synchronized(this) {
                if (!running) {
                    emitStatus(Failed(Status(status), e))
                }
            }
        }
    }

    /** Learns the file name and size from the response headers, without reading the body. */
    private fun probe() {
        val builder = Request.Builder().url(actual.url)
        if (DownloadConfig.headMethod) {
            builder.head()
        }
        DownloadConfig.okHttpClient().newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP " + response.code() + " " + response.message())
            }
            if (actual.saveName.isEmpty()) {
                actual.saveName = nameOf(response)
            }
            val length = response.body()?.contentLength() ?: -1L
            totalSize = if (length > 0) length else response.header("Content-Length")?.toLongOrNull() ?: 0L
        }
        MissionBox.save(this)
    }

    @Synchronized
    internal fun start() {
        if (running) {
            return
        }
        running = true
        val current = ++generation
        emitStatus(Waiting(Status(status)))
        DOWNLOADS.scheduleDirect { download(current) }
    }

    @Synchronized
    internal fun stop() {
        if (!running) {
            return
        }
        running = false
        generation++
        call?.cancel()
        emitStatus(Suspend(Status(status)))
    }

    /** Emits only while the download that asks is still the current one. */
    @Synchronized
    private fun emitFor(current: Int, status: Status, finished: Boolean = false): Boolean {
        if (current != generation || !running) {
            return false
        }
        if (finished) {
            running = false
        }
        emitStatus(status)
        return true
    }

    /**
     * One request streams the whole file from the offset. RxDownload3 instead splits a resumable
     * download into byte ranges that it fetches in parallel, and DownloadConfig's maxRange sets
     * how many.
     */
    private fun download(current: Int) {
        if (current != generation) {
            return
        }
        var received = 0L
        try {
            val builder = Request.Builder().url(actual.url)
            var offset = 0L
            if (actual.rangeFlag && actual.saveName.isNotEmpty() && partFile().isFile) {
                offset = partFile().length()
                if (offset > 0) {
                    builder.header("Range", "bytes=$offset-")
                }
            }
            val newCall = DownloadConfig.okHttpClient().newCall(builder.build())
            call = newCall
            if (current != generation) {
                return
            }
            newCall.execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("HTTP " + response.code() + " " + response.message())
                }
                if (actual.saveName.isEmpty()) {
                    actual.saveName = nameOf(response)
                }
                val append = offset > 0 && response.code() == 206
                if (!append) {
                    offset = 0L
                }
                val body = response.body() ?: throw IOException("empty response")
                val length = body.contentLength()
                totalSize = if (length >= 0) offset + length else 0L
                File(actual.savePath).mkdirs()
                MissionBox.save(this)
                received = offset
                emitFor(current, Downloading(Status(received, totalSize)))
                val part = partFile()
                FileOutputStream(part, append).use { out ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(8192)
                        var last = System.currentTimeMillis()
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) {
                                break
                            }
                            out.write(buffer, 0, read)
                            received += read
                            if (current != generation) {
                                return
                            }
                            val now = System.currentTimeMillis()
                            if (now - last >= PROGRESS_INTERVAL_MS) {
                                last = now
                                emitFor(current, Downloading(Status(received, totalSize)))
                            }
                        }
                    }
                }
                if (current != generation) {
                    return
                }
                val target = targetFile()
                target.delete()
                if (!part.renameTo(target)) {
                    part.copyTo(target, overwrite = true)
                    part.delete()
                }
                if (totalSize <= 0) {
                    totalSize = received
                }
                MissionBox.save(this)
                emitFor(current, Succeed(Status(received, totalSize)), finished = true)
            }
        } catch (e: Exception) {
            emitFor(current, Failed(Status(received, totalSize), e), finished = true)
        } finally {
            if (current == generation) {
                call = null
            }
        }
    }

    /** Stops the download, forgets the mission and, when asked, deletes what was saved. */
    internal fun delete(deleteFile: Boolean) {
        synchronized(this) {
            running = false
            generation++
            call?.cancel()
        }
        if (deleteFile) {
            targetFile().delete()
            partFile().delete()
            emitStatus(Deleted(Status(0L, totalSize)))
        } else {
            emitStatus(Deleted(Status(status)))
        }
    }

    internal fun targetFile(): File = File(actual.savePath, actual.saveName)

    private fun partFile(): File = File(actual.savePath, actual.saveName + ".download")

    /**
     * The three-slot pool below is fixed whatever the configuration. In RxDownload3,
     * DownloadConfig's maxMission sets how many missions download at once.
     */
    companion object {
        private const val PROGRESS_INTERVAL_MS = 200L

        /** Three downloads at a time; later ones show Waiting until a slot frees. */
        private val DOWNLOADS = Schedulers.from(Executors.newFixedThreadPool(3, object : java.util.concurrent.ThreadFactory {
            private val count = AtomicInteger()
            override fun newThread(r: Runnable): Thread =
                    Thread(r, "rxdownload-" + count.incrementAndGet()).apply { isDaemon = true }
        }))

        /** The name from Content-Disposition, else the last segment of the (final) url's path. */
        private fun nameOf(response: Response): String {
            val disposition = response.header("Content-Disposition")
            if (disposition != null) {
                Regex("filename\\*\\s*=\\s*(?:UTF-8''|utf-8'')?\"?([^\";]+)\"?").find(disposition)?.let {
                    return clean(URLDecoder.decode(it.groupValues[1], "UTF-8"))
                }
                Regex("filename\\s*=\\s*\"?([^\";]+)\"?").find(disposition)?.let {
                    return clean(it.groupValues[1])
                }
            }
            val segment = response.request().url().pathSegments().lastOrNull { it.isNotEmpty() }
            return clean(segment ?: response.request().url().host())
        }

        private fun clean(name: String): String = name.trim().replace('/', '_').replace('\\', '_')
    }
}
