// Stand-in for a billing library: no billing service, so "not purchased" unless a test sets it.
package billing

import android.app.Activity

object Billing {
    private var purchased = false

    fun isPurchased() = purchased

    fun purchase(activity: Activity, callback: (Boolean) -> Unit) = callback(purchased)

    fun setPurchasedForTest(p: Boolean) { purchased = p }
}
