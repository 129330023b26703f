package unnamed

import com.nortalix.magpie.engine.DownloadService
import kotlin.jvm.internal.Ref

/**
 * yt-dlp callback of a single download. [stream] holds the index of the stream being fetched:
 * each "Destination:" line starts the next of the [streamCount] streams that the format joins.
 */
class ProgressHandler(
    private val stream: Ref.IntRef,
    private val item: DownloadItem,
    private val streamCount: Int,
    private val service: DownloadService,
) : (Float, Long, String) -> Unit {
    override fun invoke(progress: Float, etaSeconds: Long, line: String) {
        if ("Destination:" in line) stream.element++
        if (progress < 0) return
        val done = stream.element.coerceIn(0, streamCount - 1)
        publish(service, item, (done * 100 + progress) / streamCount, line)
    }
}

/**
 * yt-dlp callback of a post: [current] holds the item being fetched and [total] the item count
 * that yt-dlp announces with "Downloading item N of M".
 */
class PlaylistHandler(
    private val item: DownloadItem,
    private val total: Ref.IntRef,
    private val current: Ref.IntRef,
    private val service: DownloadService,
) : (Float, Long, String) -> Unit {
    override fun invoke(progress: Float, etaSeconds: Long, line: String) {
        DownloadService.itemProgressRegex.find(line)?.let {
            current.element = it.groupValues[1].toInt()
            total.element = it.groupValues[2].toInt()
        }
        if (progress < 0) return
        val count = total.element.coerceAtLeast(1)
        publish(service, item, ((current.element - 1).coerceIn(0, count - 1) * 100 + progress) / count, line)
    }
}

private fun publish(service: DownloadService, item: DownloadItem, progress: Float, line: String) {
    item.progress = progress.coerceIn(0f, 100f)
    DownloadService.speedRegex.find(line)?.let { item.speed = it.groupValues[1] }
    service.publishProgress(item, false)
}
