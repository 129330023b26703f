// Stand-in for the youtubedl-android library. Its engine is a Python build for Android devices
// that cannot run here, so this replacement hands the work on to the yt-dlp that the machine has
// (Debian's package): it runs yt-dlp with the request's options and URL. Updates take the
// channel's latest release from a folder on this machine, set by the system property
// "youtubedl.releases" (holding stable/yt-dlp and nightly/yt-dlp). Called members only.
package com.yausername.youtubedl_android

import android.content.Context
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class YoutubeDLException(message: String?) : Exception(message)

class YoutubeDLRequest(private val url: String) {
    private val options = ArrayList<String>()

    fun addOption(option: String): YoutubeDLRequest = apply { options.add(option) }

    fun addOption(option: String, argument: String): YoutubeDLRequest = apply { options.add(option); options.add(argument) }

    fun buildCommand(): List<String> = options + url
}

class YoutubeDLResponse(val command: List<String>, val exitCode: Int, val out: String, val err: String)

class YoutubeDL private constructor() {
    enum class UpdateChannel { STABLE, NIGHTLY }

    enum class UpdateStatus { DONE, ALREADY_UP_TO_DATE }

    private val processes = ConcurrentHashMap<String, Process>()

    @Volatile
    private var installed: File? = null

    /** The release that runs: the one an update installed, else the machine's yt-dlp. */
    private fun binary(): String = installed?.takeIf { it.canExecute() }?.path ?: "yt-dlp"

    fun init(context: Context) {
        installed = File(context.noBackupFilesDir, "youtubedl-android/yt-dlp")
        version(context) ?: throw YoutubeDLException("yt-dlp could not be started")
    }

    fun version(context: Any?): String? = versionOf(binary())

    private fun versionOf(path: String): String? = try {
        execute(listOf(path, "--version"), null, null).out.trim().ifEmpty { null }
    } catch (e: Exception) {
        null
    }

    fun updateYoutubeDL(context: Context, channel: UpdateChannel): UpdateStatus {
        val releases = System.getProperty("youtubedl.releases")
            ?: throw YoutubeDLException("No release source is set (youtubedl.releases)")
        val offered = File(releases, channel.name.lowercase() + "/yt-dlp")
        val offeredVersion = versionOf(offered.path)
            ?: throw YoutubeDLException("No ${channel.name.lowercase()} release at $offered")
        if (offeredVersion == version(context)) return UpdateStatus.ALREADY_UP_TO_DATE
        val target = File(context.noBackupFilesDir, "youtubedl-android/yt-dlp")
        target.parentFile?.mkdirs()
        offered.copyTo(target, overwrite = true)
        target.setExecutable(true)
        installed = target
        return UpdateStatus.DONE
    }

    fun execute(request: YoutubeDLRequest): YoutubeDLResponse = execute(request, null, null)

    fun execute(
        request: YoutubeDLRequest,
        processId: String?,
        callback: ((Float, Long, String) -> Unit)?,
    ): YoutubeDLResponse = execute(listOf(binary()) + request.buildCommand(), processId, callback)

    private fun execute(command: List<String>, processId: String?, callback: ((Float, Long, String) -> Unit)?): YoutubeDLResponse {
        val process = ProcessBuilder(command).start()
        if (processId != null) processes[processId] = process
        try {
            val err = StringBuilder()
            val errReader = thread { readLines(process.errorStream) { err.append(it).append('\n') } }
            val out = StringBuilder()
            readLines(process.inputStream) { line ->
                out.append(line).append('\n')
                if (callback != null) {
                    val match = progressRegex.find(line)
                    val eta = match?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }?.let {
                        it.split(':').fold(0L) { total, part -> total * 60 + part.toLong() }
                    }
                    callback(match?.groupValues?.get(1)?.toFloat() ?: -1f, eta ?: -1L, line)
                }
            }
            errReader.join()
            val exitCode = process.waitFor()
            if (exitCode != 0) throw YoutubeDLException(err.toString().ifEmpty { "yt-dlp exited with $exitCode" })
            return YoutubeDLResponse(command, exitCode, out.toString(), err.toString())
        } finally {
            if (processId != null) processes.remove(processId, process)
        }
    }

    /** Kills the yt-dlp process started under [id]; false when none runs. */
    fun destroyProcessById(id: String): Boolean {
        val process = processes.remove(id) ?: return false
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
        return true
    }

    companion object {
        private val instance = YoutubeDL()
        private val progressRegex = Regex("\\[download]\\s+(\\d+(?:\\.\\d+)?)%(?:.*?ETA\\s+([\\d:]+))?")

        @JvmStatic
        fun getInstance(): YoutubeDL = instance

        /** yt-dlp redraws its progress line with '\r', so both '\r' and '\n' end a line. */
        private fun readLines(stream: InputStream, onLine: (String) -> Unit) {
            val reader = stream.bufferedReader()
            val line = StringBuilder()
            while (true) {
                val c = reader.read()
                if (c == -1 || c == '\n'.code || c == '\r'.code) {
                    if (line.isNotEmpty()) onLine(line.toString())
                    line.setLength(0)
                    if (c == -1) return
                } else {
                    line.append(c.toChar())
                }
            }
        }
    }
}
