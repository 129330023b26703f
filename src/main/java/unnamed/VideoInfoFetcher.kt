/*
 * Asks youtube-dl for a URL's metadata as JSON and flattens it into a map; also cancels downloads
 * and reads the store without throwing.
 */
package unnamed

import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.MediaFileHandler.Companion.jsonObjects
import unnamed.MediaFileHandler.Companion.optPositiveInt
import unnamed.MediaFileHandler.Companion.optString
import unnamed.MediaFileHandler.Companion.parseFormats
import unnamed.MediaFileHandler.Companion.readStringArg

internal suspend fun fetchVideoInfo(mediaFileHandler: MediaFileHandler, params: Params): Any? {
    // Initialization must come before YoutubeDL.getInstance is used below.
    YoutubeDlInitializer.initialize(mediaFileHandler.context)
    val url = mediaFileHandler.readStringArg(params, "url")
    val request = YoutubeDLRequest(url).apply {
        // -J makes youtube-dl print one JSON document, which is parsed below; --no-playlist keeps
        // it to a single video.
        addOption("-J")
        addOption("--no-playlist")
        // Lets metadata come back even when the video has no downloadable formats.
        addOption("--ignore-no-formats-error")
        addOption("--no-warnings")
    }
    val response = YoutubeDL.getInstance().execute(request)
    // JSONObject throws if the output is not a JSON object.
    val root = JSONObject(response.out)
    // Null when the response has no "entries" array; entries that aren't objects are skipped.
    val entries = root.optJSONArray("entries")?.let { jsonObjects(it) }
    // Falls back from title to fulltitle to id, so it is null only when all three are missing.
    val title = optString(root, "title") ?: optString(root, "fulltitle") ?: optString(root, "id")
    // Thumbnail and extractor fall back to the first entry that has the field.
    val thumbnail = optString(root, "thumbnail") ?: entries?.firstNotNullOfOrNull { entry ->
        optString(entry, "thumbnail")
    }
    val duration = optPositiveInt(root, "duration")
    val extractor = optString(root, "extractor") ?: entries?.firstNotNullOfOrNull { entry ->
        optString(entry, "extractor")
    }

    return mapOf(
        "title" to title,
        "thumbnail" to thumbnail,
        "duration" to duration,
        "extractor" to extractor,
        "formats" to parseFormats(root),
        "entries" to entries?.map { obj ->
            mapOf(
                "thumbnail" to optString(obj, "thumbnail"),
                "duration" to optPositiveInt(obj, "duration"),
                "formats" to parseFormats(obj),
            )
        }
    )
}

internal suspend fun cancelDownload(mediaFileHandler: MediaFileHandler, params: Params): Any? {
    // Uses the same task runner as startDownload, with selector 9 and the raw params.
    return withContext(Dispatchers.IO, taskBlock(mediaFileHandler, params, null, 9))
}

internal suspend fun readStore(store: StoreHolder): Any? = try {
    val result = store.fetch(true)
    Pair(result, true)
} catch (t: Throwable) {
    // Errors become a FailureResult carrying the gate count; the second pair value is true on both
    // paths.
    Pair(FailureResult<Any?>(t, store.concurrencyGate.count), true)
}
