package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.MediaFileHandler.Companion.readStringArg
import unnamed.MediaFileHandler.Companion.readUriArg
import unnamed.MediaFileHandler.Companion.readUrisArg

/** The work of one channel call; its value is the call's answer. */
interface CallBlock {
    suspend fun run(): Any?
}

/**
 * Runs [work] off the main thread and answers on the caller's (main) thread: success with the
 * value, or an error with a code (by [kind]: 0 media calls, 1 download calls) and the message.
 */
class CallRunner(
    private val result: ChannelResult,
    private val work: CallBlock,
    completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val value = try {
            withContext(Dispatchers.IO) { work.run() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            result.error(if (kind == 0) "media_error" else "download_error", e.message ?: e.toString(), null)
            return
        }
        result.success(value)
    }
}

/** Runs one of TaskContinuation's blocks as a suspend block with a CoroutineScope receiver. */
@Suppress("UNCHECKED_CAST")
fun taskBlock(settings: Any?, argument: Any?, completion: Continuation<Any?>?, kind: Int): suspend CoroutineScope.() -> Any? =
    TaskContinuation(settings, argument, completion, kind) as suspend CoroutineScope.() -> Any?

/** queryFiles (call first) and thumbnail (handler first). */
class MediaCallWork private constructor(
    private val handler: MediaFileHandler,
    private val call: Params,
    private val thumbnail: Boolean,
) : CallBlock {
    constructor(call: Params, handler: MediaFileHandler, completion: Continuation<*>?) : this(handler, call, false)

    constructor(handler: MediaFileHandler, call: Params, completion: Continuation<*>?) : this(handler, call, true)

    override suspend fun run(): Any? =
        if (thumbnail) thumbnail(Uri.parse(handler.readUriArg(call)), call.argument("size") as Int? ?: 256)
        else handler.readUrisArg(call).map { handler.getMetadata(it) }

    /** JPEG bytes of the picture, or of a video's frame, scaled to at most [size] pixels a side. */
    private fun thumbnail(uri: Uri, size: Int): ByteArray? {
        val context = handler.context as Context
        val picture = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: runCatching { MediaMetadataRetriever().use { it.setDataSource(context, uri); it.frameAtTime } }.getOrNull()
            ?: return null
        val scale = minOf(1f, size.toFloat() / maxOf(picture.width, picture.height))
        val small = Bitmap.createScaledBitmap(
            picture,
            maxOf(1, (picture.width * scale).toInt()),
            maxOf(1, (picture.height * scale).toInt()),
            true,
        )
        return ByteArrayOutputStream().also { small.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }
}

/** openFile, shareFiles and deleteFiles: FileShareAction's modes 0, 1 and 2. */
class FileCallWork(
    private val handler: MediaFileHandler,
    private val call: Params,
    completion: Continuation<*>?,
    private val mode: Int,
) : CallBlock {
    override suspend fun run(): Any? = FileShareAction(handler, call, mode).execute()
}

/** 1 pickFolder, 2 init. */
class HandlerWork(private val handler: MediaFileHandler, completion: Continuation<*>?, private val kind: Int) : CallBlock {
    override suspend fun run(): Any? = if (kind == 1) {
        MediaFileHandler.pickFolder(handler)
    } else {
        YoutubeDlInitializer.initialize(handler.context)
        null
    }
}

class EngineUpdateWork(private val call: Params, private val handler: MediaFileHandler, completion: Continuation<*>?) : CallBlock {
    override suspend fun run(): Any? = updateYoutubeDl(call, handler)
}

/** 0 fetchInfo, 1 cancelDownload. */
class DownloadCallWork(
    private val handler: MediaFileHandler,
    private val call: Params,
    completion: Continuation<*>?,
    private val kind: Int,
) : CallBlock {
    override suspend fun run(): Any? =
        if (kind == 0) fetchVideoInfo(handler, call) else cancelDownload(handler, call)
}

class StartDownloadWork(private val handler: MediaFileHandler, private val call: Params, completion: Continuation<*>?) : CallBlock {
    override suspend fun run(): Any? = startDownload(handler, call)
}

/** Takes the results that finished downloads stored: each is answered once, then removed. */
class FinishedDownloadsWork(private val handler: MediaFileHandler, completion: Continuation<*>?) : CallBlock {
    override suspend fun run(): Any? = synchronized(CoroutineFactory) {
        val preferences = (handler.context as Context).getSharedPreferences("download_results", Context.MODE_PRIVATE)
        val stored = preferences.all
        preferences.edit().apply { stored.keys.forEach { remove(it) } }.commit()
        stored.values.map { value ->
            val json = JSONObject(value as String)
            json.keys().asSequence().associateWith { key -> toPlain(json.get(key)) }
        }
    }

    private fun toPlain(value: Any?): Any? = when (value) {
        is org.json.JSONArray -> List(value.length()) { toPlain(value.get(it)) }
        else -> value
    }
}
