// Stand-in for the TopOn SDK's reward-video ads (com.anythink.rewardvideo.api); see ATSDK.kt.
package com.anythink.rewardvideo.api

import android.app.Activity
import android.content.Context
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATAdStatusInfo
import com.anythink.core.api.AD_VIDEO_MILLIS
import com.anythink.core.api.AdError
import com.anythink.core.api.contentView
import com.anythink.core.api.loadAd
import com.anythink.core.api.mainHandler
import com.anythink.core.api.showAdView

interface ATRewardVideoListener {
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdFailed(error: AdError)
    fun onRewardedVideoAdPlayStart(adInfo: ATAdInfo)
    fun onRewardedVideoAdPlayEnd(adInfo: ATAdInfo)
    fun onRewardedVideoAdPlayFailed(error: AdError, adInfo: ATAdInfo)
    fun onRewardedVideoAdClosed(adInfo: ATAdInfo)
    fun onReward(adInfo: ATAdInfo)
    fun onRewardedVideoAdPlayClicked(adInfo: ATAdInfo)
}

class ATRewardVideoAd(context: Context, private val placementId: String) {
    private var listener: ATRewardVideoListener? = null
    private var ready = false

    /** The user that the reward goes to, and the app's data that goes with it. */
    var userId = ""
        private set
    var customData = ""
        private set

    fun setAdListener(listener: ATRewardVideoListener) {
        this.listener = listener
    }

    fun setUserData(userId: String, customData: String) {
        this.userId = userId
        this.customData = customData
    }

    fun load() {
        loadAd(placementId, { listener?.onRewardedVideoAdFailed(it) }) {
            ready = true
            listener?.onRewardedVideoAdLoaded()
        }
    }

    fun checkAdStatus() = ATAdStatusInfo(ready)

    /** Plays the video, grants the reward at its end, then closes. */
    fun show(activity: Activity) {
        if (!ready) return
        ready = false
        val adInfo = ATAdInfo()
        listener?.onRewardedVideoAdPlayStart(adInfo)
        mainHandler.postDelayed({
            listener?.onRewardedVideoAdPlayEnd(adInfo)
            listener?.onReward(adInfo)
        }, AD_VIDEO_MILLIS)
        showAdView(activity.contentView(), { listener?.onRewardedVideoAdPlayClicked(adInfo) }) {
            listener?.onRewardedVideoAdClosed(adInfo)
        }
    }

    /** Drops the listener: a destroyed ad reports nothing more. */
    fun destory() {
        listener = null
        ready = false
    }
}
