/*
 * Lets the user pick a sleep delay of 15, 30, 60 or 90 minutes and starts SleepTimer with the
 * chosen delay.
 */
package unnamed

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.ixrora.radio.R

class SleepTimerDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val minutes = intArrayOf(15, 30, 60, 90)
        val items = minutes.map { getString(R.string.sleep_minutes, it) }.toTypedArray()
        return AlertDialog.Builder(requireContext()).setItems(items) { _, which ->
            SleepTimer.getInstance(requireContext()).start(minutes[which] * 60_000L)
            activity?.invalidateOptionsMenu()
        }.create()
    }
}
