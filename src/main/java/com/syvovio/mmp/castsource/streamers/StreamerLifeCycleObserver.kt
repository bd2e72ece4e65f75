/*
 * Ties a Releasable to a LifecycleOwner. On pause it calls initialize and disconnects the
 * streamer's connection. On destroy it releases the streamer. The other callbacks only call super,
 * leaving them open for subclasses.
 */
package com.syvovio.mmp.castsource.streamers

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.connection.Releasable
import util.ConnectionProvider

open class StreamerLifeCycleObserver(private val streamer: Releasable) : DefaultLifecycleObserver {

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        streamer.initialize()
        val connection = ConnectionProvider.getConnection(streamer)
        // A null or already disconnected connection is left alone.
        if (connection != null && connection.isConnected()) {
            connection.disconnect()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        streamer.release()
    }
}
