package unnamed

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDL

/** Makes the download engine ready once, whichever thread asks first; and updates it. */
object YoutubeDlInitializer {
    @Volatile
    private var ready = false

    fun initialize(context: Any?) {
        if (ready) return
        synchronized(this) {
            if (!ready) {
                YoutubeDL.getInstance().init(context as Context)
                ready = true
            }
        }
    }

    fun update(context: Any?, channel: YoutubeDL.UpdateChannel): YoutubeDL.UpdateStatus {
        initialize(context)
        return YoutubeDL.getInstance().updateYoutubeDL(context as Context, channel)
    }
}
