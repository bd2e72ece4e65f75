/*
 * Connects a screen-casting service to a Flutter engine through state kept in the companion
 * object, so every caller shares one sink, one source and one volume controller. attachEngine must
 * run first: it stores the event sink and registers the method channels. startService then
 * launches the live recording service and keeps the CastSource that the service hands back.
 * startRecording configures the encoders, mutes device audio and connects that source, and
 * stopRecording undoes these steps. Source notifications, app lifecycle calls and NFC replies all
 * become maps with an "event" key, which are posted on the main thread to the sink.
 */
package app.obrorio

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Display
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import app.config.AudioEncoderConfig
import app.config.CaptureConfig
import app.states.CastStates
import app.config.VideoEncoderConfig
import app.connection.RequestConnection
import app.display.DisplayInfo
import app.encoder.CodecNames
import app.listener.Dispatcher
import app.service.ServiceInfo
import com.syvovio.chassistant.screencast.LiveScreenRecorderSrtLiveService
import com.syvovio.mmp.castsource.CastSource
import com.syvovio.mmp.castsource.error.CastSourceError
import com.syvovio.mmp.castsource.streamers.services.ScreenRecorderSrtLiveService
import io.flutter.embedding.engine.FlutterEngine
import kotlinx.coroutines.runBlocking
import java.util.Collections

internal class CastSourceWrapper {

