package com.syvovio.mmp.castsource.error

/**
 * An error of the cast source as its listener sees it: -4003 the connection failed, -4002 it was
 * lost, -4004 the stream broke, -4001 the source could not start.
 */
class CastSourceError(private val code: Int, message: String?) : Exception(message) {
    fun errorCode(): Int = code

    companion object {
        const val START_FAILED = -4001
        const val CONNECTION_LOST = -4002
        const val CONNECTION_FAILED = -4003
    }
}
