/*
 * Asks the user to confirm a country and reports the answer to a callback.
 */
package unnamed

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.ixrora.radio.R
import com.ixrora.radio.models.Country

class CountryDialog(private val activity: Activity) {
    fun show(country: Country, callback: (Boolean) -> Unit) {
        // The message includes the localized country name, or null for a country without a name.
        // OK passes true and Cancel passes false; dismissing the dialog any other way calls
        // nothing.
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.country_confirm_msg, country.name?.get()))
            .setPositiveButton(R.string.ok) { _, _ -> callback(true) }
            .setNegativeButton(R.string.cancel) { _, _ -> callback(false) }
            .show()
    }
}
