/*
 * Saves a finished file where other apps can see it. On API 29 and later it inserts a pending
 * MediaStore row, copies the bytes into it and then clears the pending flag, deleting the row if
 * any step fails. Earlier versions move the file into external storage under a name that does not
 * clash. Failures surface as SaveException.
 */
package unnamed

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.nortalix.magpie.engine.DownloadService
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.withTimeoutOrNull

object MediaSaver {
    // HEIF brand codes.
    @JvmField
    val heifBrands: Set<String> = setOf("heic", "heix", "mif1", "msf1")

    /**
     * Copies [file] into the MediaStore under [relativePath] on API 29 and later,
     * otherwise moves it into the public directory.
     */
    suspend fun saveToMediaStore(service: DownloadService, file: File, relativePath: String): Uri {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver: ContentResolver = service.contentResolver
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file))
            // Trailing slashes are collapsed to exactly one, so both "Download/x//" and
            // "Download/x" become "Download/x/".
            values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                relativePath.trimEnd('/') + "/"
            )
            // While IS_PENDING is 1 the row stays hidden from other apps, so readers never see a
            // half-copied file.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1)
            val uri = resolver.insert(collectionUri(), values)
                ?: throw SaveException("MediaStore refused to create ${file.name}", null)
            try {
                val stream = resolver.openOutputStream(uri)
                    ?: throw SaveException("Couldn't open $uri for writing", null)
                stream.use { out ->
                    FileInputStream(file).use { input ->
                        input.copyTo(out)
                    }
                }
                // Clearing the reused ContentValues makes the update touch only IS_PENDING;
                // skipping the update would leave the item pending.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                return uri
            } catch (e: Exception) {
                // Removes the pending row so a failed copy leaves no empty entry; a SaveException
                // passes through unwrapped, and anything else is wrapped with its cause.
                resolver.delete(uri, null, null)
                throw if (e is SaveException) e else SaveException("Couldn't save ${file.name}", e)
            }
        }
        return saveToPublicDir(service, file, relativePath)
    }

    /** Fallback below API 29: moves [file] into the public directory [relativePath]. */
    suspend fun saveToPublicDir(context: Context, file: File, relativePath: String): Uri {
        val finalFile = try {
            val dir = File(Environment.getExternalStorageDirectory(), relativePath)
            // An existing directory is reused, and mkdirs also creates missing parents; if it
            // fails, the save stops before the file is moved.
            if (!dir.isDirectory && !dir.mkdirs()) {
                throw SaveException("Couldn't create $dir", null)
            }
            uniqueFile(dir, file.name).also { FileOperations.move(file, it) }

        } catch (e: SaveException) {
            // Rethrown as-is so the general catch below doesn't wrap it a second time.
            throw e
        } catch (e: Exception) {
            throw SaveException("Couldn't save ${file.name}", e)
        }
        // Looks up a Uri for the moved file, falling back to a file Uri
        val refUri = withTimeoutOrNull(10000L) { CoroutineBlock(context, finalFile, null, 6).run(this) } as Uri?
        return refUri ?: Uri.fromFile(finalFile)
    }

    /** The external files collection, the one that the media observer watches. */
    fun collectionUri(): Uri = MediaStore.Files.getContentUri("external")

    @JvmStatic
    fun uniqueFile(dir: File, name: String): File {
        // Splits at the last dot, so "a.tar.gz" yields base "a.tar" and ext ".gz", and a clash
        // becomes "a.tar (1).gz".
        val base = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.', missingDelimiterValue = "")
            .let { if (it.isEmpty()) "" else ".$it" }
        // Tries the plain name first, then numbers from 1 upward; a name without a dot gets no
        // extension, so "notes" becomes "notes (1)".
        return generateSequence(0) { it + 1 }
            .map { n -> File(dir, if (n == 0) name else "$base ($n)$ext") }
            .first { !it.exists() }
    }

    @JvmStatic
    fun mimeTypeOf(file: File): String {
        // Lowercasing lets "PHOTO.JPG" match the lookup for "jpg".
        val ext = file.extension.lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: "application/octet-stream"
    }


    @JvmStatic
    fun bytesToString(offset: Int, src: ByteArray,  length: Int): String {
        // ISO-8859-1 maps each byte to one char, so the result has exactly length chars; offset 4
        // with length 4 reads bytes 4 through 7.
        return String(src, offset, length, Charsets.ISO_8859_1)
    }

}
