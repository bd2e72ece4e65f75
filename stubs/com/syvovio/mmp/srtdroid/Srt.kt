// Stand-in for libsrt's Android binding (outside code, not served here): a small working SRT-like
// transport over UDP, enough for the cast source. See models/Socket.kt for the wire format.
package com.syvovio.mmp.srtdroid

object Srt {
    private var users = 0

    @Synchronized
    fun startUp(): Int = ++users

    @Synchronized
    fun cleanUp(): Int {
        if (users > 0) users--
        return users
    }

    fun getVersion(): String = "udp stand-in 1"
}
