/*
 * Hosts the Flutter UI and implements CastServiceApi, passing itself to
 * CastSourceWrapper.attachEngine as that API. A cast session moves through three steps. prepare
 * stores the request and launches the permission intent. The result callback records the grant and
 * calls startService. start and stop then toggle recording on TaskExecutor. Launch and new intents
 * go through handleIntent, which forwards a "payload" extra to GetuiflutPlugin and turns NDEF tags
 * into bytes for CastSourceWrapper.onTagPong. NFC foreground dispatch is enabled in onResume and
 * disabled in onPause, so tags scanned while the activity is in front return as new intents.
 */
package com.syvovio.chassistant

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import app.obrorio.CastMessages
import app.obrorio.CastSourceWrapper
import app.obrorio.CastMessages.CastServiceApi
import app.obrorio.CastMessages.PrepareRequest
import app.obrorio.EventSinkBuffer
import channel.CastChannelPlugin
import com.getui.getuiflut.GetuiflutPlugin
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import plugins.PluginRegistrant
import screen.ScreenPlugin
import service.CastService
import app.cynero.plugin.TaskExecutor
import java.util.ArrayList

class MainActivity : FlutterFragmentActivity(), CastServiceApi {
    private var flutterEngine: FlutterEngine? = null

    /**
     * Its delegate follows the "ch_cast/events" stream: set on listen and cleared on cancel. The
     * same object goes to CastSourceWrapper.attachEngine.
     */
    private val castController: EventSinkBuffer = EventSinkBuffer()

    companion object {
        // permissionPending is cleared first, on grant and on deny alike, so a later prepare can
        // launch the prompt again.
        private fun onCastPermissionResult(activity: MainActivity, result: ActivityResult) {
            activity.permissionPending = false
            if (result.resultCode == RESULT_OK) {
                activity.permissionGranted = true
                CastSourceWrapper.onUserAgree()
                CastSourceWrapper.startService(
                    activity, result, CastMessages.getAudioConfig(),
                    CastMessages.getVideoConfig(), CastMessages.getServiceInfo(),
                    CastMessages.getCastConfig()
                )
            } else {
                CastSourceWrapper.onUserDeny()
            }
        }

        // Runs on TaskExecutor, queued from prepare.
        private fun requestCastPermission(activity: MainActivity) {
            activity.permissionLauncher.launch(CastService.createIntent(activity))
        }

        // Runs on TaskExecutor, queued from start; startStop only runs when castRunning has
        // already been set.
        private fun startCast(activity: MainActivity) {
            CastSourceWrapper.startRecording(
                activity, CastMessages.getVideoConfig(), CastMessages.getAudioConfig(),
                CastMessages.getCastConfig()
            )
        }

        private fun stopCast(activity: MainActivity) {
            CastSourceWrapper.stopRecording(activity)
        }
    }

    /**
     * Set in prepare and cleared in onCastPermissionResult, so duplicate prepare calls in between
     * are dropped.
     */
    private var permissionPending = false
    /**
     * Once true it stays true for the life of this activity instance; nothing shown resets it.
     */
    private var permissionGranted = false
    /**
     * Flipped on the calling thread before the task is queued, so a repeated start or stop is
     * ignored even while the earlier task is still pending.
     */
    private var castRunning = false

    /**
     * Registration has to happen while the activity is being created, which is why it is a
     * property initializer and not a call inside prepare.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onCastPermissionResult(this, it)
        }

    /**
     * Returns "origin" only for non-NDEF intents. A null intent or an NDEF intent yields null.
     */
    private fun handleIntent(intent: Intent?): String? {
        var origin: String? = null
        if (intent == null) return origin
        val payload = intent.getStringExtra("payload")
        Log.d("TEST", "MSGMSG.........................")
        Log.d("TEST", intent.toString())
        if (payload != null) {
            Log.d("TEST", payload)
            val map = HashMap<String, Any>()
            map["msg"] = payload
            GetuiflutPlugin.transmitUserMessage(map)
        }
        if (NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action) {
            Log.d("TEST", "intentForNfc.......................")

            // Collects bytes across every message. onTagPong is still called with an empty list
            // when the intent carries no messages.
            val recList: MutableList<Byte> = ArrayList()
            val messages =
                intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            if (messages != null) {
                // The cast throws ClassCastException if any parcelable is not an NdefMessage.
                val inNdefMsgs: MutableList<NdefMessage> = messages.mapTo(
                    ArrayList(messages.size)
                ) { it as NdefMessage }

                Log.d("TEST", "NdefMessage: ${inNdefMsgs.size}")

                for (msg in inNdefMsgs) {
                    val records = msg.records.asList()
                    // '&' is inserted only between records of the same message, not between
                    // messages. Example: one message with record payloads of 3 and 2 bytes gives 2
                    // + 1 + 1 = 4 bytes. Two one-record messages are joined with no separator.
                    for (index in records.indices) {

                        //添加连接符
                        if (index > 0) {
                            recList.addAll("&".toByteArray().toList())
                        }

                        //获取内容 去除type
                        val payload = records[index].payload.toList()
                        // Drops the first byte of every record; an empty payload adds nothing.
                        // Example: a 4-byte payload adds its last 3 bytes.
                        recList.addAll(payload.drop(1))
                    }
                }
            }
            CastSourceWrapper.onTagPong(recList)
        } else {
            // Null when there are no extras or no key. A non-String value throws
            // ClassCastException at the cast.
            origin = intent.extras?.get("origin") as String?
        }
        return origin
    }

