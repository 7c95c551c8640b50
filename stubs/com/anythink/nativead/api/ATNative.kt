// Stand-in for the TopOn SDK's native ads (com.anythink.nativead.api); see ATSDK.kt.
package com.anythink.nativead.api

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import com.anythink.core.api.ATAdConst
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.core.api.loadAd

interface ATNativeNetworkListener {
    fun onNativeAdLoaded()
    fun onNativeAdLoadFail(error: AdError)
}

interface ATNativeEventListener {
    fun onAdImpressed(adView: ATNativeAdView, adInfo: ATAdInfo)
    fun onAdClicked(adView: ATNativeAdView, adInfo: ATAdInfo)
    fun onAdVideoStart(adView: ATNativeAdView)
    fun onAdVideoEnd(adView: ATNativeAdView)
    fun onAdVideoProgress(adView: ATNativeAdView, progress: Int)
}

/** The view that the app hands the SDK to render an ad into. */
class ATNativeView(context: Context) : FrameLayout(context)

/** The rendered ad. */
class ATNativeAdView(context: Context) : FrameLayout(context)

class ATNativePrepareExInfo

class ATNative(
    context: Context,
    private val placementId: String,
    private val listener: ATNativeNetworkListener
) {
    private var localExtra: Map<String, Any> = emptyMap()

    var nativeAd: NativeAd? = null
        private set

    fun setLocalExtra(localExtra: Map<String, Any>) {
        this.localExtra = localExtra
    }

    fun makeAdRequest() {
        loadAd(placementId, listener::onNativeAdLoadFail) {
            nativeAd = NativeAd(
                localExtra[ATAdConst.KEY.AD_WIDTH] as? Int ?: MATCH_PARENT,
                localExtra[ATAdConst.KEY.AD_HEIGHT] as? Int ?: MATCH_PARENT
            )
            listener.onNativeAdLoaded()
        }
    }
}

/** An ad rendered at the size that the local extras asked for. */
class NativeAd(private val width: Int, private val height: Int) {
    private var eventListener: ATNativeEventListener? = null

    fun setNativeEventListener(listener: ATNativeEventListener) {
        eventListener = listener
    }

    /** Renders the ad, a plain solid view, into [view]. */
    fun renderAdContainer(view: ATNativeView, customView: View?) {
        val adView = ATNativeAdView(view.context)
        adView.setBackgroundColor(Color.LTGRAY)
        view.removeAllViews()
        view.addView(adView, width, height)
    }

    /** Reports the impression once the ad is on screen, and each click. */
    fun prepare(view: ATNativeView, exInfo: ATNativePrepareExInfo) {
        val adView = view.getChildAt(0) as ATNativeAdView
        val adInfo = ATAdInfo()
        adView.setOnClickListener { eventListener?.onAdClicked(adView, adInfo) }
        adView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                adView.removeOnAttachStateChangeListener(this)
                eventListener?.onAdImpressed(adView, adInfo)
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }
}
