package unnamed

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

/** Sends an event to [events] for every change of the watched media collection: the changed URI. */
class MediaObserver(private val events: EventStream, handler: Handler, private val kind: Int) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean, uri: Uri?) {
        events.success(uri?.toString())
    }
}