    override fun goBack() {
        // Moves the whole task to the background without finishing, so the activity and engine
        // stay alive.
        moveTaskToBack(true)
    }

    override fun startMirroring() {
        Log.d("TEST", "startM.......................")
        // FLAG_ACTIVITY_NEW_TASK starts the player activity in its own task.
        val intent = Intent(this, com.syvovio.mmp.syncplayer.MainActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun start() {
        // Does nothing until the permission result has granted access, or while a cast is already
        // running.
        if (permissionGranted && !castRunning) {
            castRunning = true
            TaskExecutor.getInstance().execute { startCast(this) }
        }
    }

    override fun stop() {
        if (!castRunning) return
        castRunning = false
        TaskExecutor.getInstance().execute { stopCast(this) }
    }

    /**
     * While a prompt is pending, the new request is dropped entirely and its PrepareRequest is
     * never stored.
     */
    override fun prepare(request: PrepareRequest) {
        if (!permissionPending) {
            permissionPending = true
            CastMessages.setOverride(request)
            TaskExecutor.getInstance().execute { requestCastPermission(this) }
        }
    }


    /**
     * The event channel and CastSourceWrapper are attached before the other plugins and before the
     * superclass configuration.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        val channel = EventChannel(messenger, "ch_cast/events")
        channel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(sink: Any?, listener: EventChannel.EventSink?) {
                castController.setDelegate(listener)
            }

            override fun onCancel(listener: Any?) {
                castController.setDelegate(null)
            }
        })
        CastSourceWrapper.attachEngine(flutterEngine, this, this, castController)
        this.flutterEngine = flutterEngine

        PluginRegistrant().registerWith(flutterEngine, this)
        CastChannelPlugin().attachToEngine(flutterEngine)
        ScreenPlugin().attachToEngine(flutterEngine, this)
        super.configureFlutterEngine(flutterEngine)
    }

    /**
     * Only here is the origin passed to onAppStart; onNewIntent discards it.
     */
    override fun onStart() {
        super.onStart()
        val origin = handleIntent(intent)
        CastSourceWrapper.onAppStart(origin)
        // Clearing the intent stops a later onStart from handling the same launch intent again.
        // Then CastSourceWrapper.onAppStart receives null.
        intent = null
    }

    override fun onResume() {
        super.onResume()
        CastSourceWrapper.onAppResume()
        // Foreground dispatch needs a resumed activity, and ends at each pause.
        val adapter = NfcAdapter.getDefaultAdapter(this)
        // Skipped silently on devices without NFC or with NFC turned off.
        if (adapter != null && adapter.isEnabled()) {
            val intentFilter = listOf(
                IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
            )
            // Mutable, so that the system can add the tag's extras to it.
            val pintent = PendingIntent.getActivity(
                this, 0,
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE
            )
            adapter.enableForegroundDispatch(
                this, pintent,
                intentFilter.toTypedArray(), null
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // The safe call covers devices without an NFC adapter.
        NfcAdapter.getDefaultAdapter(this)?.disableForegroundDispatch(this)
    }

    override fun onStop() {
        super.onStop()
        CastSourceWrapper.onAppStop()
    }

    /*
     * 最后调用, 释放资源
     */
    override fun onDestroy() {
        super.onDestroy()
        CastSourceWrapper.onAppStop()
    }

    /**
     * setIntent is not called, so the intent field stays null from onStart. The returned origin is
     * dropped here. With SINGLE_TOP, dispatched NFC tags arrive through this method.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d("TEST", "onNewIntent.......................")
        handleIntent(intent)
    }
}
