package unnamed

/** What a startDownload call asks for; the service's start intent carries the same fields. */
class DownloadRequest(
    @JvmField val id: String,
    @JvmField val url: String,
    @JvmField val formatId: String,
    @JvmField val outputType: String,
    @JvmField val targetDir: String,
    @JvmField val title: String?,
    @JvmField val item: Int?,
)

/** The state of one download as the service publishes it. */
class DownloadItem(@JvmField val request: DownloadRequest) {
    @JvmField var status: String = "queued"
    @JvmField var progress: Float = 0f
    @JvmField var speed: String? = null

    /** The saved file's URI. */
    @JvmField var uri: String? = null
    @JvmField var outputs: List<String>? = null
    @JvmField var mimeType: String? = null
    @JvmField var error: String? = null

    // The throttle of publishProgress: when and with which status the last event went out.
    @JvmField var lastTime: Long = 0L
    @JvmField var lastStatus: String? = null

    fun toMap(): Map<String, Any?> = mapOf(
        "id" to request.id,
        "title" to request.title,
        "status" to status,
        "progress" to progress,
        "speed" to speed,
        "uri" to uri,
        "outputs" to outputs,
        "mimeType" to mimeType,
        "error" to error,
    )
}
