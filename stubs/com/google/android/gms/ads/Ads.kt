// Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad server, so no ad is ever delivered.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView : FrameLayout {
    var adListener: AdListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    /**
     * Loads nothing, so onAdLoaded never fires.
     */
    fun loadAd(request: AdRequest) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
}

object MobileAds {
    fun initialize(context: Context) {}
}

class RequestConfiguration {
    class Builder {
        fun setTestDeviceIds(ids: List<String>) = this
    }
}
