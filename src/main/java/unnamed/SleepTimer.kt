/*
 * Runs one countdown that broadcasts over LocalBroadcastManager every second and ends the whole
 * process when it reaches zero. start() replaces any running countdown, and each tick stores the
 * time left in remainingMillis for formatRemaining. stop() cancels the countdown and sends one
 * more broadcast so receivers can refresh.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.concurrent.TimeUnit

/**
 * Shared through getInstance, which keeps the first context it is given.
 */
class SleepTimer(val context: Context) {

    companion object {

        private var instance: SleepTimer? = null

        /**
         * Action used for every tick and stop broadcast; being a var, changing it redirects later
         * broadcasts.
         */
        var action = "sleepmode"

        fun getInstance(context: Context): SleepTimer {
            if (instance == null) {
                instance = SleepTimer(context)
            }
            return instance!!
        }
    }

    private var timer: CountDownTimer? = null

    /**
     * Keeps its last value after stop(), so formatRemaining still shows the time at cancellation.
     */
    var remainingMillis: Long = 0

    val isRunning: Boolean
        get() = timer != null

    /**
     * Example: 3,725,000 ms gives 01:02:05; hours wrap at 24, so 25 hours shows as 01:00:00.
     */
    val formatRemaining: String
        get() = String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(remainingMillis) % 24,
                TimeUnit.MILLISECONDS.toMinutes(remainingMillis) % 60,
                TimeUnit.MILLISECONDS.toSeconds(remainingMillis) % 60
        )

    /**
     * Starting again without stop() cancels the old countdown, so only the newest one can end the
     * process.
     */
    fun start(time: Long) {
        timer?.cancel()
        remainingMillis = time
        timer = object : CountDownTimer(time, 1000) {
            override fun onTick(ms: Long) {
                remainingMillis = ms
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(action))
            }
            override fun onFinish() {
                // Ends the process directly, without stopping playback or releasing anything
                // first.
                System.exit(0)
            }
        }
        timer!!.start()
    }

    /**
     * The broadcast is sent even when no countdown was running.
     */
    fun stop() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(action))
    }
}
