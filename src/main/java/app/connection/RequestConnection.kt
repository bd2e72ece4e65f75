package app.connection

import app.display.DisplayInfo

/** The steps of asking a receiver for a connection, in this order. */
interface RequestConnection {
    /** What the receiver is told of the cast before it answers. */
    suspend fun sendDisplayInfo(displayInfo: DisplayInfo)

    /** The passphrase the stream is encrypted with; empty for none. */
    suspend fun subscribe(passPhrase: String)

    /** Connects to the receiver. */
    suspend fun request(ip: String, port: Int)
}
