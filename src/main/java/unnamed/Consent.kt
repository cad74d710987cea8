/*
 * Stores the ad-consent answer in preferences and exposes it as LiveData; ConsentHandler asks for
 * it with a dialog while the status is UNKNOWN.
 */
package unnamed

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixrora.radio.R

enum class ConsentStatus { UNKNOWN, PERSONALIZED, NON_PERSONALIZED }

object ConsentManager {
    /**
     * Null until init runs; readers such as AdHelper treat null as UNKNOWN.
     */
    private val status = MutableLiveData<ConsentStatus>()

    fun init(context: Context) {
        // Reads back the enum name written by setConsentStatus; when nothing is stored the status
        // is UNKNOWN.
        status.value = ConsentStatus.valueOf(prefs(context).getString("status", "UNKNOWN")!!)
    }

    fun getConsentStatus(): LiveData<ConsentStatus> = status

    fun setConsentStatus(context: Context, status: ConsentStatus) {
        prefs(context).edit().putString("status", status.name).apply()
        // Uses setValue, so this must run on the main thread; observers see the new status right
        // after it is saved.
        this.status.value = status
    }

    private fun prefs(context: Context) = context.getSharedPreferences("consent", Context.MODE_PRIVATE)
}

object ConsentHandler {
    /**
     * The activity currently showing the dialog, so repeated calls from it do not stack dialogs.
     */
    private var asking: Activity? = null

    fun onConsentUpdated(activity: Activity) {
        // Also returns while the status is still null (init not yet run), because null differs
        // from UNKNOWN.
        if (asking === activity || ConsentManager.getConsentStatus().value != ConsentStatus.UNKNOWN) return
        asking = activity
        // Not cancelable, so the dialog closes only through one of the two answers.
        AlertDialog.Builder(activity).setMessage(R.string.consent_msg).setCancelable(false)
            .setPositiveButton(R.string.consent_yes) { _, _ -> answer(activity, ConsentStatus.PERSONALIZED) }
            .setNegativeButton(R.string.consent_no) { _, _ -> answer(activity, ConsentStatus.NON_PERSONALIZED) }
            .show()
    }

    private fun answer(activity: Activity, status: ConsentStatus) {
        // Cleared so this activity can be asked again if the status is ever UNKNOWN again.
        asking = null
        ConsentManager.setConsentStatus(activity, status)
    }
}
