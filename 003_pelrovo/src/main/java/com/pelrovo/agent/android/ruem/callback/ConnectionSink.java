package com.pelrovo.agent.android.ruem.callback;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a response body stream: counts the bytes read, keeps the start of the body when asked
 * (the error text of a failed request) and tells its {@link StreamListener} when reading starts,
 * when the stream ends or is closed, and when reading fails.
 */
class ConnectionSink extends FilterInputStream {

    /** At most this many bytes of the body are kept. */
    private static final int MAX_CAPTURED_BYTES = 4096;

    private final StreamListener listener;
    private final ByteArrayOutputStream captured;
    private long count;
    private boolean started;
    private boolean reported;

    ConnectionSink(InputStream in, StreamListener listener, boolean captureData) {
        super(in);
        this.listener = listener;
        this.captured = captureData ? new ByteArrayOutputStream() : null;
    }

    @Override
    public int read() throws IOException {
        streamStarted();
        int b;
        try {
            b = super.read();
        } catch (IOException e) {
            streamError(e);
            throw e;
        }
        if (b < 0) {
            streamClosed();
        } else {
            count++;
            if (captured != null && captured.size() < MAX_CAPTURED_BYTES) {
                captured.write(b);
            }
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        streamStarted();
        int n;
        try {
            n = super.read(buffer, offset, length);
        } catch (IOException e) {
            streamError(e);
            throw e;
        }
        if (n < 0) {
            streamClosed();
        } else {
            count += n;
            if (captured != null && captured.size() < MAX_CAPTURED_BYTES) {
                captured.write(buffer, offset, Math.min(n, MAX_CAPTURED_BYTES - captured.size()));
            }
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        count += skipped;
        return skipped;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            streamClosed();
        }
    }

    /**
     * @return the kept start of the body, or null when nothing is kept.
     */
    String getCapturedData() {
        if (captured == null) {
            return null;
        }
        try {
            return captured.toString("UTF-8");
        } catch (IOException e) {
            return captured.toString();
        }
    }

    String getBufferedContent() {
        return getCapturedData();
    }

    /**
     * @return the number of body bytes read so far.
     */
    long getCount() {
        return count;
    }

    private void streamStarted() {
        if (!started) {
            started = true;
            listener.onStreamStarted();
        }
    }

    private void streamClosed() {
        if (!reported) {
            reported = true;
            listener.onStreamClosed(this);
        }
    }

    private void streamError(Exception e) {
        if (!reported) {
            reported = true;
            listener.onStreamError(e, this);
        }
    }
}
