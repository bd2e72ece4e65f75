/*
 * Queues success, error and end-of-stream events while no delegate sink is set, then replays them
 * in arrival order once one is given. Each call enqueues and then tries to flush, so when a
 * delegate is present events pass straight through. After endOfStream no further events are
 * queued. An end marker that is still waiting for a delegate is delivered when one arrives.
 */
package screenvideo;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;

/**
 * 临时Sink：保存设置代理前的事件，在设置了代理后全部交给代理，以保证事件上报不丢失。
 */
final class BufferedEventSink implements EventChannel.EventSink {

    /**
     * Marker queued in place of an endOfStream call, so it keeps its position among the other
     * events.
     */
    private static class EndOfStreamEvent {
    }

    private static class ErrorEvent {
        String code;
        String message;
        Object details;

        ErrorEvent(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }
    }

    private EventChannel.EventSink delegate;
    private ArrayList<Object> pendingEvents = new ArrayList<>();
    private boolean endOfStream = false;

    private void enqueue(Object event) {
        if (endOfStream) {
            return;
        }

        pendingEvents.add(event);
    }

    private void flush() {
        if (delegate == null) {
            return;
        }

        for (Object event : pendingEvents) {
            if (event instanceof EndOfStreamEvent) {
                delegate.endOfStream();
            } else if (event instanceof ErrorEvent) {
                ErrorEvent errorEvent = (ErrorEvent) event;
                delegate.error(errorEvent.code, errorEvent.message, errorEvent.details);
            } else {
                delegate.success(event);
            }
        }

        pendingEvents.clear();
    }

    @Override
    public void endOfStream() {
        enqueue(new EndOfStreamEvent());
        flush();
        // The flag is set only after the end marker has been queued, because enqueue would
        // otherwise drop the marker itself.
        endOfStream = true;
    }

    /**
     * Passing null, as the player does on cancel, makes later events queue again until a new
     * delegate is set.
     */
    public void setDelegate(EventChannel.EventSink delegate) {
        this.delegate = delegate;
        flush();
    }

    @Override
    public void error(String code, String message, Object details) {
        enqueue(new ErrorEvent(code, message, details));
        flush();
    }

    @Override
    public void success(Object event) {
        enqueue(event);
        flush();
    }
}
