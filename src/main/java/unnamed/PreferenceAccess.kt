@file:Suppress("UNUSED_PARAMETER")

package unnamed

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.WeakHashMap

/** Writes string preferences of [context] into [preferences]; [counter] writes a list as one string. */
class PrefixWriter(val context: Context, val counter: ListCounter, private val preferences: SharedPreferences) {
    companion object {
        /** Stores [value] under [name]; true when the write was committed. */
        @JvmStatic
        fun write(writer: PrefixWriter, name: String, value: String) =
            writer.preferences.edit().putString(name, value).commit()
    }
}

fun interface ListCounter {
    fun count(list: List<String>): String
}

/** Objects kept per application; [fetcher] is the preference store set for it. */
class Injector private constructor() {
    @Volatile
    var fetcher: Any? = null

    companion object {
        private val byApp = WeakHashMap<Context, Injector>()

        @JvmStatic
        fun get(context: Context): Injector = synchronized(byApp) {
            byApp.getOrPut(context.applicationContext ?: context) { Injector() }
        }
    }
}

/** A read of the preference named [url]. */
class UrlRequest(val url: String)

private val valueTypes = arrayOf(java.lang.Boolean::class.java, java.lang.Long::class.java, String::class.java)

private fun valuesOf(data: DataStream, request: UrlRequest) =
    data.map { (it as PreferenceStore).map[PreferenceKey(request.url)] }

/** The value under [request] in each snapshot of [data] if it has the type [kind] picks: 0 Boolean, 1 Long, 2 String. */
fun fetchBlock(data: DataStream, request: UrlRequest, kind: Int): Flow<Any?> =
    valuesOf(data, request).map { value -> value.takeIf { valueTypes[kind].isInstance(it) } }

/** The Double under [request] in each snapshot of [data]; doubles are kept boxed, so [settings] need not decode them. */
fun fetchBlockWithSettings(data: DataStream, request: UrlRequest, settings: PrefixWriter): Flow<Any?> =
    valuesOf(data, request).map { it as? Double }

/** Holds the source that reports values for an activity. */
class ValueHolder(val permission: PermissionRequester)

/** Reports values for an activity to a launcher until the launcher is removed. */
interface PermissionRequester {
    fun request(activity: Activity, action: BooleanAction, launcher: PermissionLauncher)

    fun remove(launcher: PermissionLauncher)
}

/** Forwards each reported value into [queue]. */
class PermissionLauncher(private val queue: Queue, kind: Int) {
    fun accept(value: Any?) {
        queue.trySend(value)
    }
}

/** Removes [launcher] from [holder]'s source once the queue closes. */
class CloseCallback(arity: Int, private val holder: ValueHolder, private val launcher: PermissionLauncher) : () -> Unit {
    override fun invoke() = holder.permission.remove(launcher)
}
