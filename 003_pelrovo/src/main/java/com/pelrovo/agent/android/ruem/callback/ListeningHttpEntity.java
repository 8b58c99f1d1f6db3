package com.pelrovo.agent.android.ruem.callback;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class ListeningHttpEntity extends HttpEntityWrapper
{
    protected StreamListener listener;
    /**
     * Stays true until a close is reported or handed to a stream. finalize reports only while it
     * is true.
     */
    protected boolean listenerPending = true;

    ConnectionSink listeningStream;

    public ListeningHttpEntity(HttpEntity wrapped, StreamListener listener)
    {
        super(wrapped);
        this.listener = listener;
    }

    @Override
    public void consumeContent() throws IOException
    {
        super.consumeContent();

        // We can report because there will be no further interaction w/ the entity;
        // a stream handed out reports its close itself, once
        if (listeningStream != null) {
            listeningStream.close();
        } else {
            listener.onStreamClosed(null);
        }
        // Stays true if super.consumeContent throws, so finalize still reports.
        listenerPending = false;
    }

    @Override
    public InputStream getContent() throws IOException
    {
        // From here on the wrapping stream is responsible for reporting.
        listenerPending = false;
        // Repeated calls return the same stream, so its close reaches the listener once.
        if (listeningStream == null)
        {
            listeningStream = new ConnectionSink(super.getContent(), listener, true);
        }

        return listeningStream;
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Report entities that were never consumed or read.
        if (listenerPending)
        {
            listener.onStreamClosed(null);
        }
        super.finalize();
    }
}
