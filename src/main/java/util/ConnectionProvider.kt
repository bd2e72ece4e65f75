package util

import app.connection.Releasable
import com.syvovio.mmp.castsource.CastSource
import srt.producer.ConnectableProducer

/** The connection that a streamer sends through, if it has one. */
object ConnectionProvider {
    fun getConnection(streamer: Releasable): ConnectableProducer? = (streamer as? CastSource)?.connection
}
