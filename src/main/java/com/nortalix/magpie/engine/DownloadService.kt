/*
 * Runs yt-dlp downloads inside a foreground service and saves the results to shared media storage.
 * onStartCommand turns an ACTION_START intent into a DownloadItem, records it in items and
 * activeIds, and launches a lazy coroutine that waits on a two-permit semaphore before calling
 * runDownload. runDownload chooses downloadPlaylist when the format id is "post" and
 * downloadSingle otherwise. It then hands every produced file to MediaSaver and finishes with
 * taskBlock under NonCancellable. ACTION_CANCEL cancels a job before killing its process, and
 * publishProgress throttles events to one every 250 ms unless forced or the status changed.
 */
package com.nortalix.magpie.engine

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLException
import com.yausername.youtubedl_android.YoutubeDLRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import unnamed.DownloadEvents
import unnamed.DownloadItem
import unnamed.DownloadNotifier
import unnamed.DownloadRequest
import unnamed.MediaSaver
import unnamed.PlaylistHandler
import unnamed.ProgressHandler
import unnamed.YoutubeDlInitializer
import unnamed.taskBlock
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/**
 * Foreground service that performs yt-dlp downloads, at most two at a time.
 *
 * Downloads are enqueued by starting the service with [ACTION_START].
 * Progress is published to [DownloadEvents].
 */
class DownloadService : Service() {

    /**
     * SupervisorJob keeps one failed download from cancelling its siblings in the same scope, and
     * Dispatchers.IO suits the blocking yt-dlp calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Assigned in onCreate, so it must not be read before the service is created.
     */
    lateinit var notifications: DownloadNotifier

