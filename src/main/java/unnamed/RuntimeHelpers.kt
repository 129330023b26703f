package unnamed

import android.content.Context
import android.content.Intent
import java.io.File

/** Hands on to the runtime's joinToString; [mask] marks the arguments left at their defaults. */
object CollectionsExt {
    @JvmStatic
    fun joinToString(
        items: Iterable<*>,
        separator: CharSequence?,
        prefix: CharSequence?,
        postfix: CharSequence?,
        transform: ((Any?) -> CharSequence)?,
        mask: Int,
    ): String = items.joinToString(
        if (mask and 1 != 0) ", " else separator!!,
        if (mask and 2 != 0) "" else prefix!!,
        if (mask and 4 != 0) "" else postfix!!,
        transform = transform,
    )
}

object IterableSizes {
    @JvmStatic
    fun collectionSizeOrDefault(items: Iterable<*>): Int = if (items is Collection<*>) items.size else 10
}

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

object TextCharsets {
    @JvmField
    val charset = Charsets.ISO_8859_1
}

class SaveException(message: String, cause: Throwable?) : Exception(message, cause)

class NoActivityException(cause: Throwable) : Exception(cause.message, cause)

class ActivityLaunchException(cause: Throwable) : Exception(cause.message, cause)

/** The names of the permissions one request asks for. */
typealias PermissionRequest = List<String>
