/*
 * Updates youtube-dl on the chosen channel, then reports whether anything changed and the version
 * now installed.
 */
package unnamed

import com.yausername.youtubedl_android.YoutubeDL

internal suspend fun updateYoutubeDl(params: Params, mediaFileHandler: MediaFileHandler): Map<String, Any?> {
    val context = mediaFileHandler.context
    // Any other value, including a missing argument, selects the stable channel.
    val channel = if (params.argument("channel") as String? == "nightly") {
        YoutubeDL.UpdateChannel.NIGHTLY
    } else {
        YoutubeDL.UpdateChannel.STABLE
    }
    val status = YoutubeDlInitializer.update(context, channel)
    // Every status except ALREADY_UP_TO_DATE is reported as done.
    val message = if (status == YoutubeDL.UpdateStatus.ALREADY_UP_TO_DATE) {
        "alreadyUpToDate"
    } else {
        "done"
    }
    return mapOf(
        "status" to message,
        "version" to YoutubeDL.getInstance().version(mediaFileHandler.context)
    )
}