    /**
     * Only runs holding a permit execute runDownload; other launched jobs wait here in the
     * "queued" state.
     */
    private val concurrencyLimiter = Semaphore(2)
    /**
     * Keyed by request id; it also acts as the duplicate guard in onStartCommand.
     */
    @JvmField val items = ConcurrentHashMap<String, DownloadItem>()
    /**
     * Keyed by request id, the same id passed to yt-dlp, so destroyProcessById and job
     * cancellation target the same download.
     */
    @JvmField val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Holds the latest start id, so stopSelfResult only stops the service if no newer start
     * command has arrived.
     */
    @JvmField var startId: Int = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        notifications = DownloadNotifier(this)
        // Clears per-download work folders that runDownload may have left in this directory.
        File(noBackupFilesDir, "downloads").deleteRecursively()
    }

    override fun onDestroy() {
        // Kills every running yt-dlp process before the scope is cancelled; activeIds is
        // companion-level and would otherwise outlive this instance.
        for (id in jobs.keys) {
            YoutubeDL.getInstance().destroyProcessById(id)
        }
        scope.cancel()
        activeIds.clear()
        super.onDestroy()
    }

    /**
     * On a foreground-service timeout, each process is killed and each job cancelled, and the
     * service then leaves the foreground and stops.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        for (id in jobs.keys) {
            YoutubeDL.getInstance().destroyProcessById(id)
            jobs[id]?.cancel()
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        this.startId = startId
        if (intent != null) when (intent.action) {
            ACTION_START -> {
                // Always promote to foreground so we're never killed while downloading.
                val initialNotif = notifications.buildNotification(items.values)
                // The data-sync type is only passed on Android Q and later, where the
                // three-argument startForeground exists.
                val foregroundServiceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                        startForeground(1, initialNotif, foregroundServiceType)
                    else ->
                        startForeground(1, initialNotif)
                }

                val id = intent.getStringExtra("id")
                val url = intent.getStringExtra("url")
                val formatId = intent.getStringExtra("formatId")
                val outputType = intent.getStringExtra("outputType")
                val targetDir = intent.getStringExtra("targetDir")
                // All five extras are required; if any is missing the intent starts nothing, but
                // the service has still been promoted to the foreground.
                val request = if (id != null && url != null && formatId != null &&
                    outputType != null && targetDir != null
                ) {
                    val title = intent.getStringExtra("title")
                    // An item extra of 0 or below, including a missing one, becomes a null item
                    // number.
                    val itemNo = intent.getIntExtra("item", 0)
                    DownloadRequest(id, url, formatId, outputType, targetDir, title, itemNo.takeIf { it > 0 })
                } else {
                    null
                }
                // A second start for an id already in items is ignored, so repeating the intent
                // does not run the download twice.
                if (request != null && !items.containsKey(request.id)) {
                    val item = DownloadItem(request)
                    items[request.id] = item
                    // activeIds is static, so other code can see which ids are in flight without a
                    // service reference.
                    activeIds.add(request.id)
                    publishProgress(item, true)
                    // Waits for a free download slot before starting. The job is listed before it
                    // starts, so that its completion always finds it.
                    jobs[request.id] = scope.launch(start = CoroutineStart.LAZY) {
                        try {
                            concurrencyLimiter.withPermit { runDownload(item) }
                        } catch (e: Throwable) {
                            // isActive is false once the job has been cancelled, so the error
                            // caused by a killed process is recorded as "cancelled" rather than
                            // "failed".
                            if (isActive) {
                                item.status = "failed"
                                item.error = e.message
                            } else {
                                item.status = "cancelled"
                            }
                        }
                        // Stores and publishes the result, notifies, and stops when nothing is left.
                        withContext(NonCancellable, taskBlock(this@DownloadService, item, null, 1))
                    }
                    jobs[request.id]?.start()
                }
            }
            ACTION_CANCEL -> {
                val id = intent.getStringExtra("id")
                if (id != null) {
                    // The job is cancelled first, so that the killed process ends it as cancelled.
                    jobs[id]?.cancel()
                    YoutubeDL.getInstance().destroyProcessById(id)
                }
            }
        }
        // Stop the service if there are no more active jobs.
        if (jobs.isEmpty()) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            // Uses the stored start id, so an older command does not stop a service that has since
            // received newer work.
            stopSelfResult(this.startId)
        }
        return START_NOT_STICKY
    }

    // region Download pipeline ---------------------------------------------------

    private suspend fun runDownload(item: DownloadItem) {
        // Each download gets its own folder, noBackupFilesDir/downloads/<id>, so parallel runs
        // never see each other's files.
        val workDir = File(File(noBackupFilesDir, "downloads"), item.request.id)
        // Stale files from an earlier attempt with the same id are removed first, so the file
        // pickers below only see this run's output.
        workDir.deleteRecursively()
        workDir.mkdirs()
        try {
            YoutubeDlInitializer.initialize(this)
            item.status = "running"
            publishProgress(item, force = true)

            // The format id "post" selects the playlist path, which may yield several files; any
            // other id is a yt-dlp format selector for one file.
            val downloadedFiles = if (item.request.formatId == "post") {
                downloadPlaylist(item, workDir)
            } else {
                listOf(downloadSingle(item, workDir))
            }

            item.status = "merging"
            item.progress = 100f
            publishProgress(item, force = true)

            // Each file is saved in order, so savedUris lines up with downloadedFiles.
            val savedUris = downloadedFiles.map { file ->
                MediaSaver.saveToMediaStore(this, file, item.request.targetDir).toString()
            }
            // uri always holds the first saved file; outputs is set only when there are two or
            // more.
            item.uri = savedUris.first()
            item.outputs = savedUris.takeIf { it.size > 1 }
            item.mimeType = MediaSaver.mimeTypeOf(downloadedFiles.first())
            item.status = "saved"
        } finally {
            // Runs on success, failure and cancellation alike, so a work folder never survives its
            // download.
            workDir.deleteRecursively()
        }
    }

    private fun downloadSingle(item: DownloadItem, workDir: File): File {
        val request = YoutubeDLRequest(item.request.url).apply {
            addOption("-f", item.request.formatId)
            // The title part of the name is capped at 150 bytes by the template.
            addOption("-o", File(workDir, "%(title).150B.%(ext)s").absolutePath)
            addOption("--no-playlist")
            addOption("--no-mtime")
        }

        // Parse formatId to get expected stream count for progress
        val expectedStreamCount = if (item.request.formatId.contains("+")) {
            // For example, "137+140" splits into 2 streams, while "22" counts as 1.
            item.request.formatId.split("+").size
        } else {
            1
        }

        // Mutable state shared with ProgressHandler across its callbacks, starting at -1.
        val state = Ref.IntRef()
        state.element = -1
        YoutubeDL.getInstance().execute(
            request,
            item.request.id,
            ProgressHandler(state, item, expectedStreamCount, this),
        )

        // Partial and temporary files are skipped, and the largest remaining file is taken as the
        // result.
        return workDir.listFiles()
            ?.filter { it.isFile && it.extension !in tempExtensions }
            ?.maxByOrNull { it.length() }
            ?: throw YoutubeDLException("yt-dlp finished without producing a file")
    }

    /**
     * Returns the renamed output files in playlist order, one per playlist entry.
     */
    private fun downloadPlaylist(item: DownloadItem, workDir: File): List<File> {
        val request = YoutubeDLRequest(item.request.url).apply {
            addOption("-f", "bv*+ba/b")
            addOption("--ignore-no-formats-error")
            addOption("--ignore-errors")
            addOption("--write-thumbnail")
            // With an item number, -I limits yt-dlp to that single entry.
            item.request.item?.let { addOption("-I", it.toString()) }
            // Names look like "3 abc123.mp4"; a missing playlist index becomes 0, and a thumbnail
            // shares the same base name as its video.
            addOption("-o", File(workDir, "%(playlist_index|0)s %(id)s.%(ext)s").absolutePath)
            addOption("--no-mtime")
        }

        // Both refs are mutable counters handed to PlaylistHandler; the video counter starts at 1.
        val terminalLineState = Ref.IntRef()
        val videoProgressState = Ref.IntRef()
        videoProgressState.element = 1

        try {
            YoutubeDL.getInstance().execute(
                request,
                item.request.id,
                PlaylistHandler(item, terminalLineState, videoProgressState, this),
            )
        } catch (e: YoutubeDLException) {
            // Tolerate yt-dlp's "No video formats found" errors;
            // any other ERROR line is a real failure.
            val lines = e.message.orEmpty().lines()
                .filter { it.startsWith("ERROR:") }
            // Rethrows only if some ERROR line is not a "No video formats found" error; a message
            // with no ERROR line at all is absorbed, and the empty-result check below decides the
            // outcome.
            if (lines.isNotEmpty() && !lines.all { "No video formats found" in it }) {
                throw e
            }
        }

        // A missing or unreadable folder gives an empty list, which then fails at the
        // selected.isEmpty check.
        val allFiles = workDir.listFiles()
            ?.filter { it.isFile && it.extension !in tempExtensions }
            ?: emptyList()

        // Group files by base name — one item has one video file and one thumbnail — in the
        // order of their playlist index
        val filesByItem = allFiles
            .groupBy { it.name.substringBeforeLast('.') }
            .toSortedMap(compareBy({ it.substringBefore(' ').toIntOrNull() }, { it }))

        // For each group: prefer video mime-type files, otherwise take largest
        val selected = filesByItem.map { (_, files) ->
            files.firstOrNull { MediaSaver.mimeTypeOf(it).startsWith("video/") }
                ?: files.maxBy { it.length() }
        }

        // Reached when yt-dlp produced no usable file in any group.
        if (selected.isEmpty()) {
            throw YoutubeDLException("yt-dlp finished without producing a file")
        }
        val itemNo: Int? = item.request.item

        // Sanitize the container title to a safe filename prefix so files
        // are named "Title 1.ext" instead of "playlist_index id.ext".
        val title: String? = item.request.title
            ?.let { t ->
                val san = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]").matcher(t).replaceAll("_").trim()
                // Caps the cleaned title at 120 characters, e.g. "My: List" becomes "My_ List"; a
                // title that is blank after cleaning counts as absent.
                san.substring(0, minOf(120, san.length))
            }?.takeUnless { it.isBlank() }
        val result = ArrayList<File>(selected.size)
        // Groups are sorted by their numeric index, so "2 x" comes before "10 y"; a non-numeric
        // prefix sorts as null, ahead of all numbers.
        selected.forEachIndexed { index, file: File ->
            val buffer = ByteArray(12)
            val bytesRead = FileInputStream(file).use { stream ->
                stream.read(buffer)
            }
            // The first 12 bytes choose an image extension from the signature checks; a shorter
            // file, or one matching no check, keeps its own extension.
            val imageExt = if (bytesRead >= 12) when {
                buffer[0] == 0xFF.toByte() && buffer[1] == 0xD8.toByte() && buffer[2] == 0xFF.toByte() -> "jpg"
                buffer[0] == 0x89.toByte() && MediaSaver.bytesToString(1, buffer, 3) == "PNG" -> "png"
                MediaSaver.bytesToString(0, buffer, 4) == "RIFF" && MediaSaver.bytesToString(8, buffer, 4) == "WEBP" -> "webp"
                MediaSaver.bytesToString(0, buffer, 3) == "GIF" -> "gif"
                MediaSaver.bytesToString(4, buffer, 4) == "ftyp" && MediaSaver.heifBrands.contains(MediaSaver.bytesToString(8, buffer, 4)) -> "heic"
                else -> null
            } else null
            // Lets an image get an extension that matches its content rather than the one it was
            // written with.
            val ext = imageExt ?: file.extension
            // Use the sanitized container title when available; otherwise
            // fall back to the part of the yt-dlp file name after the playlist index.
            val namePart = title ?: file.name.substringBeforeLast('.').substringAfter(' ')
            // With three files and no item number, the names become "Title 1.mp4", "Title 2.jpg"
            // and so on; a single file with no item number gets no number.
            val num = if (itemNo != null) itemNo else if (selected.size > 1) (index + 1) else null
            // For example, namePart "My_ List", num 2 and ext "mp4" give "My_ List 2.mp4".
            val newName = buildString {
                append(namePart)
                if (num != null) append(" ").append(num)
                append(".").append(ext)
            }
            val renamed = File(workDir, newName)
            // The renamed path is added to the result whatever renameTo returns.
            file.renameTo(renamed)
            result.add(renamed)
        }

        return result
    }

    // endregion

    // region Progress publishing -------------------------------------------------

    fun publishProgress(item: DownloadItem, force: Boolean) {
        // elapsedRealtime is monotonic, so the 250 ms throttle is unaffected by wall-clock
        // changes.
        val t = android.os.SystemClock.elapsedRealtime()
        val statusChanged = item.status != item.lastStatus
        // With lastTime at 1000 and t at 1200, an unforced call with an unchanged status publishes
        // nothing.
        if (force || statusChanged || t - item.lastTime >= 250) {
            item.lastTime = t
            item.lastStatus = item.status
            DownloadEvents.publish(item.toMap())
        }
        // The notification is only refreshed for queued, running or merging items, and force is
        // passed through to the notifier.
        if (item.status in activeStates) {
            notifications.updateNotification(items.values, force)
        }
    }

    // endregion

    companion object {
        const val ACTION_START = "com.nortalix.magpie.download.START"
        const val ACTION_CANCEL = "com.nortalix.magpie.download.CANCEL"

        /**
         * Statuses that count as in progress, for notifications and for other code reading this
         * field.
         */
        @JvmField
        val activeStates = setOf("queued", "running", "merging")
        /**
         * Extensions of yt-dlp's unfinished files, excluded whenever output files are picked.
         */
        val tempExtensions = setOf("part", "ytdl", "temp")

        /**
         * Each capturing group matches a run of digits in yt-dlp's item-count text.
         */
        val itemProgressRegex = Regex("Downloading item (\\d+) of (\\d+)")
        val speedRegex = Regex("\\bat\\s+(\\S+/s)")

        /**
         * A concurrent set, so ids can be added from onStartCommand and read from other threads
         * without extra locking.
         */
        @JvmField
        val activeIds = ConcurrentHashMap.newKeySet<String>()
    }
}
