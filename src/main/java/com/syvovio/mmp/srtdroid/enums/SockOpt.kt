package com.syvovio.mmp.srtdroid.enums

/** The SRT socket options that are set. */
enum class SockOpt {
    INPUTBW,
    MAXBW,
    PASSPHRASE,
    PAYLOADSIZE,
    STREAMID,
    TRANSTYPE,
    UDP_RCVBUF,
    UDP_SNDBUF
}
