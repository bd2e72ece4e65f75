/*
 * Buffers events sent to an EventChannel sink until a delegate is set, then forwards them in
 * arrival order. Success, error and end-of-stream calls are all queued, then flushed at once if a
 * delegate exists, so nothing is lost when the listener attaches late. After endOfStream, further
 * events are dropped.
 */
package app.obrorio;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;

public class EventSinkBuffer implements EventChannel.EventSink {
    // 事件物件
    private static class ErrorEvent {
        /**
         * Keeps the three error arguments so they can be replayed later through delegate.error.
         */
        String code;
        String message;
        Object details;

        ErrorEvent(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }
    }

    // 事件物件
    private static class EndOfStreamEvent {
        EndOfStreamEvent() {}
    }

    private EventChannel.EventSink delegate;    // 真正接收事件的物件
    private boolean endOfStream;
    private ArrayList<Object> pending = new ArrayList<>();

    public EventSinkBuffer() {
        endOfStream = false;
    }

    @Override
    public void endOfStream() {
        enqueue(new EndOfStreamEvent());
        flush();
        // Set after the flush, so the end marker itself is still queued and only later events are
        // ignored.
        endOfStream = true;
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

    // 「真正接收事件」的物件設定
    public void setDelegate(EventChannel.EventSink sink) {
        // Flushes immediately, so events queued before any listener are delivered as soon as one
        // is set.
        this.delegate = sink;
        flush();
    }

    // 事件入隊列
    private void enqueue(Object event) {
        if (endOfStream) {
            return;
        }

        // 先放在隊列中，配置好 delegate 後再發送
        pending.add(event);
    }

    // 事件清空後發送
    private void flush() {
        if (delegate == null) {
            return;
        }

        for (Object event : pending) {
            // 遇到了終止事件
            if (event instanceof EndOfStreamEvent) {
                delegate.endOfStream();
            }
            else if (event instanceof ErrorEvent) {
                ErrorEvent errorEvent = (ErrorEvent) event;
                delegate.error(errorEvent.code, errorEvent.message, errorEvent.details);
            }
            else {
                delegate.success(event);
            }
        }
        pending.clear();
    }

}
