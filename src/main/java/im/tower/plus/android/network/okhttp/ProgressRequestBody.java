package im.tower.plus.android.network.okhttp;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * Wraps a request body and reports to the listener how many of its bytes have been written, after
 * each write and once more with done = true at the end.
 */
public class ProgressRequestBody extends RequestBody {

    private final RequestBody mDelegate;
    private final ProgressListener mListener;

    public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
        mDelegate = delegate;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return mDelegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mDelegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long contentLength = contentLength();
        CountingOutputStream counting = new CountingOutputStream(sink.outputStream()) {
            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                super.write(buffer, offset, length);
                mListener.onProgress(getCount(), contentLength, false);
            }

            @Override
            public void close() {
                // The sink belongs to OkHttp, which closes it.
            }
        };
        BufferedSink countingSink = Okio.buffer(Okio.sink(counting));
        mDelegate.writeTo(countingSink);
        countingSink.flush();
        mListener.onProgress(counting.getCount(), contentLength, true);
    }
}
