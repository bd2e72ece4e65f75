package com.syvovio.mmp.srtdroid.models

/**
 * A socket's statistics (SRT's CBytePerfMon, the fields that are read): the round trip time in ms,
 * the link's estimated bandwidth in Mbps and the packets lost on sending.
 */
data class Stats(
    val msRTT: Double = 0.0,
    val mbpsBandwidth: Double = 0.0,
    val pktSndLoss: Int = 0
)
