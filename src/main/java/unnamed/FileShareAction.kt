/*
 * Carries out one of three file actions chosen by mode, using argument readers on the
 * MediaFileHandler to pull URIs from params. Opening and sharing first check each URI with
 * getMetadata, build an intent, and pass it to taskBlock on the main dispatcher. Deletion hands
 * the URIs to MediaFileHandler.deleteFiles.
 */
package unnamed

import android.content.ClipData
import android.content.Intent
import android.content.Intent.ACTION_SEND
import android.content.Intent.ACTION_SEND_MULTIPLE
import android.content.Intent.ACTION_VIEW
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.net.Uri
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.MediaFileHandler.Companion.readUriArg
import unnamed.MediaFileHandler.Companion.readUrisArg

class FileShareAction(private val handler: MediaFileHandler, private val params: Params, private val mode: Int) {
    /**
     * Any mode other than 0 or 1, negatives included, deletes; open and share return null, while
     * delete returns the list from deleteFiles.
     */
    suspend fun execute() = when (mode) {
        0 -> openFile()
        1 -> shareFiles()
        else -> deleteFiles()
    }

    private suspend fun openFile(): Nothing? {
        val uriString = handler.readUriArg(params)
        val uri = Uri.parse(uriString)
        // A null metadata result counts as a missing file, so nothing is launched for it.
        if (handler.getMetadata(uri) == null)
            throw FileNotFoundException(uriString)
        val intent = Intent(ACTION_VIEW)
                .setDataAndType(uri, params["mimeType"] as String?)
                .addFlags(FLAG_GRANT_READ_URI_PERMISSION)
        withContext(Dispatchers.Main, taskBlock(handler, intent, null, 7))
        return null
    }

    private suspend fun shareFiles(): Nothing? {
        val uris = handler
                .readUrisArg(params)
                .filter { handler.getMetadata(it) != null }
        // Missing URIs are dropped without error; it throws only when every URI is missing.
        if (uris.isEmpty()) throw FileNotFoundException("None of the files exist")
        val intent = if (uris.size == 1)
            Intent(ACTION_SEND)
                    .putExtra(Intent.EXTRA_STREAM, uris.single())
        else
            Intent(ACTION_SEND_MULTIPLE)
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        intent.setType(params["mimeType"] as String? ?: "*/*")
                .addFlags(FLAG_GRANT_READ_URI_PERMISSION)
        // The clip holds every URI: with three URIs, the first seeds the clip and two more are
        // added as items.
        intent.clipData = ClipData.newRawUri(null, uris.first()).also {
            for (uri in uris.drop(1)) it.addItem(ClipData.Item(uri))
        }
        val chooser = Intent.createChooser(intent, params["title"] as CharSequence?)
        withContext(Dispatchers.Main, taskBlock(handler, chooser, null, 7))
        return null
    }

    private suspend fun deleteFiles(): List<String> {
        val uris = handler.readUrisArg(params)
        return MediaFileHandler.deleteFiles(handler, uris)
    }
}
