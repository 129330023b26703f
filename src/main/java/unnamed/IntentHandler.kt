package unnamed

import android.content.Intent

/**
 * Hands links shared to the app (ACTION_SEND text) to the Flutter side as events. A link that
 * arrives before anyone listens is kept and sent when the listener comes.
 */
class IntentHandler : EventStreamHandler {
    private var events: EventStream? = null
    private var pending: String? = null

    fun handle(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND || intent.type != "text/plain") return
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
        events?.success(text) ?: run { pending = text }
    }

    override fun onListen(events: EventStream) {
        this.events = events
        pending?.let { events.success(it) }
        pending = null
    }

    override fun onCancel() {
        events = null
    }
}
