/*
 * Wraps one MediaCodec encoder for a subclass to feed. configure runs the hooks
 * selectSupportedConfig, createFormat and applyFormatSize, creates and configures the codec,
 * stores it, then calls configureInputSurface. startStream starts the codec and a drain thread
 * that copies each output buffer to the listener; stopStream clears the running flag, joins that
 * thread and stops the codec; release frees it. Subclasses read codec and isRunning from their own
 * threads.
 */
package app.encoder

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import app.config.EncoderConfig
import app.config.VideoEncoderConfig
import app.listener.SourceCallback
import app.log.Log2
import app.stream.StreamController
import app.talrobex.isVideo
import app.util.tag
import java.nio.ByteBuffer

/**
 * A MediaCodec encoder: configure makes and sets up the codec from the config, startStream starts
 * it and a thread that hands each encoded frame to the listener, stopStream stops both.
 */
abstract class BaseEncoder<T : EncoderConfig>(protected val encoderListener: EncoderListener) : StreamController<T> {
    protected var codec: MediaCodec? = null
    private var drainThread: Thread? = null
    /**
     * Volatile because it is written on the caller's thread and read by the drain thread and by
     * subclass threads.
     */
    @Volatile
    private var running = false

    /** Lowers the config to what the device supports. */
    open fun selectSupportedConfig(config: EncoderConfig) {
    }

    open fun createFormat(config: EncoderConfig, useControlFrameRate: Boolean): MediaFormat {
        val format = MediaFormat()
        format.setString(MediaFormat.KEY_MIME, config.mimeType)
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.startBitrate)
        // Video MIME types add the config's frame rate and a key frame every second; the cast
        // throws if a video MIME type comes with a non-video config.
        if (config.mimeType.isVideo()) {
            format.setInteger(MediaFormat.KEY_FRAME_RATE, (config as VideoEncoderConfig).fps)
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }
        applyFormatSize(config, format)
        return format
    }

    open fun applyFormatSize(config: EncoderConfig, format: MediaFormat) {
    }

    /** Called once the codec is configured, before it starts. */
    open fun configureInputSurface() {
    }

    abstract fun getErrorListener(): SourceCallback

    fun configure(config: T) {
        selectSupportedConfig(config)
        val format = createFormat(config, false)
        val encoder = MediaCodec.createEncoderByType(config.mimeType)
        // No surface or crypto is passed; codec is stored before configureInputSurface so the
        // subclass hook can use it.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec = encoder
        configureInputSurface()
    }

    /** Asks the running codec for another bitrate. */
    fun setBitrate(bitrate: Int) {
        // Applies to the running codec; before configure or after release, codec is null and the
        // call does nothing.
        codec?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate) })
    }

    override fun startStream() {
        val encoder = codec ?: return
        // running is set only after start, so the drain loop never dequeues from an unstarted
        // codec.
        encoder.start()
        running = true
        drainThread = Thread({ drain(encoder) }, "$tag-drain").apply { start() }
    }

    override fun stopStream() {
        running = false
        // The codec is stopped only after the drain thread has ended; its dequeue waits at most 10
        // ms before rechecking running.
        drainThread?.join()
        drainThread = null
        codec?.stop()
    }

    override fun release() {
        codec?.release()
        codec = null
    }

    protected fun isRunning(): Boolean = running

    private fun drain(encoder: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        try {
            while (running) {
                // Negative results from dequeueOutputBuffer, such as a timeout or a format change,
                // are skipped.
                val index = encoder.dequeueOutputBuffer(info, 10_000)
                if (index < 0) continue
                val output = encoder.getOutputBuffer(index)
                // Buffers of size 0 are released without a call; codec config buffers are passed
                // on too, flagged as not key frames.
                if (output != null && info.size > 0) {
                    output.position(info.offset)
                    output.limit(info.offset + info.size)
                    // Copied into a heap buffer of exactly the frame's size so the codec buffer
                    // can be released at once; for offset 0 and size 1,500 the copy holds 1,500
                    // bytes, flipped to position 0.
                    val frame = ByteBuffer.allocate(info.size).put(output)
                    frame.flip()
                    encoderListener.onOutputFrame(frame, info.presentationTimeUs,
                        info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0)
                }
                // Every dequeued index is released, whether handed on or not, so the codec keeps
                // free output buffers.
                encoder.releaseOutputBuffer(index, false)
            }
        } catch (e: IllegalStateException) {
            // Thrown when the codec is stopped or released under the loop; it ends the drain
            // thread.
            Log2.error(tag, "encoder stopped: ${e.message}")
        }
    }
}
