/*
 * Streams frame packets to a remote peer over one SRT socket and reports connection results
 * through a ResultCallback. connect() runs on the injected dispatcher: it starts the SRT library
 * once, creates the socket, applies any buffered stream id and passphrase, installs a listener,
 * sets options and connects. startStream() must follow a successful connect. After each successful
 * packet send, sendPacket() also sends at most one pending control message, checked in the order
 * volume, stop, orientation. Two latches shape failures: onError silences sendPacket after any
 * send failure until the next connect, and failureNotified limits failure and error callbacks to
 * one until release().
 */
package srt.producer

import app.states.CastStates
import app.error.StreamException
import app.listener.Dispatcher
import app.listener.ResultCallback
import app.log.Log2
import app.talrobex.TouchProtocol
import app.packet.FramePacket
import app.packet.Packet
import app.util.tagOf
import com.syvovio.mmp.srtdroid.Srt
import com.syvovio.mmp.srtdroid.enums.Boundary
import com.syvovio.mmp.srtdroid.enums.ErrorType
import com.syvovio.mmp.srtdroid.enums.SockOpt
import com.syvovio.mmp.srtdroid.enums.Transtype
import com.syvovio.mmp.srtdroid.listeners.SocketListener
import com.syvovio.mmp.srtdroid.models.MsgCtrl
import com.syvovio.mmp.srtdroid.models.Socket
import com.syvovio.mmp.srtdroid.models.Stats
import com.syvovio.mmp.srtdroid.models.UserData
import kotlinx.coroutines.Dispatchers
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.InvalidParameterException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

// {"playbackState":4,"playbackSpeed":1.0,"volume":127,"mute":0}

/**
 *  Described connection relationships with remote.
 */
