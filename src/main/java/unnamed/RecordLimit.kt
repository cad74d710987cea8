/*
 * Gates recording on the purchase state: the limit applies until Billing reports a purchase, and
 * unlocking opens the premium screen.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import billing.Billing
import com.ixrora.radio.inapp.PremiumActivity

object RecordLimit {
    fun shouldShowLimit() = !Billing.isPurchased()

    fun unlock(activity: Activity) = activity.startActivity(Intent(activity, PremiumActivity::class.java))
}