    companion object {
        /**
         * Set by attachEngine; while it is null, sendEvent drops every event instead of queuing
         * it.
         */
        private var eventSink: EventSinkBuffer? = null
        /**
         * Assigned only in the connected callback of startService; until then startRecording finds
         * no source and returns false, and stopRecording skips the source steps.
         */
        private var castSource: CastSource? = null
        /**
         * Non-null only between a startRecording that reached the mute step and the next
         * releaseVolume.
         */
        private var volumeController: VolumeController? = null
        private var flutterEngine: FlutterEngine? = null
        private var mediaChannel: CastApiBinder? = null
        /**
         * Created once with the companion, so each attachEngine registers the same instance again
         * and any stored boot data carries over.
         */
        private val nfcBootChannel: NfcBootChannel = NfcBootChannel()


        /**
         * startListening needs a listener, but volume changes during a cast are ignored.
         */
        val noOpListener: VolumeController.VolumeChangeListener = object : VolumeController.VolumeChangeListener {
            override fun onVolumeChanged(volume: Float) {
            }
        }

        /**
         * Receives each CastStates notification from the CastSource and turns it into a Flutter
         * event map; any state not matched below is forwarded as a generic notify event carrying
         * the state's name.
         */
        val notificationListener: Dispatcher = object : Dispatcher {
            override fun dispatch(what: CastStates, `object`: Any?) {
                Log.d("notify", "notify.............." + what.toString())
                when (what) {
                    CastStates.INTERACTION_EVENT_NOTIFICATION -> {
                        if (`object` != null) {
                            // For this state the payload must be a ByteArray; a null payload sends
                            // nothing.
                            val bytes = `object` as ByteArray
                            val event: MutableMap<String, Any?> = HashMap()
                            event["event"] = "interaction"
                            // The bytes are nested twice, as a one-element list holding a
                            // one-element list holding the array, so the receiver gets [[bytes]]
                            // rather than a flat list.
                            event["data"] = Collections.singletonList(listOf(bytes))
                            event["size"] = bytes.size
                            sendEvent(event)
                        }
                    }
                    CastStates.SCREEN_ORIENTATION_NOTIFICATION -> {
                        if (`object` != null) {
                            val orientation = `object` as Int
                            val event: MutableMap<String, Any?> = HashMap()
                            event["event"] = "orientation_change"
                            event["message"] = orientation.toString()
                            sendEvent(event)
                        }
                    }
                    CastStates.STREAM_STATE_NOTIFICATION -> {
                        // Only a state value of 2 produces an event here. sendStop is posted to
                        // the main handler, and sendEvent posts again, so the stop event reaches
                        // the sink two main-loop turns later.
                        if ((`object` as Int) == 2) {
                            mainHandler.post { sendStop() }
                        }
                    }
                    CastStates.ERROR_NOTIFICATION -> {
                        val error = `object` as CastSourceError
                        Log.d("notify", "error: " + error.message)
                        // Failed and lost connections get fixed messages; any other code passes on
                        // the error's own message, which becomes the text "null" when the message
                        // is null.
                        when (error.errorCode()) {
                            CastSourceError.CONNECTION_FAILED -> {
                                val event: MutableMap<String, Any> = HashMap()
                                event["event"] = "error"
                                event["message"] = "network connection failed"
                                sendEvent(event)
                            }
                            CastSourceError.CONNECTION_LOST -> {
                                val event: MutableMap<String, Any> = HashMap()
                                event["event"] = "error"
                                event["message"] = "network connection lost"
                                sendEvent(event)
                            }
                            else -> {
                                val event: MutableMap<String, Any> = HashMap()
                                event["event"] = "error"
                                val message = error.message
                                event["message"] = message.toString()
                                sendEvent(event)
                            }
                        }
                    }
                    else -> {
                        val event: MutableMap<String, Any> = HashMap()
                        event["event"] = "notify"
                        val message = what.toString()
                        event["message"] = message
                        sendEvent(event)
                    }
                }
            }

            private fun sendStop() {
                val event: MutableMap<String, Any?> = HashMap()
                event["event"] = "stop"
                sendEvent(event)
            }
        }

        /**
         * Every event goes through this main-looper handler, so the sink is called on the UI
         * thread whichever thread raised the notification.
         */
        private var mainHandler: Handler = Handler(Looper.getMainLooper())

        fun onAppResume() {
            val event: MutableMap<String, Any?> = HashMap()
            event["event"] = "app_resume"
            sendEvent(event)
        }

        fun onAppStart(`object`: String?) {
            val event: MutableMap<String, Any?> = HashMap()
            event["event"] = "app_start"
            // A null argument is sent as an empty message and is not left out.
            event["message"] = `object` ?: ""
            sendEvent(event)
        }

        fun onAppStop() {
            val event: MutableMap<String, Any?> = HashMap()
            event["event"] = "app_stop"
            sendEvent(event)
        }

        /**
         * The CastSource arrives only later, in the connected callback, so startRecording can do
         * nothing useful until the service_created event has been sent.
         */
        fun startService(
            context: Context,
            result: ActivityResult,
            audioConfig: CastMessages.AudioConfig,
            videoConfig: CastMessages.VideoConfig,
            muxerConfig: CastMessages.ServiceInfo,
            endpointConfig: CastMessages.CastConfig
        ) {

            var minVideoBitrate = endpointConfig.minVideoBitrate.toInt()
            var maxVideoBitrate = endpointConfig.maxVideoBitrate.toInt()

            // Exactly 1920x1080 and 1280x720 replace the endpoint's bitrate range with fixed
            // values. For example, 1080p always gets 4,500,000 to 9,000,000 and 720p gets
            // 2,250,000 to 6,000,000, while any other size keeps the endpoint's minimum and
            // maximum.
            if (videoConfig.width == 1920L && videoConfig.height == 1080L) {
                minVideoBitrate = 4500000
                maxVideoBitrate = 9000000
            } else if (videoConfig.width == 1280L && videoConfig.height == 720L) {
                minVideoBitrate = 2250000
                maxVideoBitrate = 6000000
            }
            ScreenRecorderSrtLiveService.launch(
                context,
                LiveScreenRecorderSrtLiveService::class.java,
                audioConfig.enable,
                ServiceInfo(
                    ServiceInfo.ServiceType.DIGITAL_TV,
                    18072.toShort(),
                    muxerConfig.service,
                    muxerConfig.provider
                ),
                endpointConfig.enableBitrateRegulation,
                CaptureConfig(Range(minVideoBitrate, maxVideoBitrate)),
                endpointConfig.peerDeviceName,
                {
                    it.setNotificationListener(notificationListener)
                    // The source gets a new ActivityResult with the same result code and data
                    // intent.
                    it.setActivityResult(ActivityResult(result.resultCode, result.data))
                    // The source is stored only after its listener and activity result are set, so
                    // startRecording never sees a source without them.
                    castSource = it
                    val event: MutableMap<String, Any?> = HashMap()
                    event["event"] = "service_created"
                    sendEvent(event)
                },
                { _: ComponentName ->
                    val event: MutableMap<String, Any?> = HashMap()
                    // Sent when the service disconnects; castSource still refers to the old source
                    // afterwards.
                    event["event"] = "disconnect"
                    sendEvent(event)
                }
            )
        }

        fun attachEngine(
            flutterEngine: FlutterEngine,
            context: Context,
            handler: CastMessages.CastServiceApi,
            eventSink: EventSinkBuffer
        ) {
            Companion.flutterEngine = flutterEngine
            Companion.eventSink = eventSink
            // A repeated attach replaces the binder and the sink, and registers the NFC channel on
            // the new messenger.
            mediaChannel = CastApiBinder(context, flutterEngine.dartExecutor.binaryMessenger)
            mediaChannel?.setUpApi(handler, flutterEngine.dartExecutor.binaryMessenger)
            nfcBootChannel.register(flutterEngine.dartExecutor.binaryMessenger)
        }


        fun startRecording(
            context: Context,
            videoConfig: CastMessages.VideoConfig,
            audioConfig: CastMessages.AudioConfig,
            endpointConfig: CastMessages.CastConfig
        ): Boolean {
            try {
                val displayManager: DisplayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                // The default display's refresh rate is truncated to an Int, so 59.94 Hz becomes
                // 59.
                val deviceRefreshRate: Int = displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRefreshRate().toInt()
                Log.d("notify", "deviceRefreshRate.............." + deviceRefreshRate)
                var fps = 30
                // The frame rate stays at 30 unless the encoder's supported rates include the
                // device rate, in which case it is capped at 60. A 90 Hz rate that is listed gives
                // 60, and an unlisted 120 Hz gives 30.
                if (CodecNames.Table.DEFAULT.supportedRates(videoConfig.encoder).contains(deviceRefreshRate)) {
                    fps = Math.min(60, deviceRefreshRate);
                }
                Log.d("notify", "fps.............." + fps)

                // The bitrate is the configured value times 1000 or three bits per pixel of the
                // frame, whichever is larger. For example, 1280x720 with 2000 gives max(2000000,
                // 2764800) = 2764800.
                val videoEncoderConfig: VideoEncoderConfig =
                    VideoEncoderConfig(
                        encoderName = videoConfig.encoder,
                        bitrate = Math.max(
                            videoConfig.bitrate.toInt()*1000,
                            videoConfig.height.toInt()*videoConfig.width.toInt()*3
                        ),
                        size = Size(videoConfig.width.toInt(), videoConfig.height.toInt()),
                        frameRate = fps,
                        enableControlFrameRate = videoConfig.enableControlFrameRate
                    )


                // Device audio stays muted while casting; stopRecording restores it, as does a
                // start that fails. A repeated start first undoes the last one's mute.
                releaseVolume()
                // A new controller is made on every start, after releaseVolume has restored and
                // dropped the previous one.
                volumeController = VolumeController(context)
                volumeController?.startListening(noOpListener)
                volumeController?.mute()
                // With no CastSource this block is skipped and control falls through to the
                // release below, which returns false.
                castSource?.let {

                    it.configureVideo(videoEncoderConfig)
                    if (audioConfig.enable) {
                        val audioEncoderConfig: AudioEncoderConfig =
                            AudioEncoderConfig(
                                audioConfig.encoder,
                                audioConfig.bitrate.toInt(),
                                audioConfig.sampleRate.toInt(),
                                AudioEncoderConfig.toChannelConfig(
                                    audioConfig.numberOfChannels.toInt()
                                ),
                                audioConfig.byteFormat.toInt(),
                                audioConfig.enableEchoCanceler,
                                audioConfig.enableNoiseSuppressor
                            )
                        // The permission check runs after configureVideo, so a missing permission
                        // throws into the catch with video already configured but the source not
                        // started.
                        if (ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.RECORD_AUDIO
                            )
                            != PackageManager.PERMISSION_GRANTED
                        ) {
                            throw SecurityException("Permission RECORD_AUDIO must have been granted!")
                        }

                        it.configureAudio(audioEncoderConfig)
                    }

                    // The handshake runs inside runBlocking, so the caller's thread waits for it.
                    // A source that is not a RequestConnection skips display info, subscription
                    // and connection and is only started.
                    runBlocking {
                        val request = it as? RequestConnection
                        request?.let { req ->

                            req.sendDisplayInfo(DisplayInfo.create(
                                endpointConfig.streamID,
                                videoConfig.encoder,
                                videoEncoderConfig.size.width,
                                videoEncoderConfig.size.height,
                                audioConfig.encoder,
                                audioConfig.profile.toInt(),
                                audioConfig.numberOfChannels.toInt(),
                                audioConfig.sampleRate.toInt()
                            ))
                            req.subscribe(endpointConfig.passPhrase)
                            req.request(endpointConfig.ip, endpointConfig.port.toInt())
                        }
                        it.start()
                    }

                    // True means start returned without an exception; device audio stays muted
                    // until stopRecording or the next start.
                    return true
                }

            } catch (e: Exception) {
                // Any exception, including the SecurityException above, unmutes the device,
                // reports a startError event with the message and returns false.
                releaseVolume()
                val event: MutableMap<String, Any> = HashMap<String, Any>()
                event["event"] = "startError"
                event["message"] = e.message.toString()
                sendEvent(event)
                return false
            }


            releaseVolume()
            return false
        }

