/*
 * Runs one screen cast over an SRT producer that lives as long as the object. Callers set the
 * dispatcher, the activity result and the video config, and optionally the audio config. They
 * connect through subscribe, sendDisplayInfo and request, then call start, which builds and starts
 * the encoders, muxer and virtual display. Encoded frames pass through listeners into a TsMuxer,
 * whose packets go through send to the producer. stop tears down the capture but leaves the
 * connection to disconnect and release, and errors and orientation changes go out only through the
 * dispatcher.
 */
package com.syvovio.mmp.castsource

import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import androidx.activity.result.ActivityResult
import app.bitrate.DefaultRegulatorFactory
import app.config.AudioEncoderConfig
import app.config.BitrateRegulatorConfig
import app.config.CaptureConfig
import app.config.VideoEncoderConfig
import app.connection.Releasable
import app.connection.RequestConnection
import app.display.DisplayInfo
import app.encoder.AudioEncoder
import app.encoder.EncoderListener
import app.encoder.SurfaceVideoEncoder
import app.error.StreamException
import app.listener.Dispatcher
import app.listener.ResultCallback
import app.listener.SourceCallback
import app.muxer.TsMuxer
import app.orientation.OrientationProvider
import app.packet.FramePacket
import app.service.ServiceInfo
import app.states.CastStates
import app.talrobex.Scheduler
import audio.adts.AdtsHeader
import com.syvovio.mmp.castsource.error.CastSourceError
import srt.producer.ConnectableProducer
import srt.producer.SrtProducer
import java.nio.ByteBuffer

/**
 * Casts the screen to a receiver over SRT: the MediaProjection that the permission's result grants
 * feeds a virtual display into the video encoder, the microphone the AAC encoder, both muxed into
 * MPEG-TS for the producer. What happens to the connection reaches the dispatcher.
 */
