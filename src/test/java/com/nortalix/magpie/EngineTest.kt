/*
 * Checks the engine methods on the downloads channel: init, updateEngine against a local releases
 * directory, and fetchInfo against the test server, plus the JSON rules applied to formats and
 * optional numbers.
 */
package com.nortalix.magpie

import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.MediaFileHandler

class EngineTest : HostTest() {
    private val page = """<html><head><title>Trip</title></head><body>
        <video src="/v1.mp4" poster="/p1.jpg"></video><video src="/v2.mp4" poster="/p2.jpg"></video></body></html>"""

    @Test
    fun initAnswersNullOnceTheEngineIsReady() {
        val init = answer("downloads", "init")
        assertTrue(init.done && init.error == null)
        assertNull(init.value)
    }

    @Test
    fun updateEngineInstallsTheOfferedReleaseWhenItsVersionDiffers() {
        val releases = Files.createTempDirectory("releases").toFile()
        File(releases, "stable").mkdirs()
        // The stable release is a copy of the system binary, so its version equals the installed
        // one.
        File("/usr/bin/yt-dlp").copyTo(File(releases, "stable/yt-dlp")).setExecutable(true)
        File(releases, "nightly/yt-dlp").apply {
            parentFile.mkdirs()
            // The nightly script reports its own fixed version for --version and passes every
            // other call to the system binary, so it still runs.
            writeText("#!/bin/sh\n[ \"$1\" = --version ] && echo 2099.01.01 && exit 0\nexec /usr/bin/yt-dlp \"$@\"\n")
            setExecutable(true)
        }
        System.setProperty("youtubedl.releases", releases.path)
        val current = Runtime.getRuntime().exec(arrayOf("yt-dlp", "--version")).inputStream.bufferedReader().readText().trim()
        // With no channel the answer is alreadyUpToDate with the installed version, read by
        // running --version.
        assertEquals(mapOf("status" to "alreadyUpToDate", "version" to current), answer("downloads", "updateEngine").value)
        assertEquals(mapOf("status" to "done", "version" to "2099.01.01"),
            answer("downloads", "updateEngine", mapOf("channel" to "nightly")).value)
        // After nightly is installed the versions differ again, so going back to stable answers
        // done with the first version.
        assertEquals(mapOf("status" to "done", "version" to current),
            answer("downloads", "updateEngine", mapOf("channel" to "stable")).value)
    }

    @Test
    fun fetchInfoAnswersTheTitleExtractorAndFormatsOfAVideo() {
        server.put("/clip.mp4", "video/mp4", ByteArray(2000))
        @Suppress("UNCHECKED_CAST")
        val info = answer("downloads", "fetchInfo", mapOf("url" to server.url("/clip.mp4"))).value as Map<String, Any?>
        // The title is the file name without extension, and the file is the single format mp4.
        assertEquals("clip", info["title"])
        assertEquals("generic", info["extractor"])
        val format = (info["formats"] as List<Map<String, Any?>>).single()
        assertEquals("mp4" to "mp4", format["formatId"] to format["ext"])
        assertNull(info["entries"])
    }

    @Test
    fun fetchInfoOfAPageWithTwoVideosAnswersTwoEntries() {
        server.put("/post", "text/html", page.toByteArray())
        val info = answer("downloads", "fetchInfo", mapOf("url" to server.url("/post"))).value as Map<*, *>
        assertEquals(2, (info["entries"] as List<*>).size)
    }

    @Test
    fun fetchInfoFailuresAnswerErrors() {
        assertTrue(answer("downloads", "fetchInfo", mapOf("url" to server.url("/gone"))).error!!.contains("HTTP Error 404"))
        // A missing url gives the download_error prefix and the argument's name.
        assertEquals("download_error: Missing argument: url", answer("downloads", "fetchInfo").error)
    }

    @Test
    fun formatsAndOptionalValuesFollowTheirRules() {
        val json = JSONObject("""{"formats": [{"format_id": 137, "ext": "mp4", "width": 29.97, "height": 0.5, "fps": -1,
            "vcodec": null, "filesize_approx": 1000}, "not an object"]}""")
        // The entry that is not an object is skipped, leaving one format.
        val format = MediaFileHandler.parseFormats(json).single()
        assertEquals("137", format["formatId"])
        // 29.97 is cut to 29, while height 0.5 and fps -1 come out null.
        assertEquals(29, format["width"])
        assertNull(format["height"])
        assertNull(format["fps"])
        // A JSON null and an absent key both come out null.
        assertNull(format["vcodec"])
        assertNull(format["acodec"])
        assertEquals(1000L, format["fileSize"])
        assertEquals(emptyList<Any>(), MediaFileHandler.parseFormats(JSONObject()))
        // A number held as the string 5 is not read as a number.
        assertNull(MediaFileHandler.optPositiveInt(JSONObject("""{"a": "5"}"""), "a"))
    }
}
