// Stand-in for the device's screen capture and its encoders (devices, not rebuilt here), run on
// Robolectric's shadows: install() adds the encoders to Robolectric's codecs and a test tone to its
// microphone; the projection shadows beside this file start the capture, which draws a frame
// into the virtual display's surface fps times a second. A frame drawn into a SurfaceTexture's
// surface reaches the texture's listener, with its time as the texture's timestamp; one drawn into
// an encoder's input surface becomes the encoder's input, as a device's surface would.
package host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Screen {
    public static final int WIDTH = 1080;
    public static final int HEIGHT = 1920;
    /** Frames a second that the screen is captured at. */
    public static volatile int fps = 30;
    /** The format that the last video encoder was configured with: its codec and size. */
    public static volatile MediaFormat videoFormat;
    private static final Map<Surface, MediaCodec> encoderInputs = new ConcurrentHashMap<>();
    private static final Map<MediaCodec, Integer> bitrates = new ConcurrentHashMap<>();
    private static final Map<MediaCodec, Long> lastFrames = new ConcurrentHashMap<>();
    /** A frame's size when its encoder is given no bitrate, and the most it can be. */
    private static final int FRAME_SIZE = 1024;
    private static final int MAX_FRAME_SIZE = 1 << 16;

    /** Adds an H.264, an H.265 and an AAC encoder to Robolectric's codecs, and a tone to its microphone. */
    public static void install() {
        for (String mime : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC}) {
            MediaFormat capabilities = new MediaFormat();
            capabilities.setString(MediaFormat.KEY_MIME, mime);
            capabilities.setString("size-range", "64x64-1920x1088");
            capabilities.setString("frame-rate-range", "1-60");
            capabilities.setString("bitrate-range", "1-20000000");
            capabilities.setString("block-size", "16x16");
            capabilities.setString("blocks-per-second-range", "1-1000000");
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName("host.encoder." + mime)
                    .setIsEncoder(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(capabilities)
                            .setIsEncoder(true)
                            .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{profileLevel(mime)})
                            .build())
                    .build());
        }
        ShadowMediaCodec.CodecConfig.Codec video = (in, out) -> {
            out.put(new byte[]{0, 0, 0, 1, 0x65});
            out.put(in);
        };
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(MAX_FRAME_SIZE, MAX_FRAME_SIZE + 5, video));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC, new ShadowMediaCodec.CodecConfig(MAX_FRAME_SIZE, MAX_FRAME_SIZE + 5, video));
        // AAC at 1/16 of the PCM's size, about 88 kbit/s for 44.1 kHz stereo
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 512, (in, out) -> {
            int length = in.remaining() / 16;
            for (int i = 0; i < length; i++) {
                out.put(in.get(in.position() + i * 16));
            }
            in.position(in.limit());
        }));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                pace(sizeInBytes / 4);
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 88200.0));
                    audioData[offsetInBytes + i] = (byte) value;
                    audioData[offsetInBytes + i + 1] = (byte) (value >> 8);
                }
                return sizeInBytes;
            }
        });
    }

    /** A level that allows the sizes and rates the encoders claim: 1920x1088 at 60 fps. */
    private static MediaCodecInfo.CodecProfileLevel profileLevel(String mime) {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        boolean avc = mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC);
        level.profile = avc ? MediaCodecInfo.CodecProfileLevel.AVCProfileHigh : MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
        level.level = avc ? MediaCodecInfo.CodecProfileLevel.AVCLevel42 : MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41;
        return level;
    }

    /** An encoder's input surface: frames drawn into it become its input. */
    static void encoderInput(Surface surface, MediaCodec codec) {
        encoderInputs.put(surface, codec);
    }

    static void bitrate(MediaCodec codec, int bitsPerSecond) {
        bitrates.put(codec, bitsPerSecond);
    }

    /** A frame drawn into the surface at this time. */
    public static void frameTo(Surface surface, long timeUs) {
        MediaCodec codec = encoderInputs.get(surface);
        if (codec != null) {
            encode(codec, timeUs);
            return;
        }
        SurfaceTexture texture = ((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture();
        if (texture != null) {
            ((HostSurfaceTexture) Shadow.extract(texture)).timestampNs = timeUs * 1000;
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
    }

    private static void encode(MediaCodec codec, long timeUs) {
        try {
            int index = codec.dequeueInputBuffer(10_000);
            if (index >= 0) {
                // the encoder keeps to its bitrate: a frame holds the bits of the time since the last
                long nowUs = System.nanoTime() / 1000;
                Integer bitrate = bitrates.get(codec);
                Long last = lastFrames.put(codec, nowUs);
                long elapsedUs = last == null ? 1_000_000 / fps : nowUs - last;
                int size = bitrate == null ? FRAME_SIZE : (int) Math.min(MAX_FRAME_SIZE, bitrate * elapsedUs / 8_000_000);
                ByteBuffer input = codec.getInputBuffer(index);
                for (int i = 0; i < size; i++) {
                    input.put((byte) (timeUs + i));
                }
                codec.queueInputBuffer(index, 0, size, timeUs, 0);
            }
        } catch (IllegalStateException e) {
            // the encoder stopped
        }
    }

    /** Draws frames into the surface until the capture stops. */
    static Thread capture(final Surface surface, final boolean[] running) {
        Thread thread = new Thread(() -> {
            long start = System.nanoTime();
            while (running[0]) {
                frameTo(surface, (System.nanoTime() - start) / 1000);
                try {
                    Thread.sleep(1000 / fps);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "screen-capture");
        thread.start();
        return thread;
    }

    private static void pace(int frames) {
        try {
            Thread.sleep(frames * 1000L / 44100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
