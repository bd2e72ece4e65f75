/*
 * Decodes a stream of framed compressed video packets with MediaCodec and renders each output
 * frame to a Surface. start creates and configures the codec and sets running. decodeStream then
 * loops on the calling thread: it reads a 16-byte header and its payload into one shared buffer,
 * queues the payload and drains every ready output buffer. stop releases the codec. requestStop
 * only clears running, so the loop ends at its next packet unless a read fails first.
 */
package screenvideo;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频解码器，只负责从输入流解码并渲染到Surface上
 */
public class VideoDecoder {

    public interface FirstFrameListener {
        void onFirstFrame();
    }

    private final FirstFrameListener listener;

    /**
     * One 1048576-byte buffer holds first the header and then the payload, which also caps the
     * packet size.
     */
    private final byte[] readBuffer = new byte[1048576];
    private MediaCodec codec = null;
    private boolean running = false;

    public VideoDecoder(FirstFrameListener listener) {
        this.listener = listener;
    }

    private MediaCodec createCodec(String mime) throws IOException {
        MediaCodecInfo[] infos = findHardwareCodecs(mime);
        if (infos.length > 0) {
            // The first hardware decoder found is preferred. Without one, including below API 29
            // where none are collected, the platform's default decoder for the type is used.
            return MediaCodec.createByCodecName(infos[0].getName());
        } else {
            return MediaCodec.createDecoderByType(mime);
        }
    }

    private static MediaCodecInfo[] findHardwareCodecs(String mimeType) {
        final List<MediaCodecInfo> hardwareCodecs = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 29) {
            for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (!codec.isEncoder() && codec.isHardwareAccelerated()) {
                    for (String type : codec.getSupportedTypes()) {
                        if (type.equalsIgnoreCase(mimeType)) {
                            hardwareCodecs.add(codec);
                        }
                    }
                }
            }
        }
        return hardwareCodecs.toArray(new MediaCodecInfo[0]);
    }

    public void decodeStream(InputStream inputStream) throws Exception {
        boolean firstFrame = true;
        while (running && codec != null) {

            int read = 0;
            // 16字节包头：type、pts、size; the end of the stream ends decoding with an EOFException
            do {
                read += readSome(inputStream, read, 16 - read);
            } while (read < 16);
            // Header fields are big-endian: type at bytes 0-3, pts at 4-11 and size at 12-15. For
            // example, size bytes 00 00 10 00 mean a 4096-byte payload. type is only logged.
            final int type = ByteReader.readInt(readBuffer, 0, false);
            final long pts = ByteReader.readLong(readBuffer, 4, false);
            final int size = ByteReader.readInt(readBuffer, 12, false);
            Log.d("CQScreenDecoder", "decoder: type = " + type + ", pts = " + pts + ", packetSize = " + size);
            // A size of 0 passes this check. The read loop then runs once with length 0, which
            // returns 0, and an empty buffer is queued.
            if (size < 0 || size > readBuffer.length) {
                throw new IOException("Invalid packet size: " + size);
            }

            // The payload overwrites the header at offset 0, which is why all header fields are
            // parsed first.
            read = 0;
            do {
                read += readSome(inputStream, read, size - read);
            } while (read < size);

            // Waits without limit for a free input buffer.
            int index = codec.dequeueInputBuffer(-1);
            if (index >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(index);
                if (buffer != null) {
                    buffer.put(readBuffer, 0, size);
                    // pts is passed as the presentation time, with no flags set.
                    codec.queueInputBuffer(index, 0, size, pts, 0);
                }
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Output is polled with a 100 µs timeout. A negative index, such as try-again or a
            // format change, ends the drain until the next packet.
            index = codec.dequeueOutputBuffer(bufferInfo, 100);
            while (index >= 0) {
                codec.releaseOutputBuffer(index, true);
                index = codec.dequeueOutputBuffer(bufferInfo, 100);

                if (firstFrame) {
                    // Fires once per decodeStream call, after the first buffer is released for
                    // rendering.
                    listener.onFirstFrame();
                    firstFrame = false;
                }
            }
        }
    }

    private int readSome(InputStream inputStream, int offset, int length) throws IOException {
        // read may return fewer bytes than asked, so callers loop until they have enough; -1 means
        // the peer closed the stream.
        int count = inputStream.read(readBuffer, offset, length);
        if (count < 0) {
            throw new EOFException("the stream ended");
        }
        return count;
    }

    /**
     * Any failure while creating, configuring or starting the codec returns false and leaves
     * running false.
     */
    public Boolean start(Surface surface, String type, int width, int height) {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(type, width, height);
            this.codec = createCodec(type);
            this.codec.configure(format, surface, null, 0);
            this.codec.start();
            this.running = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A second call finds codec null and only clears running.
     */
    public void stop() {
        this.running = false;
        if (this.codec != null) {
            try {
                codec.stop();
                codec.release();
            } catch (Exception e) {
                Log.e("CQScreenDecoder", "stopCodec error: " + e.toString());
            }
            this.codec = null;
        }
    }

    public void requestStop() {
        this.running = false;
    }

}
