package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream that supports mark/reset and tracks the read position, so it can seek both ways:
 * forward by skipping, backward by resetting to the start and skipping.
 */
public final class PositionedInputStream {
    public final InputStream stream;
    public long position;

    public PositionedInputStream(InputStream stream) {
        if (!stream.markSupported()) throw new IllegalArgumentException("Stream must support mark/reset");
        this.stream = stream;
        stream.mark(Integer.MAX_VALUE);
    }

    public void seek(long target) throws IOException {
        if (target < this.position) {
            this.stream.reset();
            this.position = 0;
        }
        while (this.position < target) {
            long skipped = this.stream.skip(target - this.position);
            if (skipped <= 0) {
                // skip may stop early without reaching the end; a read tells which.
                if (this.stream.read() < 0) throw new EOFException();
                skipped = 1;
            }
            this.position += skipped;
        }
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = this.stream.read(buffer, offset, length);
        if (count > 0) this.position += count;
        return count;
    }
}
