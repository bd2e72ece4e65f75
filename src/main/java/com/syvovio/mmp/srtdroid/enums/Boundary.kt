package com.syvovio.mmp.srtdroid.enums

/** Where a message's packet lies in its message (SRT's PB flags). */
enum class Boundary {
    SUBSEQUENT,
    LAST,
    FIRST,
    SOLO
}
