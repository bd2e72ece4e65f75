/*
 * Reads microphone PCM on its own thread and feeds it to an AAC MediaCodec, whose output the base
 * class drains. createFormat stores the config that configureInputSurface then uses to build the
 * AudioRecord, so both run inside the base class's configure before startStream. startStream
 * starts the recording, then the codec and drain thread, then the read thread; stopStream stops
 * the threads before the recording; release frees the recorder before the codec.
 */
package app.encoder

import android.annotation.SuppressLint
import android.media.AudioRecord
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import app.config.AudioEncoderConfig
import app.config.EncoderConfig
import app.listener.SourceCallback

/**
 * AAC from the microphone: an AudioRecord read on its own thread into the encoder, with the echo
 * canceler and noise suppressor the config asks for.
 */
class AudioEncoder(
    encoderListener: EncoderListener,
    private val onInternalErrorListener: SourceCallback
) : BaseEncoder<AudioEncoderConfig>(encoderListener) {
    /**
     * Set by createFormat; until then configureInputSurface returns without building a recorder.
     */
    private var config: AudioEncoderConfig? = null
    private var audioRecord: AudioRecord? = null
    private var readThread: Thread? = null

    override fun createFormat(config: EncoderConfig, useControlFrameRate: Boolean): MediaFormat {
        val audio = config as AudioEncoderConfig
        this.config = audio
        val format = super.createFormat(config, useControlFrameRate)
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, audio.sampleRate)
        // Mono gives 1 and stereo 2; any other channel mask throws here, before the codec is
        // created.
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, AudioEncoderConfig.toAdtsChannelConfig(audio.channelConfig))
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        return format
    }

    @SuppressLint("MissingPermission")
    override fun configureInputSurface() {
        val audio = config ?: return
        // getMinBufferSize can return a negative error code, so it is clamped to 0 before rounding
        // up to a multiple of BUFFER_SIZE: 3,840 gives 8,192, an exact 8,192 gives 16,384 because
        // one BUFFER_SIZE is always added, and an error gives 8,192.
        val size = AudioRecord.getMinBufferSize(audio.sampleRate, audio.channelConfig, audio.byteFormat)
        // a whole number of reads, so always a whole number of frames
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, audio.sampleRate, audio.channelConfig,
            audio.byteFormat, (maxOf(size, 0) / BUFFER_SIZE + 1) * BUFFER_SIZE)
        if (audio.enableEchoCanceler && AcousticEchoCanceler.isAvailable()) {
            // The effect attaches to this recording's session; create may return null, and then
            // nothing is enabled.
            AcousticEchoCanceler.create(record.audioSessionId)?.enabled = true
        }
        if (audio.enableNoiseSuppressor && NoiseSuppressor.isAvailable()) {
            NoiseSuppressor.create(record.audioSessionId)?.enabled = true
        }
        audioRecord = record
    }

    override fun getErrorListener(): SourceCallback = onInternalErrorListener

    override fun startStream() {
        val record = audioRecord ?: return
        // Recording starts first so the read thread finds data, and the read thread starts last,
        // after super.startStream has set running, or its loop would end at once.
        record.startRecording()
        super.startStream()
        readThread = Thread({ read(record) }, "audio-read").apply { start() }
    }

    override fun stopStream() {
        super.stopStream()
        // The base stopStream clears running first, so the read loop exits after its current read;
        // join then waits for it before the recorder stops.
        readThread?.join()
        readThread = null
        audioRecord?.stop()
    }

    override fun release() {
        audioRecord?.release()
        audioRecord = null
        super.release()
    }

    private fun read(record: AudioRecord) {
        val pcm = ByteArray(BUFFER_SIZE)
        val start = System.nanoTime()
        try {
            while (isRunning()) {
                val length = record.read(pcm, 0, pcm.size)
                // Once release clears codec, the loop returns instead of feeding a freed encoder.
                val encoder = codec ?: return
                // A read of zero or a negative error code is skipped.
                if (length <= 0) continue
                // Waits up to 10 ms for an input buffer; if none is free, this chunk of PCM is
                // dropped and the next read overwrites it.
                val index = encoder.dequeueInputBuffer(10_000)
                if (index < 0) continue
                encoder.getInputBuffer(index)?.put(pcm, 0, length)
                // The timestamp is microseconds since the read thread began, so the first input is
                // near 0.
                encoder.queueInputBuffer(index, 0, length, (System.nanoTime() - start) / 1000, 0)
            }
        } catch (e: IllegalStateException) {
            // the encoder stopped
        }
    }

    companion object {
        /** 2048 stereo 16-bit samples: one read, one encoder input. */
        private const val BUFFER_SIZE = 8192
    }
}
