package com.syvovio.mmp.srtdroid.enums

/** SRT's transmission types. */
enum class Transtype {
    LIVE,
    FILE
}
