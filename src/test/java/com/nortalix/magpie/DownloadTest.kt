/*
 * Runs downloads against the local test server and checks the events on the downloads channel, the
 * saved media store entries and the notifications; the last three tests build the service directly
 * to check progress arithmetic, notification text and event throttling. End-to-end tests listen
 * before starting and wait with finish, so the last event seen is the final one.
 */
package com.nortalix.magpie

import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.nortalix.magpie.engine.DownloadService
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import unnamed.DownloadItem
import unnamed.DownloadRequest
import unnamed.PlaylistHandler
import unnamed.ProgressHandler

class DownloadTest : HostTest() {
    /**
     * 300,000 bytes; served slowly that is 74 chunks of 4096 bytes with 50 ms after each, about
     * 3.7 s, time for several running events.
     */
    private val video = ByteArray(300_000) { (it % 251).toByte() }
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 0, 0, 0, 13)

    /**
     * Fails the test if work is still pending when runUntil gives up.
     */
    private fun finish() = assertTrue(host.runUntil(120) { !host.pendingWork() })

    private fun text(notification: Notification, key: String) = notification.extras.getCharSequence(key)?.toString()

    /** yt-dlp runs and has reported progress. */
    private fun downloading(id: String) = downloadEvents(id).lastOrNull()?.let { it["status"] == "running" && it["progress"] as Float > 0 } == true

    private fun bytes(uri: String) = host.app.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }

    @Test
    fun aVideoIsDownloadedSavedNotifiedAndTakenOnce() {
        server.put("/clip.mp4", "video/mp4", video)
        server.slow += "/clip.mp4"
        host.listen("downloads")
        assertEquals(mapOf("id" to "a"), startDownload("a", "/clip.mp4").value)
        finish()
        val events = downloadEvents("a")
        // distinct keeps first appearances in order, so the statuses must step queued, running,
        // merging, saved although running repeats.
        assertEquals(listOf("queued", "running", "merging", "saved"), events.map { it["status"] }.distinct())
        val running = events.filter { it["status"] == "running" }
        // Progress must grow from the first to the last running event, and some event must carry a
        // speed.
        assertTrue(running.last()["progress"] as Float > running.first()["progress"] as Float)
        assertTrue(running.any { it["speed"] != null })
        val saved = events.last()
        assertEquals("video/mp4", saved["mimeType"])
        assertArrayEquals(video, bytes(saved["uri"] as String))
        // The targetDir Movies/Magpie becomes the relative path with a trailing slash.
        host.app.contentResolver.query(Uri.parse(saved["uri"] as String), arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null)!!
            .use { it.moveToFirst(); assertEquals("Movies/Magpie/", it.getString(0)) }
        // single also proves only one notification tells of the save; tapping it must view the
        // saved uri.
        val done = host.notifications().single { text(it, Notification.EXTRA_TEXT) == "Saved to Movies/Magpie" }
        val open = shadowOf(done.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW to saved["uri"], open.action to open.dataString)
        // Each finished download is handed out once: the second call answers an empty list.
        val taken = answer("downloads", "takeFinishedDownloads").value as List<*>
        assertEquals("saved", (taken.single() as Map<*, *>)["status"])
        assertEquals(emptyList<Any>(), answer("downloads", "takeFinishedDownloads").value)
        assertNull(host.service)
    }

    @Test
    fun aPostSavesEveryEntryUnderTheTitleNumberedAndKindsToldByLeadingBytes() {
        server.put("/post", "text/html", """<html><body><video src="/v1.mp4" poster="/p1.jpg"></video>
            <video src="/v2.mp4" poster="/p2.jpg"></video></body></html>""".toByteArray())
        server.put("/v1.mp4", "video/mp4", video)
        // Served as video/mp4 but starting with the bytes in png and 100 zero bytes; the expected
        // extensions mp4 and png show the kind comes from leading bytes.
        server.put("/v2.mp4", "video/mp4", png + ByteArray(100))
        server.put("/p1.jpg", "image/jpeg", byteArrayOf(-1, -40, -1, 0))
        server.put("/p2.jpg", "image/jpeg", byteArrayOf(-1, -40, -1, 0))
        host.listen("downloads")
        // formatId post saves every entry, and the title names them Trip 1 and Trip 2.
        startDownload("p", "/post", "formatId" to "post", "title" to "Trip")
        finish()
        val saved = downloadEvents("p").last()
        val names = (saved["outputs"] as List<*>).map { uri ->
            host.app.contentResolver.query(Uri.parse(uri as String), arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null)!!
                .use { it.moveToFirst(); it.getString(0) }
        }
        assertEquals(listOf("Trip 1", "Trip 2"), names.map { it.substringBeforeLast('.') }.sorted())
        assertEquals(setOf("mp4", "png"), names.map { it.substringAfterLast('.') }.toSet())
    }

    @Test
    fun downloadsQueueBeyondTwoIgnoreRepeatsAndCancel() {
        // Each file is 600,000 bytes, about 147 slow chunks or 7 s, so all three are still busy
        // when checked.
        for (path in listOf("/a.mp4", "/b.mp4", "/c.mp4")) server.put(path, "video/mp4", video + video)
        server.slow += listOf("/a.mp4", "/b.mp4", "/c.mp4")
        host.listen("downloads")
        startDownload("a", "/a.mp4")
        startDownload("b", "/b.mp4")
        startDownload("c", "/c.mp4")
        // A repeat of a running id; the single queued event for a shows it is ignored.
        startDownload("a", "/a.mp4")
        // Only two run at once, so c stays queued while a and b report progress.
        assertTrue(host.runUntil(60) { downloading("a") && downloading("b") })
        assertEquals("queued", lastStatus("c"))
        assertEquals(1, downloadEvents("a").count { it["status"] == "queued" })
        assertEquals(true, answer("downloads", "cancelDownload", mapOf("id" to "a")).value)
        assertEquals(false, answer("downloads", "cancelDownload", mapOf("id" to "unknown")).value)
        // Cancelling a frees a slot, so c starts.
        assertTrue(host.runUntil(60) { lastStatus("a") == "cancelled" && downloading("c") })
        for (id in listOf("b", "c")) answer("downloads", "cancelDownload", mapOf("id" to id))
        finish()
        assertEquals(listOf("cancelled", "cancelled", "cancelled"), listOf("a", "b", "c").map { lastStatus(it) })
        // No cancelled download leaves a media store file behind.
        host.app.contentResolver.query(MediaStore.Files.getContentUri("external"), null, null, null)!!.use { assertEquals(0, it.count) }
    }

    @Test
    fun theOngoingNotificationsCancelActionCancels() {
        server.put("/clip.mp4", "video/mp4", video + video)
        server.slow += "/clip.mp4"
        host.listen("downloads")
        startDownload("n", "/clip.mp4")
        val ongoing = { shadowOf(host.notificationManager).getNotification(1) }
        assertTrue(host.runUntil(60) { downloading("n") })
        assertTrue(text(ongoing(), Notification.EXTRA_TEXT)!!.contains("%"))
        // Sending the single action's intent must cancel the download as cancelDownload does.
        ongoing().actions.single().actionIntent.send()
        finish()
        assertEquals("cancelled", lastStatus("n"))
    }

    @Test
    fun aRefusedUrlEndsFailedWithItsErrorAndNotifies() {
        host.listen("downloads")
        startDownload("f", "/missing.mp4")
        finish()
        assertEquals("failed", lastStatus("f"))
        // The failed event carries the error text, and a failure notification is posted.
        assertTrue((downloadEvents("f").last()["error"] as String).contains("HTTP Error 404"))
        assertTrue(host.notifications().any { text(it, Notification.EXTRA_TEXT) == "Download failed" })
    }

    private fun service() = Robolectric.buildService(DownloadService::class.java).create().get()

    /**
     * Title is T plus the id and item is null; only formatId differs between tests.
     */
    private fun item(id: String, formatId: String = "mp4") = DownloadItem(DownloadRequest(id, "u", formatId, "video", "Movies", "T $id", null))

    @Test
    fun progressRunsOverAllStreamsAndItems() {
        val service = service()
        val item = item("s", "137+140")
        val stream = Ref.IntRef().apply { element = -1 }
        val progress = ProgressHandler(stream, item, 2, service)
        progress(-1f, -1, "[download] Destination: x.f137.mp4")
        progress(50f, 3, "[download]  50.0% of 1.00MiB at 2.00MiB/s ETA 00:03")
        // Half of the first of two streams is 50 / 2 = 25 overall, with the speed taken from the
        // line.
        assertEquals(25f to "2.00MiB/s", item.progress to item.speed)
        progress(-1f, -1, "[download] Destination: x.f140.m4a")
        progress(50f, 3, "[download]  50.0% of 1.00MiB at 1.00MiB/s ETA 00:03")
        // After the second Destination line, half of stream two adds to the whole first: (100 +
        // 50) / 2 = 75.
        assertEquals(75f, item.progress)
        val post = item("p")
        val playlist = PlaylistHandler(post, Ref.IntRef(), Ref.IntRef().apply { element = 1 }, service)
        // Item 2 of 4, half done: (1 finished item + 0.5) / 4 × 100 = 37.5.
        playlist(-1f, -1, "[download] Downloading item 2 of 4")
        playlist(50f, 1, "[download]  50.0% of 1.00MiB at 1.00MiB/s ETA 00:01")
        assertEquals(37.5f, post.progress)
    }

    @Test
    fun theOngoingNotificationTellsNoneOneOrSeveralItems() {
        val notifier = service().notifications
        assertEquals("Preparing download…", text(notifier.buildNotification(emptyList<DownloadItem>()), Notification.EXTRA_TITLE))
        val one = item("1").apply { status = "running"; progress = 42.9f; speed = "1.0MiB/s" }
        val single = notifier.buildNotification(listOf(one))
        // 42.9 shows as 42%, so progress is cut down, not rounded, and the speed follows.
        assertEquals("T 1" to "42% · 1.0MiB/s", text(single, Notification.EXTRA_TITLE) to text(single, Notification.EXTRA_TEXT))
        assertEquals(DownloadService.ACTION_CANCEL, shadowOf(single.actions.single().actionIntent).savedIntent.action)
        val two = item("2").apply { progress = 20f }
        val several = notifier.buildNotification(listOf(one, two))
        // Several items get a count as title and their statuses as text; two was given no status
        // and shows queued.
        assertEquals("2 downloads" to "running, queued", text(several, Notification.EXTRA_TITLE) to text(several, Notification.EXTRA_TEXT))
        // The bar shows the mean cut down: (42.9 + 20) / 2 = 31.45, so 31.
        assertEquals(31, several.extras.getInt(Notification.EXTRA_PROGRESS))
    }

    @Test
    fun progressEventsAreThrottledUnlessForcedOrTheStatusChanges() {
        val service = service()
        host.listen("downloads")
        val item = item("t").apply { lastTime = android.os.SystemClock.elapsedRealtime(); lastStatus = "queued" }
        // lastTime is now, so the throttle window is open: this call, status still queued, is
        // dropped, and the next, changed to running, is sent.
        service.publishProgress(item, false)
        item.status = "running"
        service.publishProgress(item, false)
        // The repeat is dropped and the forced call sent, giving two running events.
        service.publishProgress(item, false)
        service.publishProgress(item, true)
        host.step()
        assertEquals(listOf("running", "running"), downloadEvents("t").map { it["status"] })
    }
}
