/*
 * Foreground service driven only by started intents. A "notify" intent posts the playback
 * notification, and the notification's buttons send "toggle" and "stop" intents back to this
 * service, which passes them on to RadioPlayer. Binding is not supported.
 */
package com.ixrora.radio.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.ixrora.radio.R
import com.ixrora.radio.models.Radio
import unnamed.RadioPlayer

class PlayerService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val player = RadioPlayer.getInstance(applicationContext)
        // Actions arrive as "com.ixrora.radio.<name>". After the prefix is stripped, an unknown or
        // null action matches no branch and does nothing. "notify" reads the "radio" and
        // "metadata" extras together with the player's playing state at that moment.
        when (intent?.action?.removePrefix("com.ixrora.radio.")) {
            "notify" -> show(intent.getParcelableExtra("radio"), intent.getStringExtra("metadata"), player.getIsPlaying())
            "toggle" -> player.togglePlayback()
            "stop" -> player.stop()
        }
        // The system will not recreate the service after killing it; it runs again only when a new
        // intent arrives.
        return START_NOT_STICKY
    }

    private fun show(radio: Radio?, metadata: String?, playing: Boolean) {
        // Channels exist only from Android O. Creating a channel that already exists with the same
        // id has no effect, so this can run on every notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("radio", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        }
        // The id is always 1, so each notify replaces the single notification instead of adding
        // another. The toggle action's icon and label follow the playing flag passed in.
        startForeground(1, NotificationCompat.Builder(this, "radio")
            .setContentTitle(radio?.name)
            .setContentText(metadata)
            .setSmallIcon(R.drawable.ic_launcher)
            .addAction(if (playing) R.drawable.icn_player_pause else R.drawable.icn_player_play,
                getString(if (playing) R.string.player_pause else R.string.player_play), action("toggle"))
            .addAction(0, getString(R.string.player_stop), action("stop"))
            .build())
    }

    /**
     * The toggle and stop PendingIntents differ by their intent action, so they stay distinct even
     * though both use request code 0.
     */
    private fun action(name: String) =
        PendingIntent.getService(this, 0, Intent(this, PlayerService::class.java).setAction("com.ixrora.radio.$name"), PendingIntent.FLAG_IMMUTABLE)
}