internal class SrtProducer (
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO
): ConnectableProducer {
    /**
     * Null until connect() and again after release() or disconnect().
     */
    private var socket: Socket? = null
    private val tag = "CastSource::SProducer"
    private var callback: ResultCallback? = null
    private var inputBitrate: Long = 0
    /**
     * Set by whichever comes first of a lost connection, a peer STOP or a failed connect. Only
     * release() clears it, so after disconnect() a later connect failure is logged but not
     * reported.
     */
    private var failureNotified: Boolean = false
    /**
     * Set by any failed send, including control messages. Cleared only by connect(), just before
     * the socket connects.
     */
    private var onError: Boolean = false
    private var dataListener: Dispatcher? = null
    /**
     * Holds the stream id and passphrase only while no socket exists. connect() applies them to
     * the new socket, and disconnect() clears them.
     */
    private var streamId: String? = null
    private var passphrase: String? = null
    private var volume = 0.0f
    private var volumeChanged: Boolean = false
    private var stopChanged: Boolean = false
    private var orientation: Int = 1 // Default value
    private var orientationChanged:Boolean = false
    /**
     * Pairs each Srt.startUp() with one Srt.cleanUp(), so the library is not started twice or
     * cleaned up twice.
     */
    @Volatile
    private var srtInitialized = false;
    private var lastSendTime: Long = 0
    private var bytesSent: Long = 0
    private var rateWindowMillis: Long = 0
    private var outputRateKbps: Float = 0f

    /**
     * A null socket returns with the flag still set, so the message stays pending. A disconnected
     * socket drops it. The finally block clears the flag even when sending throws, so a failed
     * message is not retried.
     */
    private fun sendOrientation(){
        if(socket == null)  return
        if(socket?.isConnected() == false) {
            orientationChanged = false;
            return
        };
        try {
            val userData = UserData()
            userData.putScreenOrientation(UserData.TYPE_SCREEN_ORIENTATION,orientation);
            socket?.sendUserData(userData)
            // Set only after sendUserData returns, so a failed send leaves TouchProtocol with its
            // previous orientation.
            TouchProtocol.orientation = orientation
            Log2.verbose(tag, "send orientationChanged orientation:$orientation");
        }catch ( e: Exception){
            onError = true;
            throw e;
        }finally {
            orientationChanged = false;
        }
    }

    /**
     * stopStream() calls this directly. sendPacket() reaches it only while stopChanged is set.
     */
    private fun sendStopState(){
        if(socket == null)  return
        if(socket?.isConnected() == false) {
            stopChanged = false;
            return
        };
        try {
            val userData = UserData()
            userData.putPlaybackState(UserData.TYPE_PLAYBACK_CONTROL, UserData.STATE_STOP);
            socket?.sendUserData(userData)
            Log2.verbose(tag, "send stopChanged:$stopChanged");
        }catch ( e: Exception){
            onError = true;
            throw e;
        }finally {
            stopChanged = false;
        }
    }

    /**
     * send volume to receiver
     */
    private fun sendVolume(){
        if(socket == null)  return
        if(socket?.isConnected() == false) {
            volumeChanged = false;
            return
        };
        try {
            val userData = UserData()
            userData.putVolume(UserData.TYPE_AUDIO_VOLUME, volume, volume);
            socket?.sendUserData(userData)
            Log2.verbose(tag, "send volumeChanged, currentVolume:$volume");
        }catch ( e: Exception){
            onError = true;
            throw e;
        }finally {
            volumeChanged = false;
        }
    }

    /**
     * Only records the value. It goes out after the next successful packet send, and only when no
     * volume or stop message is pending. If this is called several times between packets, only the
     * latest orientation is sent.
     */
    fun onOrientationChanged(newOrientation: Int) {
        Log2.verbose(tag, "orientationChanged $orientation->$newOrientation")
        orientation = newOrientation
        orientationChanged = true;
    }

    override fun stopStream() {
        sendStopState();
        Log2.debug(tag, "stopStream stopChanged=$stopChanged");
    }

    @Throws(StreamException::class, SocketTimeoutException::class)
    override fun sendPacket(packet: Packet) {
        // While latched, packets are dropped with no exception, so the caller sees only the first
        // failure.
        if(onError){
            Log2.error(tag, "isOnError");
            return;
        }
        // A non-FramePacket throws ClassCastException here, before the try block, so onError stays
        // unset.
        packet as FramePacket
        // A frame that fits in one packet is SOLO. A frame split into three packets goes out as
        // FIRST, SUBSEQUENT, LAST.
        val boundary = when {
            packet.isFirst() && packet.isLast() -> Boundary.SOLO
            packet.isFirst()     -> Boundary.FIRST
            packet.isLast()      -> Boundary.LAST
            else -> Boundary.SUBSEQUENT
        }
        var msgCtrl: MsgCtrl;
        // A zero timestamp sends a message with no TTL or source time. Otherwise the message
        // carries ttl 500 and the packet timestamp as srcTime.
        if(packet.timestamp() == 0L){
            msgCtrl = MsgCtrl(boundary = boundary);
        }else{
            msgCtrl = MsgCtrl(ttl = 500, boundary = boundary, srcTime = packet.timestamp());
        }
        try{
            // With a null socket nothing is sent, yet the rate counters and pending control
            // messages below still run.
            socket?.send(packet.buffer(), msgCtrl);

            // Bytes divided by milliseconds gives bytes per ms, which is KB/s. For example, 150000
            // bytes over a 1200 ms window logs 125.00 KB/s. The window restarts once it reaches
            // 1000 ms; the first packet only starts the clock.
            val currentTime = System.currentTimeMillis()
            if (lastSendTime != 0L) rateWindowMillis += (currentTime - lastSendTime)
            lastSendTime = currentTime
            bytesSent += packet.buffer().limit();
            if(rateWindowMillis >= 1000){
                outputRateKbps = bytesSent.toFloat() / rateWindowMillis
                rateWindowMillis = 0
                bytesSent = 0
                Log2.verbose(tag, "actual output rate " + "%.2f".format(outputRateKbps) + " KB/s");
            }
            // Only one control message goes out per packet. For example, with volume and
            // orientation both pending, volume is sent now and orientation after the next packet.
            if(volumeChanged){
                sendVolume()
            }else if(stopChanged){
                sendStopState();
            }else if(orientationChanged){
                sendOrientation();
            }
        }catch (e: SocketException) {
            onError = true;
            throw StreamException(-4004, "java.net.SocketException: Connection was broken");
        }
          catch ( e: Exception){
            onError = true;
            throw e;
        }
    }
    /**
     * Unlike disconnect(), this keeps streamId and passphrase but resets failureNotified, so the
     * next connect can report a failure again.
     */
    override fun release() {
        failureNotified = false;
        if(socket != null) {
            Log2.debug(tag, "release-> close socket " + socket.hashCode());
            socket?.close();
            // Cleanup happens only on this branch, so it is skipped when no socket exists.
            if(srtInitialized){
                Srt.cleanUp();
                srtInitialized = false;
            }
            socket = null;
        }
        Log2.debug(tag, "release");
    }

    /**
     * Must follow connect(): with no socket, socket!! throws NullPointerException instead of
     * ConnectException. INPUTBW takes the value from setInputBitrate() at this moment, so later
     * bitrate changes need another startStream().
     */
    @Throws(ConnectException::class)
    override fun startStream() {
        // Clears any stale stop request so it is not sent with the first packets.
        stopChanged = false;
        Log2.verbose(tag, "enter startStream");
        if(!socket!!.isConnected()){
            throw ConnectException("Not connected yet,please confirm the configuration of ip and port.");
        }
        socket?.setSockFlag(SockOpt.MAXBW,0L);
        socket?.setSockFlag(SockOpt.INPUTBW, inputBitrate);
        Log2.verbose(tag, "leave startStream maxbw:0,inputbw:" + inputBitrate);
    }
    /**
     * With a live socket the value is applied but not stored, so the socket that the next
     * connect() creates does not get it. The same holds for setStreamId().
     */
    fun setPassphrase(value: String) {
        if(socket != null)
            socket?.setSockFlag(SockOpt.PASSPHRASE, value);
        else
            this.passphrase = value;
    }
    fun setStreamId(value: String) {
        if(socket != null)
        socket?.setSockFlag(SockOpt.STREAMID, value);
        else
            this.streamId = value;
    }
    fun getCallback(): ResultCallback?{
        return this.callback
    }
    /**
     * A blank or null host throws InvalidParameterException to the caller. Every later exception
     * is caught and reported once through onFailure, not thrown.
     */
    suspend fun connect(host: String?, port: Int): Unit = withContext(coroutineDispatcher){
        if(host.isNullOrBlank()){
            throw InvalidParameterException("Invalid IP $host");
        }
        try {
            Log2.debug(tagOf(this), "connect:" + host + ":" + port);
            if(!srtInitialized) {
                Srt.startUp();
                Log2.debug(tagOf(this), "core version "+Srt.getVersion());
                srtInitialized = true;
            }
            socket = Socket();
            Log2.debug(tagOf(this), "create socket " + socket.hashCode());
            if(streamId != null)
            socket?.setSockFlag(SockOpt.STREAMID, this@SrtProducer.streamId!!)
            if(passphrase != null)
            socket?.setSockFlag(SockOpt.PASSPHRASE, this@SrtProducer.passphrase!!)
            // Listener callbacks share failureNotified with connect(), so a lost connection, a
            // peer STOP and a connect failure together produce at most one callback.
            socket?.setListener(object : SocketListener {
                override fun onConnectionLost(
                    ns: Socket,
                    error: ErrorType,
                    peerAddress: InetSocketAddress,
                    token: Int
                ) {
                    if(!failureNotified){
                        this@SrtProducer.getCallback()?.onError(error.toString());
                        failureNotified = true;
                    }
                }
                override fun onListen(
                    ns: Socket,
                    hsVersion: Int,
                    peerAddress: InetSocketAddress,
                    streamId: String
                ): Int {
                    return 0;
                }

                override fun onUserData(ns: Socket, userData: UserData) {
                    when(userData.type){
                        // A playback stop is treated as the peer closing the connection.
                        UserData.TYPE_PLAYBACK_CONTROL->{
                            if(userData.playbackState == UserData.STATE_STOP){
                                Log2.debug(tagOf(this), "peer closed the connection");
                                if(!failureNotified){
                                    this@SrtProducer.getCallback()?.onError("peer closed the connection");
                                    failureNotified = true;
                                }
                            }
                        }
                        // TouchProtocol gets the bytes first. Only a result of 0 forwards the raw
                        // bytes to dataListener. Null bytes throw at the !! operator.
                        UserData.TYPE_INTERACTION_EVENTS->{
                            val touchData = TouchProtocol.processData(userData.interactionEventsBytes, userData.interactionEventsBytes!!.size);
                            if(touchData == 0) {
                                dataListener?.dispatch(
                                    CastStates.INTERACTION_EVENT_NOTIFICATION,
                                    userData.interactionEventsBytes
                                );
                            }
                        }
                        else -> Log2.debug(tagOf(this), "unhandle type:" + userData.type);
                    }
                }
            });
            // All options are set before connect. Each UDP buffer is 2 * 1024 * 1024 = 2097152
            // bytes.
            socket?.setSockFlag(SockOpt.PAYLOADSIZE, 1316)
            socket?.setSockFlag(SockOpt.TRANSTYPE, Transtype.LIVE)
            socket?.setSockFlag(SockOpt.UDP_SNDBUF, 2 * 1024 * 1024 )
            socket?.setSockFlag(SockOpt.UDP_RCVBUF, 2 * 1024 * 1024 )

            // Cleared here so packets flow again on the new session. observeUserData() runs before
            // connect, so user data is observed from the start.
            onError = false;
            socket?.observeUserData();
            socket?.connect(host, port);
            // Reached only when socket.connect returns without throwing.
            this@SrtProducer.getCallback()?.onSuccess();
        }catch (e: Exception){
            Log2.error(tagOf(this), e.message ?: "Unknown error");
            if(!failureNotified){
                this@SrtProducer.getCallback()?.onFailure(e.message ?: "Unknown error");
                failureNotified = true;
            }else{
                Log2.error(tagOf(this), "ignore notify noFailed:" + e.message);
            }
        }
    }

    /**
     * Clears the buffered stream id and passphrase, so the next connect uses neither unless they
     * are set again.
     */
    override fun disconnect() {
        if(socket != null) {
            Log2.debug(tag, "disconnect-> close socket " + socket.hashCode());
            socket?.close();
            if(srtInitialized){
                Srt.cleanUp();
                srtInitialized = false;
            }
            socket = null;
        }
        streamId = null;
        passphrase = null;
    }

    /**
     * False when no socket exists.
     */
    override fun isConnected(): Boolean {
        if(socket != null) {
            return socket!!.isConnected();
        } else {
            return false;
        }
    }
    override fun setInputBitrate(bitrate: Int){
        inputBitrate = bitrate.toLong();
    }

    override fun setCallback(callback: ResultCallback?) {
        this.callback = callback
    }

    /**
     * Receives interaction events that TouchProtocol returns 0 for.
     */
    fun setDataListener(listener: Dispatcher) {
        this.dataListener = listener;
    }

    /**
     * Null when no socket exists.
     */
    fun getStats(): Stats? {
        if(socket != null) {
            return socket?.bistats(true, true)
        }
        return null;
    }
    companion object
}
