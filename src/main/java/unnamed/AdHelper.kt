/*
 * Ads show only in the free version and only once a consent answer exists; a status not yet loaded
 * counts as UNKNOWN.
 */
package unnamed

import android.content.Context

object AdHelper {
    fun shouldShowAds(context: Context): Boolean =
        Utils.isFreeVersion(context) &&
            (ConsentManager.getConsentStatus().value ?: ConsentStatus.UNKNOWN) != ConsentStatus.UNKNOWN
}
