/*
 * Subclasses ScreenRecorderSrtLiveService with a fixed id and channel name, and adds a
 * notification whose STOP action sends a "STOP" intent back to this same service. onStartCommand
 * always runs the superclass first. For STOP it then dispatches STREAM_STATE_NOTIFICATION with the
 * value 2 and returns not-sticky. Any other intent is asked to be redelivered.
 */
package com.syvovio.chassistant.screencast

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.syvovio.mmp.castsource.streamers.services.ScreenRecorderSrtLiveService
import app.states.CastStates

class LiveScreenRecorderSrtLiveService : ScreenRecorderSrtLiveService(
    17769,
    "com.syvovio.mmp.CastSource.screenrecorder.live"
) {

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // The nullable equals returns false for an intent with no action, so such intents fall
        // through to START_REDELIVER_INTENT.
        if (intent.action.equals("STOP") && cast != null) {
            cast?.dispatcher?.dispatch(CastStates.STREAM_STATE_NOTIFICATION, 2)
            return START_NOT_STICKY
        }

        return START_REDELIVER_INTENT
    }

    override fun createNotification(): Notification {
        val intentStop = Intent(this, LiveScreenRecorderSrtLiveService::class.java);
        intentStop.setAction("STOP");
        // Immutable is enough because the stop intent is fully built here.
        val pendingIntent = PendingIntent.getService(
            this, 5678, intentStop,
            PendingIntent.FLAG_IMMUTABLE
        );

        return NotificationCompat.Builder(this, channelId)
                .setSmallIcon(notificationIcon)
                .setContentTitle("CAST $streamName")
                .setOngoing(false)
                .addAction(notificationIcon, "STOP", pendingIntent)
                .build()
    }

}
