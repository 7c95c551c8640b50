// Stand-in for the TopOn SDK's splash ads (com.anythink.splashad.api); see ATSDK.kt.
package com.anythink.splashad.api

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.core.api.loadAd
import com.anythink.core.api.showAdView

interface ATSplashAdListener {
    fun onAdLoaded(isTimeout: Boolean)
    fun onAdLoadTimeout()
    fun onNoAdError(error: AdError)
    fun onAdShow(adInfo: ATAdInfo)
    fun onAdClick(adInfo: ATAdInfo)
    fun onAdDismiss(adInfo: ATAdInfo, extraInfo: ATSplashAdExtraInfo)
}

class ATSplashAdExtraInfo

/** Loads at once, so the load never outlasts [fetchAdTimeout]. */
class ATSplashAd(
    context: Context,
    private val placementId: String,
    private val listener: ATSplashAdListener,
    fetchAdTimeout: Int
) {
    private var ready = false

    /**
     * This stub never calls onAdLoadTimeout, whereas the real SDK reports through it a load that
     * outlasts fetchAdTimeout.
     */
    fun loadAd() {
        loadAd(placementId, listener::onNoAdError) {
            ready = true
            listener.onAdLoaded(false)
        }
    }

    fun show(activity: Activity, container: ViewGroup) {
        if (!ready) return
        ready = false
        val adInfo = ATAdInfo()
        listener.onAdShow(adInfo)
        showAdView(container, { listener.onAdClick(adInfo) }) {
            listener.onAdDismiss(adInfo, ATSplashAdExtraInfo())
        }
    }
}
