// Stand-in for the device's video decoder (a device, not rebuilt here): installs an AVC decoder in
// Robolectric's codec shadows that hands each access unit on to the surface as it came. A host
// without one (decoderStarts false) refuses to configure it, as a device with no decoder would.
package host;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

public final class VideoCodecs {
    private static final int BUFFER_SIZE = 1 << 20;

    public static void installDecoder(final boolean decoderStarts) {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                BUFFER_SIZE, BUFFER_SIZE, new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        if (!decoderStarts) {
                            throw new IllegalStateException("no decoder for " + format.getString(MediaFormat.KEY_MIME));
                        }
                    }
                }));
    }
}
