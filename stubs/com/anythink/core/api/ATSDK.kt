// Stand-in for the TopOn SDK's core (com.anythink.core.api), an ad service that no registry serves.
// Plain: it serves no ads, but answers from what it is given, so each listener path can be reached.
package com.anythink.core.api

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup

object ATSDK {
    /** The app key of the last start; ad requests carry it, so after a start with a blank key they fail. */
    internal var appKey: String? = null

    /** Starts the SDK; a blank app id is refused. */
    fun init(context: Context, appId: String, appKey: String) {
        require(appId.isNotBlank()) { "appId is blank" }
        this.appKey = appKey
    }
}

object ATAdConst {
    object KEY {
        const val AD_WIDTH = "key_width"
        const val AD_HEIGHT = "key_height"
    }
}

class ATAdInfo

class AdError(val code: String, val desc: String)

class ATAdStatusInfo(val isReady: Boolean)

/** How long a full-screen ad's video plays, and how long the ad stays up before it closes by itself. */
internal const val AD_VIDEO_MILLIS = 3000L
internal const val AD_SHOW_MILLIS = 5000L

internal val mainHandler get() = Handler(Looper.getMainLooper())

/** Calls back as an SDK does: later, on the main thread; a blank placement id or app key fails. */
internal fun loadAd(placementId: String, onFail: (AdError) -> Unit, onLoaded: () -> Unit) {
    mainHandler.post {
        when {
            placementId.isBlank() -> onFail(AdError("4001", "placementId is blank"))
            ATSDK.appKey?.isBlank() == true -> onFail(AdError("4002", "appKey is blank"))
            else -> onLoaded()
        }
    }
}

/**
 * Shows the ad as a plain solid view in [parent] that reports a click when clicked, and after
 * [AD_SHOW_MILLIS] removes itself and reports the close.
 */
internal fun showAdView(parent: ViewGroup, onClick: () -> Unit, onClose: () -> Unit) {
    val adView = View(parent.context)
    adView.setBackgroundColor(Color.DKGRAY)
    adView.setOnClickListener { onClick() }
    parent.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    mainHandler.postDelayed({
        parent.removeView(adView)
        onClose()
    }, AD_SHOW_MILLIS)
}

/** The full-screen ads show over the Activity's content. */
internal fun Activity.contentView(): ViewGroup = findViewById<ViewGroup>(android.R.id.content)!!
