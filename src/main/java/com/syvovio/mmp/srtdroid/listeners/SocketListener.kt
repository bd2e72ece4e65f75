package com.syvovio.mmp.srtdroid.listeners

import com.syvovio.mmp.srtdroid.enums.ErrorType
import com.syvovio.mmp.srtdroid.models.Socket
import com.syvovio.mmp.srtdroid.models.UserData
import java.net.InetSocketAddress

/**
 * Socket Listener
 */
interface SocketListener{
    /**
     * 当有连接到本SDK(listen模式)时，此函数被调用
     * @param socket SRTSocket
     * @param hsVersion handshake version
     * @param peerAddress peer InetSocketAddress
     * @param streamId 连接中包含的streamId，可由上层解析
     */
    fun onListen(socket: Socket, hsVersion: Int, peerAddress: InetSocketAddress, streamId: String): Int

    /**
     * @param socket SRTSocket
     * @param userData user data
     */
    fun onUserData(socket: Socket, userData: UserData)

    /**
     * 当有连接丢失时，此函数被调用
     */
    fun onConnectionLost(socket: Socket, fromPeer: ErrorType, peerAddress: InetSocketAddress, errorCode: Int)
}
