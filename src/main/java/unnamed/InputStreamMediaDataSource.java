/*
 * Exposes a seekable stream as a MediaDataSource, tracking the read position so that sequential
 * reads skip the seek. A failed read sets position to -1, which makes the next read seek without
 * the end check.
 */
package unnamed;

import android.media.MediaDataSource;

import java.io.IOException;
import java.io.InputStream;

public final class InputStreamMediaDataSource extends MediaDataSource {
    public final PositionedInputStream source;
    public long position;

    public InputStreamMediaDataSource(PositionedInputStream source) {
        this.source = source;
    }

    @Override public final void close() {}

    /**
     * -1 reports the length as unknown.
     */
    @Override public final long getSize() {return -1;}

    @Override
    public final int readAt(long requestedPosition, byte[] buffer, int offset, int size) {
        PositionedInputStream source = this.source;
        InputStream inputStream = source.stream;
        if (size == 0) return 0;
        try {
            if (requestedPosition < 0) return -1;
            if (this.position != requestedPosition) {
                long position = this.position;
                // Positions past the end of the known data cannot be read.
                if (position >= 0 && requestedPosition >= position + inputStream.available()) return -1;
                source.seek(requestedPosition);
                this.position = requestedPosition;
            }
            // Capped at the byte count the stream reports as available, so a read may return fewer
            // bytes than requested.
            if (size > inputStream.available()) size = inputStream.available();
            int readIntoChosenBuffer = source.read(buffer, offset, size);
            if (readIntoChosenBuffer >= 0) {
                this.position += readIntoChosenBuffer;
                return readIntoChosenBuffer;
            }
        } catch (IOException unused) {
        }
        this.position = -1;
        return -1;
    }
}
