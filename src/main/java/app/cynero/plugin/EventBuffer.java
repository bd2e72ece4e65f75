/*
 * Buffers events for a Flutter event stream: success values, errors and end-of-stream calls go
 * into one list, which is replayed to the current sink in arrival order whenever a sink is
 * present. With no sink, the list grows without limit. Once endOfStream has run, further events
 * are not queued.
 */
package app.cynero.plugin;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Queues events until a sink is attached, then forwards them in order.
 */
final class EventBuffer implements EventChannel.EventSink {
    private EventChannel.EventSink sink;
    /**
     * Holds raw success values next to marker and error wrapper objects, so one list keeps the
     * relative order of all three kinds.
     */
    private ArrayList<Object> pending = new ArrayList<Object>();

    private static class EndOfStreamMarker {
        EndOfStreamMarker() {
        }
    }

    private static class ErrorEvent {
        String errorCode;
        String errorMessage;
        Object errorDetails;

        ErrorEvent(String code, String message, Object details) {
            this.errorCode = code;
            this.errorMessage = message;
            this.errorDetails = details;
        }
    }

    /**
     * Set only after the end-of-stream marker has been queued and flushed, so the marker itself is
     * never dropped by enqueue.
     */
    private boolean closed = false;

    private void enqueue(Object event) {
        if (!closed) {
            pending.add(event);
        }
    }

    private void flushPending() {
        if (sink == null) {
            return;
        }

        // Each item is dispatched by its wrapper type: a marker becomes an endOfStream call, an
        // ErrorEvent is unpacked into an error call, and anything else goes to success unchanged.
        for (Iterator itr = pending.iterator(); itr.hasNext(); ) {
            Object event = itr.next();
            if (event instanceof EndOfStreamMarker) {
                sink.endOfStream();
            } else if (event instanceof ErrorEvent) {
                ErrorEvent errorEvent = (ErrorEvent) event;
                sink.error(errorEvent.errorCode, errorEvent.errorMessage, errorEvent.errorDetails);
            } else {
                sink.success(event);
            }
        }
        pending.clear();
    }

    @Override
    public void endOfStream() {
        enqueue(new EndOfStreamMarker());
        flushPending();
        closed = true;
    }

    /**
     * Passing null detaches the sink. Later events then queue until a new sink is set, and that
     * sink receives the backlog first.
     */
    public void setSink(EventChannel.EventSink sink) {
        this.sink = sink;
        flushPending();
    }

    @Override
    public void error(String s, String s1, Object o) {
        enqueue(new ErrorEvent(s, s1, o));
        flushPending();
    }

    @Override
    public void success(Object o) {
        enqueue(o);
        flushPending();
    }
}
