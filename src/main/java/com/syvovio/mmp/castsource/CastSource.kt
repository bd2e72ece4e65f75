package com.syvovio.mmp.castsource

import android.content.Context
import androidx.activity.result.ActivityResult
import app.config.AudioEncoderConfig
import app.config.CaptureConfig
import app.config.VideoEncoderConfig
import app.connection.Releasable
import app.connection.RequestConnection
import app.display.DisplayInfo
import app.listener.Dispatcher
import app.listener.ResultCallback
import app.service.ServiceInfo
import app.states.CastStates
import com.syvovio.mmp.castsource.error.CastSourceError
import srt.producer.ConnectableProducer
import srt.producer.SrtProducer

/**
 * Casts the screen to a receiver over SRT. The service that owns it hands it the screen-capture
 * permission's result; what happens to the connection reaches the dispatcher.
 */
class CastSource(
    private val context: Context,
    private val enableAudio: Boolean,
    private val serviceInfo: ServiceInfo,
    private val enableBitrateRegulation: Boolean,
    private val captureConfig: CaptureConfig
) : RequestConnection, Releasable {
    private val producer = SrtProducer()
    internal val connection: ConnectableProducer
        get() = producer

    var dispatcher: Dispatcher? = null
        private set
    private var activityResult: ActivityResult? = null
    private var videoConfig: VideoEncoderConfig? = null
    private var audioConfig: AudioEncoderConfig? = null

    init {
        producer.setCallback(object : ResultCallback {
            override fun onSuccess() {
            }

            override fun onError(cause: String) {
                if (cause == PEER_CLOSED) {
                    dispatcher?.dispatch(CastStates.STREAM_STATE_NOTIFICATION, STATE_STOP)
                } else {
                    dispatcher?.dispatch(CastStates.ERROR_NOTIFICATION,
                        CastSourceError(CastSourceError.CONNECTION_LOST, cause))
                }
            }

            override fun onFailure(cause: String) {
                dispatcher?.dispatch(CastStates.ERROR_NOTIFICATION,
                    CastSourceError(CastSourceError.CONNECTION_FAILED, cause))
            }
        })
    }

    fun setNotificationListener(listener: Dispatcher) {
        dispatcher = listener
        producer.setDataListener(listener)
    }

    fun setActivityResult(result: ActivityResult) {
        activityResult = result
    }

    fun configureVideo(config: VideoEncoderConfig) {
        videoConfig = config
        producer.setInputBitrate(config.startBitrate)
    }

    fun configureAudio(config: AudioEncoderConfig) {
        audioConfig = config
    }

    override suspend fun sendDisplayInfo(displayInfo: DisplayInfo) {
        producer.setStreamId(displayInfo.toString())
    }

    override suspend fun subscribe(passPhrase: String) {
        if (passPhrase.isNotEmpty()) {
            producer.setPassphrase(passPhrase)
        }
    }

    override suspend fun request(ip: String, port: Int) {
        producer.connect(ip, port)
    }

    /** Starts streaming once connected; without a connection, the failure was reported already. */
    suspend fun start() {
        if (producer.isConnected()) {
            producer.startStream()
        }
    }

    /** Tells the receiver that the cast stops. */
    fun stop() {
        producer.stopStream()
    }

    fun disconnect() {
        producer.disconnect()
    }

    override fun initialize() {
    }

    override fun release() {
        producer.release()
    }

    companion object {
        private const val PEER_CLOSED = "peer closed the connection"
        private const val STATE_STOP = 2
    }
}
