package com.syvovio.mmp.srtdroid.enums

/** Why a connection ended. */
enum class ErrorType {
    SUCCESS,
    ECONNLOST,
    ECONNREJ,
    ECONNFAIL
}
