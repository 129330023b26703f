/*
 * Tests the host's "media" channel against the in-memory media provider, with pictures saved
 * through host.add. Each test calls a channel method, either through answer or through host.call,
 * and checks the value or error it returns. Calls that wait on the user go through a fixed order:
 * host.call starts the call, host.await runs it to the prompt, host.confirm or host.pick answers
 * the prompt, and a second host.await reads the value. KeepingProvider supplies a row that can
 * never be deleted.
 */
package com.nortalix.magpie

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import unnamed.MediaSaver

/** A provider whose rows stay whatever delete says: it always reports 0 deleted. */
class KeepingProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the URI and selection and returns one fixed row, so the projection must name four
     * columns, because addRow needs one value per column.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(p!!).apply { addRow(arrayOf("kept.txt", 4, "text/plain", 0)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("kept", ".txt"), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
}

class MediaTest : HostTest() {
    private val resolver get() = host.app.contentResolver

    /** A picture put into the media store as the host's `add` does, owned by [owner] when given. */
    private fun save(name: String, owner: String? = null): String {
        // Deleting the temp file and calling mkdirs turns its unique name into a fresh folder, so
        // the picture keeps the given name without clashing with earlier saves.
        val file = File(File.createTempFile("media", "").apply { delete(); mkdirs() }, name).apply { writeBytes(picture()) }
        return host.add(file.path, owner).toString()
    }

    /**
     * A 400 by 300 PNG; its byte count is later compared with the size that queryFiles reports,
     * which assumes compress gives the same bytes on every call.
     */
    private fun picture(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun deleted(uris: List<String>) = answer("media", "deleteFiles", mapOf("uris" to uris))

    @Test
    fun queryFilesAnswersMetadataOrNullInOrder() {
        val saved = save("a.png")
        // This row is removed through the resolver, so queryFiles must answer null for it.
        val gone = save("b.png").also { resolver.delete(Uri.parse(it), null, null) }
        val trashed = save("c.png")
        // This row still exists but is marked as trashed, and queryFiles is expected to answer
        // null for it as well.
        resolver.update(Uri.parse(trashed), ContentValues().apply { put(MediaStore.MediaColumns.IS_TRASHED, 1) }, null, null)
        val path = File.createTempFile("notes", ".txt").apply { writeText("hello") }
        // The fourth entry is a file: URI, answered from the file itself: "hello" is 5 bytes.
        val answer = answer("media", "queryFiles", mapOf("uris" to listOf(saved, gone, trashed, Uri.fromFile(path).toString()))).value as List<*>
        assertEquals(listOf("a.png", picture().size.toLong(), "image/png"),
            (answer[0] as Map<*, *>).let { listOf(it["name"], it["size"], it["mimeType"]) })
        assertEquals(listOf(null, null), answer.subList(1, 3))
        assertEquals(listOf(path.name, 5L, "text/plain"), (answer[3] as Map<*, *>).let { listOf(it["name"], it["size"], it["mimeType"]) })
    }

    @Test
    fun thumbnailAnswersASmallerJpeg() {
        val bytes = answer("media", "thumbnail", mapOf("uri" to save("a.png"))).value as ByteArray
        // The bytes -1 and -40 are 0xFF 0xD8, the JPEG start-of-image marker.
        assertEquals(listOf(-1, -40), bytes.take(2).map { it.toInt() })
        val small = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Scaling 400 by 300 to a width of 256 keeps the 4:3 ratio: 300 × 256 / 400 = 192.
        assertEquals(256 to 192, small.width to small.height)
    }

    @Test
    fun openFileStartsAViewerOrAnswersAnErrorForAMissingFile() {
        val uri = save("a.png")
        answer("media", "openFile", mapOf("uri" to uri, "mimeType" to "image/png"))
        val view = host.activities.single()
        assertEquals(listOf(Intent.ACTION_VIEW, uri, "image/png"), listOf(view.action, view.dataString, view.type))
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Row 99 was never inserted, so opening it answers an error.
        assertNotNull(answer("media", "openFile", mapOf("uri" to "content://media/external/file/99")).error)
    }

    @Test
    fun shareFilesOffersTheFilesThatExist() {
        val uris = listOf(save("a.png"), save("b.png"), "content://media/external/file/99")
        answer("media", "shareFiles", mapOf("uris" to uris, "mimeType" to "image/png", "title" to "Share"))
        val chooser = host.activities.single()
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND_MULTIPLE, chooser.action to send.action)
        // The URI of the missing row is dropped from EXTRA_STREAM, and the order of the rest is
        // kept.
        assertEquals(uris.take(2), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.map { it.toString() })
        // With no existing file left to share, the call answers an error.
        assertNotNull(answer("media", "shareFiles", mapOf("uris" to uris.drop(2))).error)
    }

    @Test
    fun deleteFilesAnswersWhatWasDeletedAskingOnceForOtherAppsFiles() {
        val own = save("a.png")
        val vanished = Uri.fromFile(File("/nonexistent/x.mp4")).toString()
        Robolectric.setupContentProvider(KeepingProvider::class.java, "keeping")
        // The file: URI of a file that does not exist still counts as deleted, while the
        // KeepingProvider row is left out.
        assertEquals(listOf(own, vanished), deleted(listOf(own, vanished, "content://keeping/1")).value)
        val others = listOf(save("b.png", "com.other"), save("c.png", "com.other"))
        // Rows owned by another package make the provider throw SecurityException, so the handler
        // asks the user once for both.
        val refused = host.call("media", "deleteFiles", mapOf("uris" to others))
        host.await(refused)
        host.confirm(false)
        // Refusing the prompt deletes nothing and answers an empty list.
        assertEquals(emptyList<String>(), host.await(refused).value)
        val confirmed = host.call("media", "deleteFiles", mapOf("uris" to others))
        host.await(confirmed)
        host.confirm(true)
        assertEquals(others, host.await(confirmed).value)
        // After confirming, both rows are gone, so queryFiles answers null for each.
        assertEquals(listOf(null, null), answer("media", "queryFiles", mapOf("uris" to others)).value)
    }

    @Test
    fun pickFolderAnswersTheTreeOrNull() {
        val picked = host.call("media", "pickFolder")
        host.await(picked)
        host.pick("primary:Movies")
        assertEquals("primary:Movies", host.await(picked).value)
        val cancelled = host.call("media", "pickFolder")
        host.await(cancelled)
        host.pick(null)
        // Picking null still completes the call, and its value is null.
        assertTrue(host.await(cancelled).done)
        assertNull(cancelled.value)
    }

    @Test
    fun mediaChangesAreSentWhileListening() {
        host.listen("media")
        val uri = save("a.png")
        resolver.delete(Uri.parse(uri), null, null)
        host.step()
        // Both the insert and the delete notify a change, so at least two events arrive.
        assertTrue(host.events.size >= 2)
        host.cancel("media")
        val count = host.events.size
        save("b.png")
        host.step()
        // After cancel, a further save sends no event.
        assertEquals(count, host.events.size)
    }

    @Test
    fun uniqueFileNumbersTakenNames() {
        val dir = File.createTempFile("dir", "").apply { delete(); mkdirs() }
        File(dir, "photo.jpg").createNewFile()
        File(dir, "notes").createNewFile()
        // The " (1)" goes before the extension, and a name with no extension simply gets it at the
        // end.
        assertEquals("photo (1).jpg", MediaSaver.uniqueFile(dir, "photo.jpg").name)
        assertEquals("notes (1)", MediaSaver.uniqueFile(dir, "notes").name)
        assertEquals("new.jpg", MediaSaver.uniqueFile(dir, "new.jpg").name)
    }
}
