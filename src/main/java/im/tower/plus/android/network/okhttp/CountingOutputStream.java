/*
 * Wraps an output stream and counts the bytes written through it; the count rises only after the
 * wrapped write returns, so a write that throws adds nothing.
 */
package im.tower.plus.android.network.okhttp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {

    private long mCount = 0;

    public CountingOutputStream(OutputStream out) {
        super(out);
    }

    public long getCount() {
        return mCount;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        mCount += length;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        mCount++;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
