/*
 * Serializes a value into the file, failing once the scope is closed, and syncs to disk before
 * closing.
 */
package unnamed

import java.io.File
import java.io.FileOutputStream

class FileWriteOperation(file: File) : WriteOperation(file) {
    suspend fun writeTo(value: Any?): Unit {
        if (closed.get()) error("This scope has already been closed.")
        val dest = FileOutputStream(file)
        dest.use {
            ValueSerializer.write(value, OutputSink(it))
            it.fd.sync()
        }
    }
}
