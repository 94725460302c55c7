/*
 * Wraps an OkHttp request body so that each chunk written to the network is counted and reported
 * to a listener as bytes so far against the total length. The content type and length come from
 * the wrapped body. writeTo routes the wrapped body's output through a counting sink that forwards
 * every write and then calls the listener.
 */
package ru.aldevo.sync;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {

    protected RequestBody delegate;
    protected ProgressListener listener;
    protected CountingSink countingSink;

    public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        // A new counter is created for each writeTo call, so if the body is written again,
        // progress starts from zero.
        countingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        delegate.writeTo(bufferedSink);
        // Flushing pushes the last buffered bytes through the counting sink before writeTo
        // returns, so the final callback reaches the full length.
        bufferedSink.flush();

    }

    @Override
    public long contentLength() {
        try {
            return delegate.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // -1 is OkHttp's value for an unknown length, and the listener then receives it as the
        // total.
        return -1;
    }

    protected final class CountingSink extends ForwardingSink {

        private long bytesWritten = 0;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);

            bytesWritten += byteCount;
            // This runs on the thread writing the request, once per forwarded chunk, and asks the
            // wrapped body for its length each time.
            listener.onProgress(bytesWritten, contentLength());
        }

    }

    public interface ProgressListener {

        void onProgress(long progress, long total);

    }

}
