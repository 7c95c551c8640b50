/*
 * Drives the plugin end to end under Robolectric through FlutterHost. It prints each channel
 * answer and each callback event instead of asserting anything.
 */
package com.lanvadex.plugin

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The plug-in as a Flutter app drives it, with the engine's part done here: not a test, run it
 * with `mvn -q test -Dtest=ToponPluginExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class ToponPluginExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Every event the plugin sends on the callback channel is printed as it arrives.
        val host = FlutterHost(activity) { println("topon_plugin/callback: $it") }
        host.attach()

        println("initSdk -> " + host.call("initSdk", "appId" to "a5f0000000000", "appKey" to "k5f0000000000"))
        println("loadSplashAd -> " + host.call("loadSplashAd", "viewId" to "splash", "placementId" to "b5f0000000001"))
        println("loadInterstitialAd -> " + host.call("loadInterstitialAd", "viewId" to "interstitial", "placementId" to "b5f0000000002"))
        println("loadRewardAd -> " + host.call(
            "loadRewardAd", "viewId" to "reward", "placementId" to "b5f0000000003",
            "userId" to "user-1", "customData" to "level=3"
        ))
        // An empty placementId, to show the failure event path.
        println("loadRewardAd -> " + host.call("loadRewardAd", "viewId" to "blank", "placementId" to ""))
        val nativeView = host.createNativeAdView("viewId" to "native", "placementId" to "b5f0000000004", "width" to 320, "height" to 180)
        // The native ad's impression and size events fire only once its view is attached to the
        // window.
        activity.setContentView(nativeView, FrameLayout.LayoutParams(320, 180))

        // Ten seconds of main-looper time covers the posted loads, the half-second splash delay
        // and the 5-second self-close of full-screen ads, so their events print before detach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Detaching only after idling lets the ads finish before cleanup.
        host.detach()
        println("detached")
    }
}
