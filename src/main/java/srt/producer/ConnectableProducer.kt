/*
 * Adds connection control and result-callback reporting to a Producer.
 */
package srt.producer

import app.listener.ResultCallback

interface ConnectableProducer : Producer {
    fun setCallback(callback: ResultCallback?)
    fun disconnect()
    fun isConnected(): Boolean

}