        /** Gives the device its volume back and stops listening to it. */
        private fun releaseVolume() {
            // With no controller every call is skipped, so releasing a second time has no effect.
            volumeController?.restoreVolume()
            volumeController?.stopListening()
            volumeController = null
        }

        /**
         * Steps run in this order: unmute, stop and disconnect the source, stop the service, then
         * unbind. An exception at any step silently skips the remaining steps, but finally always
         * sends the stopped event.
         */
        fun stopRecording(context: Context) {
            try {
                releaseVolume()
                castSource?.let {
                    it.stop()
                    it.disconnect()
                }
                context.stopService(
                    Intent(
                        context,
                        LiveScreenRecorderSrtLiveService::class.java
                    )
                );
                ScreenRecorderSrtLiveService.unbind(context)
            } catch (e: Exception) {
            } finally {
                val event: MutableMap<String, Any?> = HashMap()
                event["event"] = "stopped"
                sendEvent(event)
            }
        }


        fun onTagPong(payloads: List<Byte>) {
            val event: MutableMap<String, Any?> = HashMap()
            event["event"] = "tag_pong"
            // The payload bytes are decoded as UTF-8. An empty list sends the event without a
            // message but still stores an empty string as boot data, which a reader sees as
            // different from null.
            val text = String(payloads.toByteArray(), Charsets.UTF_8)
            if (payloads.isNotEmpty()) {
                event["message"] = text
            }
            sendEvent(event)
            nfcBootChannel.setBootData(text)
        }

        fun onUserAgree() {
            val event: MutableMap<String, Any?> = HashMap()
            event["event"] = "user_agree"
            sendEvent(event)
        }

        fun onUserDeny() {
            val event: MutableMap<String, Any?> = HashMap()
            event["event"] = "user_deny"
            sendEvent(event)

        }

        /**
         * Events raised before attachEngine are dropped.
         */
        private fun sendEvent(o: Any) {
            if (eventSink != null) {
                mainHandler.post { emitEvent(o) }
            }
        }


        private fun emitEvent(event: Any) {
            eventSink!!.success(event)
        }
    }

}
