// Stand-in for the device's media provider (authority "media"), which this machine lacks; the
// start example and the tests register it. It keeps rows in memory and their files in a folder of
// the app's, for real: insert, query, update (IS_PENDING and the rest), delete, openFile, and the
// call behind MediaStore.createDeleteRequest. A row whose owner_package_name names another app
// cannot be deleted directly, as from Android 11; the user's confirmation deletes it.
package unnamed

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaProviderStandIn : ContentProvider() {
    private class Row(val values: ContentValues, val file: File)

    private val rows = LinkedHashMap<Long, Row>()
    private var nextId = 1L
    private val root by lazy { File(context!!.filesDir, "media-store") }

    override fun onCreate() = true

    private fun row(uri: Uri): Row? = uri.lastPathSegment?.toLongOrNull()?.let { rows[it] }

    private fun changed(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)

    override fun getType(uri: Uri): String? = synchronized(rows) { row(uri)?.values?.getAsString(MediaStore.MediaColumns.MIME_TYPE) }

    override fun insert(uri: Uri, values: ContentValues?): Uri = synchronized(rows) {
        val row = ContentValues(values ?: ContentValues())
        val name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "file"
        val dir = File(root, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).orEmpty()).apply { mkdirs() }
        val file = MediaSaver.uniqueFile(dir, name).apply { createNewFile() }
        val id = nextId++
        row.put(MediaStore.MediaColumns._ID, id)
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        row.put(MediaStore.MediaColumns.DATA, file.path)
        rows[id] = Row(row, file)
        ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id).also { changed(it) }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor = synchronized(rows) {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE)
        val selected = if (uri.lastPathSegment?.toLongOrNull() != null) listOfNotNull(row(uri)) else rows.values.toList()
        MatrixCursor(columns).apply {
            for (row in selected) {
                addRow(columns.map { column ->
                    when (column) {
                        MediaStore.MediaColumns.SIZE -> row.file.length()
                        MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.IS_TRASHED -> row.values.getAsInteger(column) ?: 0
                        else -> row.values.get(column)
                    }
                })
            }
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = synchronized(rows) {
        val row = row(uri) ?: return 0
        if (values != null) row.values.putAll(values)
        changed(uri)
        1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = synchronized(rows) {
        val row = row(uri) ?: return 0
        val owner = row.values.getAsString(MediaStore.MediaColumns.OWNER_PACKAGE_NAME)
        if (owner != null && owner != context!!.packageName) throw SecurityException("$uri belongs to $owner")
        remove(uri)
    }

    private fun remove(uri: Uri): Int {
        val row = row(uri) ?: return 0
        row.file.delete()
        rows.remove(row.values.getAsLong(MediaStore.MediaColumns._ID))
        changed(uri)
        return 1
    }

    /** The URIs of the last delete request, which the user has not answered yet. */
    private var requested = emptyList<Uri>()

    /** What the system does when the user confirms a delete request: the files go, whoever owns them. */
    fun confirmDeleteRequest(): Int = synchronized(rows) { requested.sumOf { remove(it) }.also { requested = emptyList() } }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = synchronized(rows) { row(uri) } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    /** MediaStore.createDeleteRequest: a request the user confirms, holding the URIs as clip data. */
    @Suppress("DEPRECATION")
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_delete_request") return null
        val clip = extras?.getParcelable<ClipData>("clip_data")
        requested = List(clip?.itemCount ?: 0) { clip!!.getItemAt(it).uri }
        val request = Intent(DELETE_REQUEST).apply { clipData = clip }
        return Bundle().apply {
            // FLAG_CANCEL_CURRENT: each request carries its own URIs, not those of an earlier one.
            putParcelable("result", PendingIntent.getActivity(context, 0, request, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT))
        }
    }

    companion object {
        const val DELETE_REQUEST = "android.provider.action.DELETE_REQUEST"
    }
}
