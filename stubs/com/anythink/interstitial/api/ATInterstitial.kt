// Stand-in for the TopOn SDK's interstitial ads (com.anythink.interstitial.api); see ATSDK.kt.
package com.anythink.interstitial.api

import android.app.Activity
import android.content.Context
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AD_VIDEO_MILLIS
import com.anythink.core.api.AdError
import com.anythink.core.api.contentView
import com.anythink.core.api.loadAd
import com.anythink.core.api.mainHandler
import com.anythink.core.api.showAdView

interface ATInterstitialListener {
    fun onInterstitialAdLoaded()
    fun onInterstitialAdLoadFail(error: AdError)
    fun onInterstitialAdClicked(adInfo: ATAdInfo)
    fun onInterstitialAdShow(adInfo: ATAdInfo)
    fun onInterstitialAdClose(adInfo: ATAdInfo)
    fun onInterstitialAdVideoStart(adInfo: ATAdInfo)
    fun onInterstitialAdVideoEnd(adInfo: ATAdInfo)
    fun onInterstitialAdVideoError(error: AdError)
}

class ATInterstitial(context: Context, private val placementId: String) {
    private var listener: ATInterstitialListener? = null
    private var ready = false

    fun setAdListener(listener: ATInterstitialListener) {
        this.listener = listener
    }

    fun load() {
        loadAd(placementId, { listener?.onInterstitialAdLoadFail(it) }) {
            ready = true
            listener?.onInterstitialAdLoaded()
        }
    }

    /**
     * In this stub the video ends and the ad closes by itself after fixed times, whereas with the
     * real SDK the close follows the user dismissing the ad.
     */
    fun show(activity: Activity) {
        if (!ready) return
        ready = false
        val adInfo = ATAdInfo()
        listener?.onInterstitialAdShow(adInfo)
        listener?.onInterstitialAdVideoStart(adInfo)
        mainHandler.postDelayed({ listener?.onInterstitialAdVideoEnd(adInfo) }, AD_VIDEO_MILLIS)
        showAdView(activity.contentView(), { listener?.onInterstitialAdClicked(adInfo) }) {
            listener?.onInterstitialAdClose(adInfo)
        }
    }

    /** Drops the listener: a destroyed ad reports nothing more. */
    fun destory() {
        listener = null
        ready = false
    }
}
