// Stand-in for the Flutter embedding (a host program that this machine lacks): the activity base
// and the method- and event-channel types that the app's handlers implement and are handed.
// No engine is rebuilt; the host (the start example, the tests) plays the engine's part.
package unnamed

import android.app.Activity

/** Stands in for FlutterActivity: the channels the engine would carry, by name. */
open class FlutterActivity : Activity() {
    val methodChannels = HashMap<String, CallHandler>()
    val eventChannels = HashMap<String, EventStreamHandler>()

    /** Joins a handler to the method channel and/or the event channel of that name. */
    fun join(name: String, handler: Any) {
        if (handler is CallHandler) methodChannels[name] = handler
        if (handler is EventStreamHandler) eventChannels[name] = handler
    }
}

/** A method call as the engine delivers it: the method name and its arguments. */
class Params(val method: String?, private val arguments: Map<String, Any?>?) {
    fun argument(key: String): Any? = arguments?.get(key)

    operator fun get(key: String): Any? = argument(key)
}

/** The answer to one method call. */
interface ChannelResult {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
}

/** The sink of an event channel. */
interface EventStream {
    fun success(event: Any?)
}

interface CallHandler {
    fun onMethodCall(call: Params, result: ChannelResult)
}

interface EventStreamHandler {
    fun onListen(events: EventStream)

    fun onCancel()
}
