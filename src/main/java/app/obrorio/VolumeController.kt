/*
 * Controls and observes the music stream volume via AudioManager. mute saves the current level to
 * savedVolume and drops the stream to its minimum, and restoreVolume sets savedVolume back.
 * Between startListening and stopListening, a receiver turns music-stream volume broadcasts into
 * 0..1 fractions for the listener and keeps savedVolume current. Without an AudioManager the
 * getters return fixed fallbacks and the setters do nothing.
 */
package app.obrorio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build

class VolumeController(private val context: Context) {

    companion object

    private var savedVolume = 0
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private var receiver: VolumeReceiver? = null
    private var listener: VolumeChangeListener? = null

    val minVolume: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            audioManager?.getStreamMinVolume(AudioManager.STREAM_MUSIC) ?: 0
        } else {
            0
        }

    val maxVolume: Int
        get() = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 15

    val volume: Int
        get() = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 1

    fun mute() {
        // Saved before muting so restoreVolume can return to it; calling mute twice in a row saves
        // the minimum and loses the earlier level.
        savedVolume = volume
        audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, minVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
    }

    fun restoreVolume() {
        audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
    }


    fun startListening(volumeChangeListener: VolumeChangeListener) {
        listener = volumeChangeListener
        receiver = VolumeReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION")
        receiver?.let {
            context.registerReceiver(it, intentFilter)
        }
    }

    fun stopListening() {
        receiver?.let {
            context.unregisterReceiver(it)
            receiver = null
        }
    }

    inner class VolumeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == "android.media.VOLUME_CHANGED_ACTION") {
                if (intent?.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_MUSIC) {
                    // Reports only positive levels; with min 0, max 15 and volume 6 the fraction
                    // is 6/15 = 0.4.
                    if (volume > 0) {
                        // Volume normalized to 0..1 between the stream's min and max
                        val f = (volume.toFloat() - minVolume) / (maxVolume.toFloat() - minVolume)
                        // Skipping the minimum keeps the level saved before a mute from being
                        // overwritten by the muted level.
                        if (volume != minVolume) {
                            savedVolume = volume
                        }
                        listener?.onVolumeChanged(f)
                    }
                }
            }
        }
    }

    interface VolumeChangeListener {
        fun onVolumeChanged(volume: Float)
    }
}
