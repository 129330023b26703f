/*
 * Builds a DownloadRequest from call arguments, requests permissions, runs the download task on
 * the IO dispatcher and returns the request id.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.MediaFileHandler.Companion.readStringArg
import unnamed.MediaFileHandler.Companion.requestPermissions

internal suspend fun startDownload(mediaFileHandler: MediaFileHandler, params: Params): Map<String, Any?> {
    // Title and item are optional and become null when absent, but the casts throw if they are
    // present with another type.
    val request = DownloadRequest(
        id = mediaFileHandler.readStringArg(params, "id"),
        url = mediaFileHandler.readStringArg(params, "url"),
        formatId = mediaFileHandler.readStringArg(params, "formatId"),
        outputType = mediaFileHandler.readStringArg(params, "outputType"),
        targetDir = mediaFileHandler.readStringArg(params, "targetDir"),
        title = params.argument("title") as String?,
        item = params.argument("item") as Int?,
    )

    mediaFileHandler.requestPermissions()
    withContext(Dispatchers.IO, taskBlock(mediaFileHandler, request, null, 8))
    // The id is returned only after the IO task finishes, because withContext suspends until then.
    return mapOf("id" to request.id)
}
