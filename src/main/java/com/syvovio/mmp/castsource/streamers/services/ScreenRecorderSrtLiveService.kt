/*
 * Hosts a screen cast in a foreground service. launch starts the service with the stream name and
 * then binds it. On connection it builds a CastSource from the service's application context,
 * stores it on the service and hands it to the caller. onStartCommand enters the foreground with
 * the subclass's notification, and onDestroy releases the cast. The companion keeps one
 * ServiceConnection, so unbind undoes only the latest launch.
 */
package com.syvovio.mmp.castsource.streamers.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ServiceInfo as PackageServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import app.config.CaptureConfig
import app.service.ServiceInfo
import com.syvovio.mmp.castsource.CastSource

/**
 * The foreground service that a screen cast runs in. launch starts and binds it; once bound, it
 * makes the CastSource and hands it over. Subclasses give the notification.
 */
abstract class ScreenRecorderSrtLiveService(
    private val notificationId: Int,
    protected val channelId: String
) : Service() {
    /** The cast this service runs; null until the service is bound. */
    var cast: CastSource? = null
        /**
         * Set only by launch's connection, once the bind completes.
         */
        private set
    /**
     * Taken from the start intent and kept when an intent lacks it; it is set before
     * createNotification runs, so the notification can use it.
     */
    protected var streamName: String = ""
    protected val notificationIcon: Int = android.R.drawable.ic_menu_upload
    /**
     * The one binder returned to every bind.
     */
    private val binder = LocalBinder()

    abstract fun createNotification(): Notification

    inner class LocalBinder : Binder() {
        /**
         * Works only in-process: launch casts the IBinder it gets to LocalBinder, which throws for
         * any other binder.
         */
        val service: ScreenRecorderSrtLiveService
            get() = this@ScreenRecorderSrtLiveService
    }

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Runs on each onCreate; creating a channel that already exists only updates it, and the
        // id doubles as its visible name.
        manager.createNotificationChannel(
            NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        streamName = intent.getStringExtra(EXTRA_STREAM_NAME) ?: streamName
        // From Android 10 on, a service that uses MediaProjection must run in the foreground with
        // the media projection type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notificationId, createNotification(),
                PackageServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(notificationId, createNotification())
        }
        // If the process is killed, the system restarts the service with the last intent, so the
        // stream name comes back.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the cast's producer when the service ends.
        cast?.release()
        cast = null
    }

    companion object {
        private const val EXTRA_STREAM_NAME = "streamName"
        /**
         * Holds only the latest launch's connection.
         */
        private var connection: ServiceConnection? = null

        /**
         * Starts the service in the foreground and binds it; onServiceCreated gets the cast
         * source once it is bound, onServiceDisconnected hears if the service goes away.
         */
        fun launch(
            context: Context,
            serviceClass: Class<out ScreenRecorderSrtLiveService>,
            enableAudio: Boolean,
            serviceInfo: ServiceInfo,
            enableBitrateRegulation: Boolean,
            captureConfig: CaptureConfig,
            streamName: String,
            onServiceCreated: (CastSource) -> Unit,
            onServiceDisconnected: (ComponentName) -> Unit
        ) {
            // The same intent both starts and binds the service.
            val intent = Intent(context, serviceClass).putExtra(EXTRA_STREAM_NAME, streamName)
            // startForegroundService obliges the service to call startForeground soon, which
            // onStartCommand does.
            context.startForegroundService(intent)
            val serviceConnection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    val owner = (service as LocalBinder).service
                    // The cast uses the service's application context, not the caller's.
                    val source = CastSource(owner.applicationContext, enableAudio, serviceInfo,
                        enableBitrateRegulation, captureConfig)
                    owner.cast = source
                    onServiceCreated(source)
                }

                override fun onServiceDisconnected(name: ComponentName) {
                    onServiceDisconnected(name)
                }
            }
            connection = serviceConnection
            // BIND_AUTO_CREATE creates the service for the bind if it is not running yet.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }

        fun unbind(context: Context) {
            // Does nothing when nothing is bound.
            connection?.let { context.unbindService(it) }
            connection = null
        }
    }
}
