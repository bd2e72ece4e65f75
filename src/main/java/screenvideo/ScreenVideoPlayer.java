/*
 * Binds one Flutter texture to a video stream. It wraps the texture in a Surface, reports status
 * to Flutter over an event channel, and runs a ConnectionThread that connects to host:port and
 * decodes the stream onto that Surface. Thread callbacks become string events, which are posted to
 * the main looper and buffered in a BufferedEventSink until Flutter listens. start2 replaces any
 * running thread. stopThread and release end it, and release also frees the texture, the event
 * channel handler and the Surface.
 */
package screenvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import io.flutter.plugin.common.EventChannel;

import io.flutter.view.TextureRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * 封装一个纹理的播放器：surface、事件通道与接收解码线程
 */
public class ScreenVideoPlayer implements ScreenVideoPlugin.PlayerCallback {

    // 当前状态
    boolean released = false;
    private ConnectionThread streamThread;
    private final String host;
    private final int port;
    private Surface surface;
    private final TextureRegistry.SurfaceTextureEntry textureEntry;
    private final EventChannel eventChannel;
    /**
     * Events are posted through this handler because the callbacks run on the connection thread,
     * while every sink call should happen on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private BufferedEventSink eventSink;
    private Context context;

    ScreenVideoPlayer(
            Context context,
            EventChannel eventChannel,
            TextureRegistry.SurfaceTextureEntry textureEntry,
            String host,
            int port) {
        this.eventChannel = eventChannel;
        this.textureEntry = textureEntry;
        this.context = context;
        this.host = host;
        this.port = port;

        surface = new Surface(textureEntry.surfaceTexture());
        // Created before the stream handler is set, so that events sent before Flutter listens,
        // such as initialized, are kept.
        eventSink = new BufferedEventSink();
        eventChannel.setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onCancel(Object o) {
                        eventSink.setDelegate(null);
                    }

                    @Override
                    public void onListen(Object o, EventChannel.EventSink sink) {
                        eventSink.setDelegate(sink);
                    }
                });
        // Held in the buffer until Flutter subscribes to the event channel.
        sendEvent("initialized");
    }

    /**
     * The connection thread is asked to stop and its socket is closed before the texture and
     * Surface are released.
     */
    void release() {
        stopThread();
        textureEntry.release();
        eventChannel.setStreamHandler(null);
        if (surface != null) {
            surface.release();
        }
    }

    void sendEvent(String event) {
        if (eventSink != null) {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Each event reaches Flutter as a map whose single key, event, holds
                            // the name.
                            Map<String, Object> eventMap = new HashMap<>();
                            eventMap.put("event", event);
                            eventSink.success(eventMap);
                        }
                    });
        }
    }

    void start2() {
        // Any previous thread is closed before a new one is started on the same Surface.
        stopThread();
        streamThread = new ConnectionThread(surface, host, port, this);
        streamThread.start();
    }

    void stopThread() {
        if (streamThread != null) {
            streamThread.close();
            streamThread = null;
        }
    }

    @Override
    public void onScreenSuccess () {
        sendEvent("screen_success");
    }

    @Override
    public void onConnectError() {
        sendEvent("connect_error");
    }

    /**
     * Both failure types, 0 and 1, are reported with the same event as a broken connection.
     */
    @Override
    public void onConnectFailed(int type) {
        sendEvent("connect_error");
    }

    @Override
    public void onPrepareFailed() {
        sendEvent("prepare_failed");
    }

    @Override
    public void onConnectSuccess() {
        sendEvent("connect_success");
    }

    /**
     * 接收并解码视频流
     */
    private static class ConnectionThread extends Thread implements VideoDecoder.FirstFrameListener {

        private final VideoDecoder decoder;
        private final Surface surface;
        private final String host;
        private final int port;
        private final ScreenVideoPlugin.PlayerCallback callback;

        private Socket socket;
        private InputStream inputStream;

        public ConnectionThread(Surface surface, String host, int port, ScreenVideoPlugin.PlayerCallback callback) {
            decoder = new VideoDecoder(this);

            setName("CQScreenVideoThread");
            this.surface = surface;
            this.host = host;
            this.port = port;
            this.callback = callback;
        }

        /**
         * Runs on the caller's thread. It clears the decoder's running flag and closes the stream
         * and socket. Closing them makes a read blocked in decodeStream throw, which ends run
         * through its catch and reports connect_error.
         */
        public void close() {
            decoder.requestStop();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("CQScreenVideoThread", "InputStream close exception: " + e.toString());
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e("CQScreenVideoThread", "Socket close exception: " + e.toString());
                }
            }
        }

        /**
         * Steps run in order. First the decoder starts for video/avc at 1280x720 on the Surface.
         * Then the socket connects with a timeout. Finally the stream is decoded until it ends or
         * fails.
         */
        @Override
        public void run() {
            // 1. 启动解码器
            if (!decoder.start(surface, "video/avc", 1280, 720)) {
                // If the decoder cannot be configured, no socket is opened.
                callback.onPrepareFailed();
                return;
            }

            // 2. 创建连接
            socket = new Socket();
            try {
                // The timeout is 5000 ms. Failures from both connect and getInputStream go to the
                // catch below.
                socket.connect(new InetSocketAddress(host, port), 5000);
                inputStream = socket.getInputStream();
            } catch (IOException e) {
                // The decoder started above is stopped and released on every failed connect.
                decoder.stop();
                if (e instanceof ConnectException) {
                    // 例如 EHOSTUNREACH (No route to host)
                    String msg = e.getMessage();
                    // A ConnectException whose message mentions UNREACH is reported as type 1.
                    // Every other connect failure is reported as type 0.
                    if (msg != null && msg.contains("UNREACH")) {
                        // 主机不可达
                        callback.onConnectFailed(1);
                        return;
                    }
                }

                callback.onConnectFailed(0);
                return;
            }
            callback.onConnectSuccess();

            // 3. 启动视频流的接收与解码, 如果出错回调相应事件
            try {
                decoder.decodeStream(inputStream);
                // a requested stop can also end the loop at its check, with no exception
                decoder.stop();
            } catch (Exception e) {
                // 1、主动断开连接
                // 2、意外断开连接
                decoder.stop();
                // Reached both when close() shuts the socket and when the peer drops the
                // connection or sends a bad packet, so an intentional stop also reports
                // connect_error.
                callback.onConnectError();
            }
        }

        @Override
        public void onFirstFrame() {
            // Called from decodeStream on this thread after the first decoded frame is rendered.
            callback.onScreenSuccess();
        }
    }
}
