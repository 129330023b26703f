package unnamed

import android.content.Context
import android.content.Intent
import java.io.File

object ContextHelper {
    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}

object FileOperations {
    /** Renames [source] to [target], copying and deleting where a rename cannot cross file systems. */
    @JvmStatic
    fun move(source: File, target: File) {
        if (!source.renameTo(target)) {
            source.copyTo(target)
            source.delete()
        }
    }
}

class SaveException(message: String, cause: Throwable?) : Exception(message, cause)

class NoActivityException(cause: Throwable) : Exception(cause.message, cause)

class ActivityLaunchException(cause: Throwable) : Exception(cause.message, cause)

/** The names of the permissions one request asks for. */
typealias PermissionRequest = List<String>
