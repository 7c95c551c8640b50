/*
 * Checks the plugin's behaviour under Robolectric through FlutterHost. Each test calls methods or
 * creates the native view, advances the paused main looper with idle, then compares the event
 * names recorded per viewId and the views under the Activity's content. A fresh Activity and host
 * are attached before each test and detached after it. The timings asserted, half a second before
 * a splash shows and five seconds until full-screen ads close, follow the ad SDK classes on the
 * test classpath.
 */
package com.lanvadex.plugin

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.anythink.rewardvideo.api.ATRewardVideoAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ToponPluginTest {
    private lateinit var activity: Activity
    private lateinit var host: FlutterHost

    @Before
    fun attach() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host = FlutterHost(activity)
        host.attach()
    }

    @After
    fun detach() {
        // ToponAdManager is a single object shared by every test, and detaching runs its cleanup
        // after each one.
        host.detach()
    }

    /** Runs what is due now, then what falls due within [millis]. */
    private fun idle(millis: Long = 0) {
        // This runs callbacks already posted first, then idleFor moves the clock. For example,
        // idle(500) delivers a load and then reaches anything due within 500 ms.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    private fun content() = activity.findViewById<ViewGroup>(android.R.id.content)!!

    @Test
    fun initSdkStartsOnceAndRetriesAfterAFailedStart() {
        // A blank appId makes the SDK refuse the start, and initSdk answers false.
        assertEquals("success false", host.call("initSdk", "appId" to ""))
        assertEquals("success true", host.call("initSdk", "appId" to "a1", "appKey" to "k1"))
        // A blank id would fail again if the SDK were started a second time.
        assertEquals("success true", host.call("initSdk", "appId" to ""))
        // Ads load only if the SDK was started with the app key.
        host.call("loadInterstitialAd", "viewId" to "i1", "placementId" to "p1")
        // Load results are posted to the main looper, so nothing is recorded before this.
        idle()
        // There is no onAdClose yet because the clock has not moved.
        assertEquals(listOf("onAdLoaded", "onAdShow"), host.eventsOf("i1"))
    }

    @Test
    fun nativeAdIsLoadedIntoThePlatformViewAndReportsItsLaidOutSize() {
        val view = host.createNativeAdView("viewId" to "n1", "placementId" to "p1", "width" to 300, "height" to 150)
        // The impression fires only once the view is attached to the window.
        activity.setContentView(view, FrameLayout.LayoutParams(300, 150))
        idle()
        assertEquals(listOf("onAdLoaded", "onAdShow", "onAdReady"), host.eventsOf("n1"))
        // The last event, onAdReady, carries the laid-out size, here 300×150 from the layout
        // params.
        val data = host.events.last()["data"] as Map<*, *>
        assertEquals(300, data["width"])
        assertEquals(150, data["height"])
    }

    @Test
    fun interstitialIsShownOnceLoadedAndThenCloses() {
        assertEquals("success null", host.call("loadInterstitialAd", "viewId" to "i1", "placementId" to "p1"))
        idle()
        assertEquals(listOf("onAdLoaded", "onAdShow"), host.eventsOf("i1"))
        // The ad view is under content while it shows, and is removed on close at 5000 ms.
        assertEquals(1, content().childCount)
        idle(5000)
        assertEquals(listOf("onAdLoaded", "onAdShow", "onAdClose"), host.eventsOf("i1"))
        assertEquals(0, content().childCount)
    }

    @Test
    fun splashShowsInAFullScreenContainerHalfASecondAfterLoadingAndRemovesItOnClose() {
        host.call("loadSplashAd", "viewId" to "s1", "placementId" to "p1")
        idle()
        assertEquals(listOf("onAdLoaded"), host.eventsOf("s1"))
        // After loading, the splash waits 500 ms before it shows, so content is still empty.
        assertEquals(0, content().childCount)
        idle(500)
        assertEquals(listOf("onAdLoaded", "onAdShow"), host.eventsOf("s1"))
        val container = content().getChildAt(0) as FrameLayout
        // The splash container spans the whole content width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.layoutParams.width)
        assertEquals(1, container.childCount)
        idle(5000)
        assertEquals(listOf("onAdLoaded", "onAdShow", "onAdClose"), host.eventsOf("s1"))
        assertEquals(0, content().childCount)
    }

    @Test
    fun rewardVideoHandsOnTheUserDataAndRewardsOnceBeforeItCloses() {
        host.call("loadRewardAd", "viewId" to "r1", "placementId" to "p1", "userId" to "u1", "customData" to "c1")
        // Reads ToponAdManager's private rewardVideoAds map by reflection to check that the user
        // data reached the ad under key r1.
        @Suppress("UNCHECKED_CAST")
        val ad = (ToponAdManager::class.java.getDeclaredField("rewardVideoAds")
            .apply { isAccessible = true }.get(null) as Map<String, ATRewardVideoAd>).getValue("r1")
        assertEquals("u1", ad.userId)
        assertEquals("c1", ad.customData)
        idle()
        // The reward ad is already shown (content has a child), yet no onAdShow event is expected.
        // onReward comes at the video's end, before onAdClose.
        assertEquals(listOf("onAdLoaded"), host.eventsOf("r1"))
        assertEquals(1, content().childCount)
        idle(5000)
        assertEquals(listOf("onAdLoaded", "onReward", "onAdClose"), host.eventsOf("r1"))
    }

    @Test
    fun rewardIsSentOncePerViewIdUntilThatViewIdCloses() {
        host.call("loadRewardAd", "viewId" to "r1", "placementId" to "p1", "userId" to "u1", "customData" to "")
        host.call("loadRewardAd", "viewId" to "r1", "placementId" to "p1", "userId" to "u1", "customData" to "")
        idle(5000)
        // Two loads with the same viewId give two onAdLoaded and two onAdClose events, but only
        // one onReward.
        assertEquals(listOf("onAdLoaded", "onAdLoaded", "onReward", "onAdClose", "onAdClose"), host.eventsOf("r1"))
        host.call("loadRewardAd", "viewId" to "r1", "placementId" to "p1", "userId" to "u1", "customData" to "")
        idle(5000)
        // Once both have closed, a new load for r1 can reward again: exactly one onReward among
        // the events after the first five.
        assertEquals(1, host.eventsOf("r1").drop(5).count { it == "onReward" })
    }

    @Test
    fun typedCallbackCarriesItsTypeAndListenerEventsCarryNone() {
        // Sent directly with a type, so events[0] carries "type". events[1], the interstitial's
        // onAdLoaded, does not.
        ToponAdManager.sendCallback("reward", "r1", "onAdShow", mapOf("success" to true))
        host.call("loadInterstitialAd", "viewId" to "i1", "placementId" to "p1")
        idle()
        assertEquals("reward", host.events[0]["type"])
        assertFalse(host.events[1].containsKey("type"))
    }

    @Test
    fun detachDestroysTheRewardVideoAndInterstitialAdsStillHeld() {
        host.call("loadRewardAd", "viewId" to "r1", "placementId" to "p1", "userId" to "u1", "customData" to "")
        host.call("loadInterstitialAd", "viewId" to "i1", "placementId" to "p1")
        // Detaching before idling means the posted load results find destroyed ads, and nothing is
        // recorded.
        host.detach()
        idle(5000)
        assertTrue(host.events.isEmpty())
    }

    @Test
    fun eachAdKindReportsABlankPlacementIdAsFailed() {
        host.call("loadSplashAd", "viewId" to "s1", "placementId" to "")
        host.call("loadInterstitialAd", "viewId" to "i1", "placementId" to "")
        host.call("loadRewardAd", "viewId" to "r1", "placementId" to "", "userId" to "u1", "customData" to "")
        host.createNativeAdView("viewId" to "n1", "placementId" to "", "width" to 300, "height" to 150)
        idle(5000)
        // Failures arrive in call order because each load posts to the main looper in turn. The
        // native one starts when its view is created.
        assertEquals(listOf("s1", "i1", "r1", "n1"), host.events.map { it["viewId"] })
        for (event in host.events) {
            assertEquals("onAdFailed", event["event"])
            assertEquals("placementId is blank", (event["data"] as Map<*, *>)["message"])
        }
    }

    @Test
    fun pluginAnswersNotImplementedToUnknownMethodsAndAnErrorWithoutAnActivity() {
        assertEquals("notImplemented", host.call("loadBannerAd"))
        // Only the Activity is detached; the channel handler stays, so the call still reaches the
        // plugin.
        host.plugin.onDetachedFromActivity()
        assertEquals("error NO_ACTIVITY", host.call("loadInterstitialAd", "viewId" to "i1", "placementId" to "p1"))
        idle(5000)
        assertTrue(host.events.isEmpty())
    }
}