class CastSource(
    private val context: Context,
    private val enableAudio: Boolean,
    private val serviceInfo: ServiceInfo,
    private val enableBitrateRegulation: Boolean,
    private val captureConfig: CaptureConfig
) : RequestConnection, Releasable {
    /**
     * One producer for the object's whole life: start and stop only start and stop its stream, and
     * release frees it.
     */
    private val producer = SrtProducer()
    /**
     * Gives this module the producer as a ConnectableProducer without exposing the SrtProducer
     * type.
     */
    internal val connection: ConnectableProducer
        get() = producer

    /**
     * Every notification goes through a null-safe call on this, so events before
     * setNotificationListener are dropped.
     */
    var dispatcher: Dispatcher? = null
        private set
    private var activityResult: ActivityResult? = null
    private var videoConfig: VideoEncoderConfig? = null
    private var audioConfig: AudioEncoderConfig? = null
    private val orientationProvider = OrientationProvider(context)
    /**
     * The last orientation passed on; it starts at 0, so a first reading of 0 is not reported by
     * onOrientation.
     */
    private var orientation = 0
    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var videoEncoder: SurfaceVideoEncoder? = null
    private var audioEncoder: AudioEncoder? = null
    private var scheduler: Scheduler? = null

    /**
     * Shared by the video and audio encoders: a failure of either is reported as START_FAILED
     * through the dispatcher of the source it is given.
     */
    private val errorListener = object : SourceCallback {
        override fun onSource(source: CastSource) {
            source.dispatcher?.dispatch(CastStates.ERROR_NOTIFICATION,
                CastSourceError(CastSourceError.START_FAILED, "the encoder failed"))
        }
    }

    /**
     * Registered at the end of start and unregistered first in stop, so orientation is re-checked
     * on configuration changes only while casting.
     */
    private val configurationCallbacks = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) {
            onOrientation()
        }

        override fun onLowMemory() {
        }
    }

    init {
        producer.setCallback(object : ResultCallback {
            override fun onSuccess() {
            }

            override fun onError(cause: String) {
                // A close by the peer, matched by exact text, counts as a normal end and goes out
                // as a stream-state stop; any other error is a lost connection.
                if (cause == PEER_CLOSED) {
                    dispatcher?.dispatch(CastStates.STREAM_STATE_NOTIFICATION, STATE_STOP)
                } else {
                    dispatcher?.dispatch(CastStates.ERROR_NOTIFICATION,
                        CastSourceError(CastSourceError.CONNECTION_LOST, cause))
                }
            }

            override fun onFailure(cause: String) {
                // onFailure is reported as a failed connection, kept apart from onError's lost
                // connection.
                dispatcher?.dispatch(CastStates.ERROR_NOTIFICATION,
                    CastSourceError(CastSourceError.CONNECTION_FAILED, cause))
            }
        })
    }

    fun setNotificationListener(listener: Dispatcher) {
        dispatcher = listener
        // The same dispatcher also gets the producer's data, so notifications and data reach one
        // listener.
        producer.setDataListener(listener)
    }

    fun setActivityResult(result: ActivityResult) {
        activityResult = result
    }

    fun configureVideo(config: VideoEncoderConfig) {
        videoConfig = config
        // The producer's input bitrate starts at the configured start bitrate.
        producer.setInputBitrate(config.startBitrate)
    }

    fun configureAudio(config: AudioEncoderConfig) {
        audioConfig = config
    }

    override suspend fun sendDisplayInfo(displayInfo: DisplayInfo) {
        // The stream id is the display info's string form.
        producer.setStreamId(displayInfo.toString())
    }

    override suspend fun subscribe(passPhrase: String) {
        // An empty passphrase leaves whatever passphrase the producer has unchanged.
        if (passPhrase.isNotEmpty()) {
            producer.setPassphrase(passPhrase)
        }
    }

    override suspend fun request(ip: String, port: Int) {
        producer.connect(ip, port)
    }

    /**
     * Starts capturing and streaming once connected; without a connection the failure was
     * reported already.
     */
    suspend fun start() {
        // start does nothing without a video config, a permission result and a live connection,
        // and it sends no notification in these cases.
        val video = videoConfig ?: return
        val result = activityResult ?: return
        if (!producer.isConnected()) return
        val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // A result without data falls back to an empty Intent; if no projection is granted, start
        // returns with nothing started.
        val screen = manager.getMediaProjection(result.resultCode, result.data ?: Intent()) ?: return
        projection = screen
        // Audio is used only when it is enabled and configured; null otherwise, which also tells
        // the muxer that there is no audio track.
        val audio = audioConfig.takeIf { enableAudio }
        // made once the encoder has chosen its codec, which may differ from the one asked for
        lateinit var muxer: TsMuxer

        // The listeners read muxer when a frame arrives; it is assigned before any startStream
        // call below, and a frame delivered earlier would throw.
        val encoder = SurfaceVideoEncoder(object : EncoderListener {
            override fun onOutputFrame(frame: ByteBuffer, timestampUs: Long, isKeyFrame: Boolean) {
                muxer.writeVideo(frame, timestampUs)
            }
        }, errorListener, true, orientationProvider)
        encoder.configure(video)
        videoEncoder = encoder
        // The muxer takes the codec that the encoder chose, and the virtual display takes its
        // size, not the ones in video; the !! throws if configure left no config.
        val chosen = encoder.encoderConfig!!
        muxer = TsMuxer(serviceInfo, chosen.mimeType, audio != null, ::send)
        // The chosen size is adjusted by the orientation provider before the display is made.
        val size = orientationProvider.adjust(chosen.size)
        // The display mirrors the screen into the encoder's input surface at the device's density,
        // so the encoder reads its frames straight from that surface.
        virtualDisplay = screen.createVirtualDisplay("cast", size.width, size.height,
            context.resources.displayMetrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            encoder.inputSurface, null, null)

        if (audio != null) {
            audioEncoder = AudioEncoder(object : EncoderListener {
                override fun onOutputFrame(frame: ByteBuffer, timestampUs: Long, isKeyFrame: Boolean) {
                    // Each AAC frame gets a 7-byte ADTS header in front: a 300-byte frame becomes
                    // a 307-byte buffer, header first, then payload, and flip makes those 307
                    // bytes readable from position 0.
                    val framed = ByteBuffer.allocate(ADTS_HEADER_SIZE + frame.remaining())
                    // The header is built from the audio config and the payload length, before put
                    // consumes the frame.
                    AdtsHeader.create(audio, frame.remaining()).write(framed)
                    framed.put(frame)
                    framed.flip()
                    muxer.writeAudio(framed, timestampUs)
                }
            }, errorListener).also { it.configure(audio) }
        }

        // The producer's stream starts first, then the video encoder, then the audio encoder.
        producer.startStream()
        encoder.startStream()
        audioEncoder?.startStream()
        if (enableBitrateRegulation) {
            // The regulator gets the capture config's video bitrate range and sets the encoder's
            // bitrate through setBitrate; its second callback does nothing.
            val regulator = DefaultRegulatorFactory().create(
                BitrateRegulatorConfig(captureConfig.videoBitrateRange), { encoder.setBitrate(it) }, { })
            // Every 1000 ms the producer's stats go to both the regulator and the encoder; a tick
            // with no stats is skipped.
            scheduler = Scheduler(STATS_PERIOD_MS) {
                producer.getStats()?.let {
                    regulator.onStatsUpdated(it, 0, 0)
                    encoder.onStatsUpdate(it)
                }
            }.also { it.start() }
        }
        context.registerComponentCallbacks(configurationCallbacks)
        // Reports the orientation at start if it differs from the last one passed on.
        onOrientation()
    }

    /** Stops capturing and tells the receiver that the cast stops. */
    fun stop() {
        // Callbacks and the scheduler are stopped before the encoders that they call into are
        // released, and the virtual display is released before the encoder whose surface it draws
        // into.
        context.unregisterComponentCallbacks(configurationCallbacks)
        scheduler?.stop()
        scheduler = null
        virtualDisplay?.release()
        virtualDisplay = null
        videoEncoder?.run { stopStream(); release() }
        videoEncoder = null
        audioEncoder?.run { stopStream(); release() }
        audioEncoder = null
        // Each field is set to null after its release, so a later stop skips what is already gone;
        // the producer's stream stops last, and the connection is left to disconnect.
        projection?.stop()
        projection = null
        producer.stopStream()
    }

    fun disconnect() {
        // Ends the connection that request made, which stop leaves in place.
        producer.disconnect()
    }

    override fun initialize() {
    }

    override fun release() {
        // Frees only the producer; the capture that start set up is torn down by stop.
        producer.release()
    }

    /** The receiver and Dart hear of each new orientation; the producer sends it with a packet. */
    private fun onOrientation() {
        // Compared with the last value passed on, so repeated configuration changes with the same
        // orientation send nothing.
        val current = orientationProvider.orientation
        if (current != orientation) {
            orientation = current
            producer.onOrientationChanged(current)
            dispatcher?.dispatch(CastStates.SCREEN_ORIENTATION_NOTIFICATION, current)
        }
    }

    /**
     * Called by the muxer with each packet; a StreamException is reported with its own code and
     * then swallowed, so muxing goes on.
     */
    private fun send(packet: FramePacket) {
        try {
            producer.sendPacket(packet)
        } catch (e: StreamException) {
            dispatcher?.dispatch(CastStates.ERROR_NOTIFICATION, CastSourceError(e.code, e.message))
        }
    }

    companion object {
        /**
         * Matched exactly against the cause that the producer passes to onError.
         */
        private const val PEER_CLOSED = "peer closed the connection"
        /**
         * The state value dispatched with a stream-state notification when the peer closes.
         */
        private const val STATE_STOP = 2
        /**
         * An ADTS header without CRC takes 7 bytes, and the framed buffer has room for no more.
         */
        private const val ADTS_HEADER_SIZE = 7
        /**
         * The period of the stats tick, in milliseconds.
         */
        private const val STATS_PERIOD_MS = 1000L
    }
}
