package unnamed

import android.os.Handler
import android.os.Looper

/** Hands the service's download states to the download handler's event stream. */
object DownloadEvents {
    @Volatile
    var handler: MediaFileHandler? = null

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Sends [event] on the main thread to whoever listens now; nothing when nobody listens. */
    fun publish(event: Map<String, Any?>) {
        mainHandler.post { (handler?.listener as EventStream?)?.success(event) }
    }
}
