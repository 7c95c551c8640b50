/*
 * Bridges the TopOn ad SDK to Flutter for native, interstitial, splash and reward-video ads, each
 * request tagged with a caller-chosen viewId. Each load function builds the SDK object, attaches a
 * private listener bound to that viewId and starts loading. Full-screen formats are shown from
 * their own load callback, so callers never call show. Listeners turn SDK events into maps that go
 * through sendCallback and sendCallbackInternal over one MethodChannel. The singleton shares
 * per-format maps keyed by viewId, a one-reward-per-viewId set and a single splash container;
 * setupChannel must run first or every event is silently dropped.
 */
package com.lanvadex.plugin

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.anythink.core.api.ATAdConst
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATSDK
import com.anythink.core.api.AdError
import com.anythink.interstitial.api.ATInterstitial
import com.anythink.interstitial.api.ATInterstitialListener
import com.anythink.nativead.api.ATNative
import com.anythink.nativead.api.ATNativeAdView
import com.anythink.nativead.api.ATNativeEventListener
import com.anythink.nativead.api.ATNativeNetworkListener
import com.anythink.nativead.api.ATNativePrepareExInfo
import com.anythink.nativead.api.ATNativeView
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.anythink.rewardvideo.api.ATRewardVideoListener
import com.anythink.splashad.api.ATSplashAd
import com.anythink.splashad.api.ATSplashAdExtraInfo
import com.anythink.splashad.api.ATSplashAdListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * TopOn广告管理器
 * 负责各类广告的加载和管理
 */
object ToponAdManager {
    /**
     * Log tag shared by the manager and all nested listeners, so every ad format logs under one
     * filter.
     */
    private const val TAG = "ToponAd"
    /**
     * Name of the single channel all ad events go out on; the Flutter side must open a
     * MethodChannel with exactly this name to receive them.
     */
    private const val CALLBACK_CHANNEL = "topon_plugin/callback"

    /**
     * Stays null until setupChannel runs; while null, sendCallbackInternal's safe call drops every
     * event without error, so ads can load and show with Flutter never hearing about them.
     */
    private var callbackChannel: MethodChannel? = null
    // SDK初始化状态标志，防止重复初始化
    private var isInitialized = false

    /**
     * 开屏广告缓存对象
     * key: viewId, value: ATSplashAd实例
     */
    private val splashAds = mutableMapOf<String, ATSplashAd>()

    /**
     * 激励视频广告缓存对象
     * key: viewId, value: ATRewardVideoAd实例
     */
    private val rewardVideoAds = mutableMapOf<String, ATRewardVideoAd>()

    /**
     * 插屏广告缓存对象
     * key: viewId, value: ATInterstitial实例
     */
    private val interstitialAds = mutableMapOf<String, ATInterstitial>()

    /**
     * 用于记录已发送过激励视频奖励事件的viewId
     * 适用于每个广告实例只允许发送一次奖励事件的情况
     */
    private val rewardSentViewIds = mutableSetOf<String>()

    /**
     * 开屏广告容器
     * 用于显示开屏广告的FrameLayout
     */
    private var splashContainer: FrameLayout? = null

    /**
     * 初始化TopOn SDK
     * @param context Android上下文
     * @param appId 应用ID
     * @param appKey 应用Key
     * @return 初始化是否成功
     */
    fun initSdk(context: Context, appId: String, appKey: String): Boolean {
        // A repeat call returns true without calling ATSDK.init again, even if appId or appKey
        // differ from the first successful call.
        if (isInitialized) {
            Log.d(TAG, "SDK已初始化，跳过重复初始化")
            return true
        }
        
        // Any exception from ATSDK.init is caught and reported as false, and isInitialized stays
        // false so a later call tries again.
        try {
            Log.i(TAG, "开始初始化TopOn SDK: $appId")

            // 初始化Application ID
            ATSDK.init(context, appId, appKey)

            // The flag is set only after ATSDK.init returns normally, so a throwing init never
            // marks the SDK as ready.
            isInitialized = true
            Log.i(TAG, "TopOn SDK初始化成功")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "TopOn SDK初始化失败: ${e.message}", e)
            return false
        }
    }

    /**
     * 设置 MethodChannel 并注册到 FlutterEngine 的 messenger
     * @param messenger 二进制消息传递器，通常来自 FlutterEngine
     */
    fun setupChannel(messenger: BinaryMessenger) {
        // Each call replaces the channel, so events from listeners still pending go to the most
        // recently supplied messenger.
        callbackChannel = MethodChannel(messenger, CALLBACK_CHANNEL)
    }

    /**
     * 加载信息流广告
     * @param activity 应用Activity实例，用于在UI线程执行广告显示操作
     * @param viewId 广告视图的唯一标识符，用于区分不同的广告实例
     * @param placementId TopOn信息流广告位ID，由TopOn平台提供
     * @param container 承载广告视图的容器FrameLayout
     */
    fun loadNativeAdIntoView(
        activity: Activity,
        viewId: String,
        placementId: String,
        container: FrameLayout,
        width: Int,
        height: Int
    ) {
        // Native ads are kept in no map: the ATNative lives only in its listener, so cleanup does
        // not touch it. The AtomicBoolean below is new per call, giving each load its own one-shot
        // onAdReady guard shared with the layout listener.
        Log.i(TAG, "开始加载信息流广告: viewId=$viewId, placementId=$placementId")

        // 标记是否已准备好
        val renderingCompleted = AtomicBoolean()

        // 构建本地扩展参数
        val localExtrasMap = mutableMapOf<String, Any>()
        // Width and height go into local extras unchecked, as Ints under the SDK's AD_WIDTH and
        // AD_HEIGHT keys, so their units are whatever the caller sends.
        localExtrasMap[ATAdConst.KEY.AD_WIDTH] = width  // 设置广告宽度
        localExtrasMap[ATAdConst.KEY.AD_HEIGHT] = height // 设置广告高度

        // 创建ATNative对象
        val listener = ToponAdManagerNativeNetworkListener(
            viewId = viewId,
            activity = activity,
            container = container,
            renderingCompleted = renderingCompleted
        )
        // The listener is passed in at construction but its lateinit atNative is filled only on
        // the next line; onNativeAdLoaded reads it, so that callback must not arrive before the
        // assignment.
        val atNative = ATNative(activity, placementId, listener)
        // The listener is built before ATNative exists, so it is handed the instance here, once
        // the constructor returns.
        listener.atNative = atNative

        // 设置本地参数并加载广告
        atNative.setLocalExtra(localExtrasMap)
        // The request starts only after the listener's atNative and the local extras are set, so
        // callbacks from this request see both.
        atNative.makeAdRequest()
    }
    
    /**
     * 加载插屏广告
     * @param activity 应用Activity实例
     * @param viewId 视图ID
     * @param placementId 广告位ID
     */
    fun loadInterstitialAd(
        activity: Activity,
        viewId: String,
        placementId: String
    ) {
        // Loading and showing are one step here: the listener shows the ad from
        // onInterstitialAdLoaded, and the instance is cached so cleanup can destroy it.
        Log.i(TAG, "开始加载插屏广告: viewId=$viewId, placementId=$placementId")
        
        // 创建插屏广告实例
        val interstitial = ATInterstitial(activity, placementId)
        
        // 设置插屏广告事件监听器
        interstitial.setAdListener(
            ToponAdManagerInterstitialListener(
                viewId = viewId,
                interstitial = interstitial,
                activity = activity
            )
        )
        
        // 加载广告
        interstitial.load()
        
        // 缓存插屏广告对象
        interstitialAds[viewId] = interstitial
    }
    
    /**
     * 插屏广告事件监听器
     */
    private class ToponAdManagerInterstitialListener(
        private val viewId: String,
        private val interstitial: ATInterstitial,
        private val activity: Activity
    ) : ATInterstitialListener {
        
        /**
         * 广告加载成功回调
         */
        override fun onInterstitialAdLoaded() {
            // Flutter gets onAdLoaded first; show is then called at once with the activity
            // captured when the load was requested.
            Log.i(TAG, "插屏-加载成功")
            
            // 发送加载成功事件到Flutter
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdLoaded",
                data = mapOf("success" to true)
            )
            
            // 立即展示广告
            interstitial.show(activity)
        }
        
        /**
         * 广告加载失败回调
         */
        override fun onInterstitialAdLoadFail(error: AdError) {
            // On failure Flutter gets error.desc as the message and the viewId's cache entry is
            // removed, so cleanup will not destroy this instance later.
            Log.e(TAG, "插屏-加载失败: ${error.code} - ${error.desc}")
            
            // 发送加载失败事件
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdFailed",
                data = mapOf(
                    "success" to false,
                    "message" to error.desc
                )
            )
            
            // 清理缓存
            ToponAdManager.interstitialAds.remove(viewId)
        }
        
        /**
         * 广告点击回调
         */
        override fun onInterstitialAdClicked(adInfo: ATAdInfo) {
            // Click and show events carry only success=true; the adInfo from the SDK is not
            // forwarded to Flutter.
            Log.i(TAG, "插屏-点击")
            
            // 发送点击事件
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdClick",
                data = mapOf("success" to true)
            )
        }
        
        /**
         * 广告展示回调
         */
        override fun onInterstitialAdShow(adInfo: ATAdInfo) {
            // The event name onAdShow is shared with the splash and native listeners, and the
            // private sendCallback adds no type, so Flutter can tell formats apart only by viewId.
            Log.i(TAG, "插屏-显示")
            
            // 发送展示事件
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdShow",
                data = mapOf("success" to true)
            )
        }
        
        /**
         * 广告关闭回调
         */
        override fun onInterstitialAdClose(adInfo: ATAdInfo) {
            // Close ends the ad's life here: Flutter is notified, then the entry is dropped from
            // interstitialAds without calling destory, unlike cleanup.
            Log.i(TAG, "插屏-关闭")
            
            // 发送关闭事件
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdClose",
                data = mapOf("success" to true)
            )
            
            // 清理缓存
            ToponAdManager.interstitialAds.remove(viewId)
        }
        
        /**
         * 视频开始播放回调
         */
        override fun onInterstitialAdVideoStart(adInfo: ATAdInfo) {
            // Video start and end are only logged; Flutter receives no event for either.
            Log.i(TAG, "插屏-视频开始")
        }
        
        /**
         * 视频播放结束回调
         */
        override fun onInterstitialAdVideoEnd(adInfo: ATAdInfo) {
            Log.i(TAG, "插屏-视频结束")
        }
        
        /**
         * 视频播放错误回调
         */
        override fun onInterstitialAdVideoError(error: AdError) {
            // A video error is only logged, so unlike a load failure it sends no onAdFailed and
            // leaves the cache entry in place.
            Log.e(TAG, "插屏-视频错误: ${error.desc}")
        }
    }

    /**
     * 加载信息流广告网络回调适配器
     */
    private class ToponAdManagerNativeNetworkListener(
        private val viewId: String,
        private val activity: Activity,
        private val container: FrameLayout,
        private val renderingCompleted: AtomicBoolean
    ) : ATNativeNetworkListener {
        /**
         * Assigned by loadNativeAdIntoView right after ATNative is constructed; reading it before
         * that throws UninitializedPropertyAccessException.
         */
        lateinit var atNative: ATNative

        /**
         * 广告加载成功回调
         */
        override fun onNativeAdLoaded() {
            // onAdLoaded goes out before the ad object is fetched, so Flutter can see onAdLoaded
            // followed by onAdFailed for the same viewId when nativeAd is null.
            Log.i(TAG, "信息流-加载成功")

            // 发送加载成功事件到Flutter
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdLoaded",
                data = mapOf("success" to true)
            )

            // 获取广告对象
            val nativeAd = atNative.nativeAd
            if (nativeAd == null) {
                Log.e(TAG, "信息流-获取广告对象失败，nativeAd为null")
                ToponAdManager.sendCallback(
                    viewId = viewId,
                    event = "onAdFailed",
                    data = mapOf("success" to false, "message" to "获取广告对象失败")
                )
                // Returns without touching the container, leaving whatever it showed before
                // unchanged.
                return
            }

            // 创建广告视图
            val nativeView = ATNativeView(activity)

            // 设置广告事件监听器
            nativeAd.setNativeEventListener(ToponAdManagerNativeAdListener(viewId))

            // 渲染广告视图
            nativeAd.renderAdContainer(nativeView, null)

            // 准备广告视图
            nativeAd.prepare(nativeView, ATNativePrepareExInfo())

            // 在UI线程中操作View
            activity.runOnUiThread {
                // 将广告View添加到传入的容器中
                container.removeAllViews()
                // removeAllViews runs first, so loading again into the same container replaces the
                // old ad view instead of stacking a second one beside it.
                container.addView(nativeView)

                // The layout listener is attached after addView so it sees the layout passes that
                // give nativeView its size; it reports onAdReady at most once.
                Log.i(TAG, "信息流-广告View已添加到容器")

                // 监听广告View的尺寸变化
                nativeView.viewTreeObserver.addOnGlobalLayoutListener(
                    ToponAdManagerNativeViewLayoutListener(
                        nativeView = nativeView,
                        renderingCompleted = renderingCompleted,
                        viewId = viewId
                    )
                )
            }
        }

        /**
         * 广告加载失败回调
         */
        override fun onNativeAdLoadFail(error: AdError) {
            // A load failure only notifies Flutter with error.desc; nothing was cached and the
            // container is left as it was.
            Log.e(TAG, "信息流-加载失败: ${error.code} - ${error.desc}")

            // 发送加载失败事件
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdFailed",
                data = mapOf(
                    "success" to false,
                    "message" to error.desc
                )
            )
        }
    }

    /**
     * 开屏广告自动加载成功回调适配器
     */
    private class ToponAdManagerSplashListener(
        private val viewId: String,
        private val activity: Activity
    ) : ATSplashAdListener {

        /**
         * 广告加载成功回调
         */
        override fun onAdLoaded(isTimeout: Boolean) {
            // isTimeout is logged but not acted on; the ad is shown the same way whether or not it
            // is true.
            Log.i(TAG, "开屏-加载成功, isTimeout=$isTimeout")

            // 发送加载成功事件到Flutter
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdLoaded",
                data = mapOf("success" to true)
            )

            // 广告加载成功后，立即显示开屏广告
            showSplashAd(activity, viewId)
        }

        /**
         * 广告加载超时回调
         */
        override fun onAdLoadTimeout() {
            // Timeout removes the splash from splashAds; splashContainer is left as loadSplashAd
            // created it until the next load or cleanup replaces it.
            Log.e(TAG, "开屏-加载超时")

            // 发送加载失败事件
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdFailed",
                data = mapOf(
                    "success" to false,
                    "message" to "加载超时"
                )
            )

            // 清理缓存
            splashAds.remove(viewId)
        }

        /**
         * 广告加载错误回调
         */
        override fun onNoAdError(error: AdError) {
            // Same cleanup as the timeout path, with the SDK's error.desc sent as the message
            // instead of a fixed text.
            Log.e(TAG, "开屏-加载失败: ${error.code} - ${error.desc}")

            // 发送加载失败事件
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdFailed",
                data = mapOf(
                    "success" to false,
                    "message" to error.desc
                )
            )

            // 清理缓存
            splashAds.remove(viewId)
        }

        /**
         * 广告显示回调
         */
        override fun onAdShow(adInfo: ATAdInfo) {
            // Show and click map to the same onAdShow and onAdClick names the other formats use.
            Log.i(TAG, "开屏-显示")

            // 发送展示事件
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdShow",
                data = mapOf("success" to true)
            )
        }

        /**
         * 广告点击回调
         */
        override fun onAdClick(adInfo: ATAdInfo) {
            Log.i(TAG, "开屏-点击")

            // 发送点击事件
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdClick",
                data = mapOf("success" to true)
            )
        }

        /**
         * 广告关闭回调
         */
        override fun onAdDismiss(adInfo: ATAdInfo, extraInfo: ATSplashAdExtraInfo) {
            // Dismiss tells Flutter, then takes the shared container off the screen and forgets
            // both it and the cached splash.
            Log.i(TAG, "开屏-关闭")

            // 发送关闭事件
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdClose",
                data = mapOf("success" to true)
            )

            // 从容器中移除广告视图
            splashContainer?.let { container ->
                val parent = container.parent as? ViewGroup
                // The safe cast makes this a no-op when the container was never attached, for
                // example if dismiss arrives before the delayed show added it.
                parent?.removeView(container)
            }

            // 清理缓存和容器
            splashContainer = null
            // Removing by viewId drops only this splash's entry; other splash entries stay until
            // their own callbacks or cleanup.
            splashAds.remove(viewId)
        }
    }

    /**
     * 激励视频事件监听器
     *
     * 该类实现了 ATRewardVideoListener 接口，用于监听 TopOn 激励视频广告的生命周期事件，
     * 包括广告加载成功、加载失败、播放开始、播放结束、播放错误、用户关闭以及用户达成奖励等事件。
     *
     * @property viewId 广告视图的唯一标识符，用于区分不同的广告实例
     * @property rewardVideoAd 激励视频广告实例，用于控制广告的加载和展示
     * @property activity 应用的 Activity 实例，用于在 UI 线程中执行广告相关操作
     */
    private class ToponAdManagerRewardVideoListener(
        private val viewId: String,              // 广告视图唯一标识符
        private val rewardVideoAd: ATRewardVideoAd, // 广告实例
        private val activity: Activity           // 应用Activity上下文
    ) : ATRewardVideoListener {

        /**
         * 广告加载请求成功回调
         */
        override fun onRewardedVideoAdLoaded() {
            // Flutter gets onAdLoaded, then the ad is shown from the UI thread only if
            // checkAdStatus reports it ready; otherwise a warning is logged and no show follows
            // the onAdLoaded already sent.
            Log.i(TAG, "激励视频-加载成功")
            
            // 发送加载成功事件到Flutter层
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdLoaded",
                data = mapOf("success" to true)
            )
            
            // 立即展示广告
            activity.runOnUiThread {
                if (rewardVideoAd.checkAdStatus().isReady) {
                    rewardVideoAd.show(activity)
                } else {
                    Log.w(TAG, "激励视频-广告未准备好，无法展示")
                }
            }
        }

        /**
         * 每展示成功广告时回调
         */
        override fun onRewardedVideoAdPlayStart(adInfo: ATAdInfo) {
            // Play start, click and end are only logged, so for reward videos Flutter gets no
            // onAdShow or onAdClick events.
            Log.i(TAG, "激励视频-展示")
        }

        /**
         * 每点击广告时回调
         */
        override fun onRewardedVideoAdPlayClicked(adInfo: ATAdInfo) {
            Log.i(TAG, "激励视频-点击")
        }

        /**
         * 每播放结束广告时回调
         */
        override fun onRewardedVideoAdPlayEnd(adInfo: ATAdInfo) {
            Log.i(TAG, "激励视频-播放完成")
        }

        /**
         * 每次广告加载失败时回调
         */
        override fun onRewardedVideoAdFailed(error: AdError) {
            // A load failure sends onAdFailed and drops the cached ad; rewardSentViewIds is not
            // touched because no reward can have been sent yet.
            Log.e(TAG, "激励视频-加载失败: ${error.code} - ${error.desc}")
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdFailed",
                data = mapOf(
                    "success" to false,
                    "message" to error.desc
                )
            )
            // 清理缓存
            rewardVideoAds.remove(viewId)
        }

        /**
         * 广告播放过程中出现异常时回调
         */
        override fun onRewardedVideoAdPlayFailed(error: AdError, adInfo: ATAdInfo) {
            // A play failure sends the same onAdFailed event as a load failure but keeps the cache
            // entry, so only onRewardedVideoAdClosed or cleanup removes it.
            Log.e(TAG, "激励视频-播放失败: ${error.code} - ${error.desc}")
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdFailed",
                data = mapOf(
                    "success" to false,
                    "message" to error.desc
                )
            )
        }

        /**
         * 每关闭一次广告时回调
         */
        override fun onRewardedVideoAdClosed(adInfo: ATAdInfo) {
            // Closing clears both the cache entry and the reward marker, so a later load with the
            // same viewId can deliver onReward again.
            Log.i(TAG, "激励视频-关闭")
            
            // 发送关闭事件到Flutter层
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdClose",
                data = mapOf("success" to true)
            )
            
            // 清理缓存
            rewardVideoAds.remove(viewId)
            // 清理奖励发送记录
            rewardSentViewIds.remove(viewId)
        }

        /**
         * 用户达成广告播放条件奖励时回调
         */
        override fun onReward(adInfo: ATAdInfo) {
            // The set allows one onReward per viewId until close: if the SDK reports a reward
            // twice for viewId "r1", the first call adds "r1" and sends the event, the second
            // finds it and sends nothing.
            Log.i(TAG, "激励视频-奖励发放")
            
            // 检查是否已经发送过奖励，避免重复发送
            if (!rewardSentViewIds.contains(viewId)) {
                // 标记为已发送奖励
                rewardSentViewIds.add(viewId)
                // 发送奖励事件到Flutter层
                ToponAdManager.sendCallback(
                    viewId = viewId,
                    event = "onReward",
                    data = mapOf("success" to true)
                )
            }
        }
    }

    /**
     * 用于监听广告View尺寸变化的布局监听器
     *
     * 该类实现了 ViewTreeObserver.OnGlobalLayoutListener 接口，
     * 用于监听 ATNativeView 的布局变化，当广告View的尺寸大于0且尚未渲染完成时，
     * 触发渲染完成回调并移除监听器以避免重复回调。
     *
     * @property nativeView 广告容器View，用于监听其布局变化
     * @property renderingCompleted 标记广告是否已渲染完成的布尔值引用
     * @property viewId 广告视图的唯一标识符，用于区分不同的广告实例
     */
    private class ToponAdManagerNativeViewLayoutListener(
        private val nativeView: ATNativeView,  // 广告容器View
        private val renderingCompleted: AtomicBoolean,    // 渲染状态标记
        private val viewId: String             // 广告视图唯一标识符
    ) : ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Runs on every layout pass until one where nativeView has a nonzero width and height: a
         * pass at 0x0 is ignored, while a pass at 1080x600 sets the flag, unregisters this
         * listener and sends onAdReady with width 1080 and height 600.
         */
        override fun onGlobalLayout() {
            // 检查View是否有有效尺寸
            if (nativeView.width > 0 && nativeView.height > 0 && !renderingCompleted.get()) {
                // 标记为已渲染
                renderingCompleted.set(true)
                // 注销监听器，避免重复回调
                nativeView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                
                // Width and height are read again for the log and the event, after the listener
                // was removed, so both carry the size from this same pass.
                Log.i(TAG, "信息流-广告View尺寸已确定: ${nativeView.width}x${nativeView.height}")
                
                // 发送尺寸确定事件
                ToponAdManager.sendCallback(
                    viewId = viewId,
                    event = "onAdReady",
                    data = mapOf(
                        "success" to true,
                        "width" to nativeView.width,
                        "height" to nativeView.height
                    )
                )
            }
        }
    }

    /**
     * 信息流广告事件监听器
     * 处理信息流广告的展示、点击、视频播放等事件
     */
    private class ToponAdManagerNativeAdListener(
        private val viewId: String
    ) : ATNativeEventListener {
        /**
         * 广告展示回调
         */
        override fun onAdImpressed(adView: ATNativeAdView, adInfo: ATAdInfo) {
            // An impression maps to onAdShow and a click to onAdClick, the same names the
            // full-screen formats use.
            Log.i(TAG, "信息流-展示")
            
            // 发送展示事件
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdShow",
                data = mapOf("success" to true)
            )
        }

        /**
         * 广告点击回调
         */
        override fun onAdClicked(adView: ATNativeAdView, adInfo: ATAdInfo) {
            Log.i(TAG, "信息流-点击")
            
            // 发送点击事件
            ToponAdManager.sendCallback(
                viewId = viewId,
                event = "onAdClick",
                data = mapOf("success" to true)
            )
        }

        /**
         * 视频播放开始回调
         */
        override fun onAdVideoStart(adView: ATNativeAdView) {
            // Video start, end and progress produce no Flutter event; progress is not even logged.
            Log.i(TAG, "信息流-视频开始")
        }

        /**
         * 视频播放结束回调
         */
        override fun onAdVideoEnd(adView: ATNativeAdView) {
            Log.i(TAG, "信息流-视频结束")
        }

        /**
         * 视频播放进度回调
         */
        override fun onAdVideoProgress(adView: ATNativeAdView, progress: Int) {
        }
    }

    /**
     * 加载开屏广告
     * @param activity 应用Activity实例
     * @param viewId 视图ID
     * @param placementId 广告位ID
     */
    fun loadSplashAd(
        activity: Activity,
        viewId: String,
        placementId: String
    ) {
        // The container is created through runOnUiThread, which runs at once on the UI thread and
        // is posted otherwise; showSplashAd reads splashContainer later from the load callback.
        Log.i(TAG, "开始加载开屏广告: viewId=$viewId, placementId=$placementId")

        // 在UI线程创建容器
        activity.runOnUiThread {
            // Only one splash container exists at a time, and every loadSplashAd replaces it
            // whatever the viewId.
            splashContainer = FrameLayout(activity)
        }

        // 创建开屏广告实例，超时时间8000ms
        val splashAd = ATSplashAd(
            activity,
            placementId,
            ToponAdManagerSplashListener(
                viewId = viewId,
                activity = activity
            ),
            8000
        )

        // 缓存开屏广告对象
        splashAds[viewId] = splashAd

        // 加载广告
        splashAd.loadAd()
    }

    /**
     * 显示开屏广告
     * @param activity 应用Activity实例
     * @param viewId 加载成功的开屏广告的视图ID
     */
    private fun showSplashAd(activity: Activity, viewId: String) {
        // 在UI线程中显示开屏广告
        activity.runOnUiThread {
            // If splashContainer is null (not yet created, or cleared by dismiss or cleanup),
            // nothing is attached or shown.
            splashContainer?.let { container ->
                // 检查Activity状态和View容器状态确保安全操作
                if (activity.isFinishing || activity.isDestroyed || container.parent != null) {
                    // A non-null parent means the container is already attached, so a repeated
                    // load callback does not add it twice.
                    return@let
                }

                // 延迟检查并显示，确保View已经完全初始化
                activity.window.decorView.postDelayed({
                    // 再次检查状态确保安全
                    if (activity.isFinishing || activity.isDestroyed || container.parent != null) {
                        // The checks repeat after the 500 ms delay because the activity may
                        // finish, or another call may attach the container, while the post is
                        // pending.
                        return@postDelayed
                    }

                    // 获取content view并添加容器
                    val contentView = activity.window?.decorView?.findViewById<ViewGroup>(android.R.id.content)
                    // The container is sized MATCH_PARENT inside android.R.id.content, then the
                    // splash is looked up by viewId at this moment; if its entry was removed
                    // meanwhile, no show call is made.
                    contentView?.addView(container, ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    ))

                    // 显示全屏广告
                    splashAds[viewId]?.show(activity, container)
                }, 500)
            }
        }
    }

    /**
     * 加载激励视频广告
     * @param activity 应用Activity实例
     * @param viewId 视图ID
     * @param placementId 广告位ID
     * @param userId 用户ID
     * @param customData 自定义数据
     */
    fun loadRewardAd(
        activity: Activity,
        viewId: String,
        placementId: String,
        userId: String,
        customData: String
    ) {
        // User data is set before load() is called, and the instance is cached only after load()
        // starts, keyed by viewId.
        Log.i(TAG, "开始加载激励视频广告: viewId=$viewId, placementId=$placementId")
        
        // 创建激励视频广告实例
        val rewardVideoAd = ATRewardVideoAd(activity, placementId)
        
        // 设置激励视频广告事件监听器
        rewardVideoAd.setAdListener(
            ToponAdManagerRewardVideoListener(
                viewId = viewId,
                rewardVideoAd = rewardVideoAd,
                activity = activity
            )
        )
        
        // 设置用户ID和自定义数据
        rewardVideoAd.setUserData(userId, customData)
        
        // 加载广告
        rewardVideoAd.load()
        
        // 缓存激励视频广告对象
        rewardVideoAds[viewId] = rewardVideoAd
    }
    
    /**
     * 发送回调事件到Flutter侧
     * @param type 回调类型
     * @param viewId 视图ID
     * @param event 事件名称
     * @param data 事件数据
     */
    fun sendCallback(
        type: String,
        viewId: String,
        event: String,
        data: Map<String, Any?>
    ) {
        // This public variant adds a "type" key so outside callers can tag the ad format; the
        // listeners here use the private overload, whose payload has no type.
        sendCallbackInternal(
            data = hashMapOf<String, Any>(
                "type" to type,
                "viewId" to viewId,
                "event" to event,
                "data" to data
            )
        )
    }

    /**
     * 发送回调事件到Flutter侧的通用方法
     * 统一处理所有类型的广告回调
     * 
     * @param viewId 视图ID，用于标识具体的广告实例
     * @param event 回调方法名，对应Flutter侧的回调方法
     * @param data 回调数据，包含具体的业务参数
     */
    private fun sendCallback(
        viewId: String,
        event: String,
        data: Map<String, Any?>
    ) {
        // For example, viewId "a1" and event "onAdShow" become {viewId=a1, event=onAdShow,
        // data={success=true}}, with no type key.
        sendCallbackInternal(
            data = hashMapOf<String, Any>(
                "viewId" to viewId,
                "event" to event,
                "data" to data
            )
        )
    }

    /**
     * 内部方法：实际发送回调事件到Flutter侧
     * 统一封装事件发送逻辑
     * 
     * @param data 完整的回调数据，包含方法名、参数等信息
     */
    private fun sendCallbackInternal(
        data: HashMap<String, Any>
    ) {
        // invokeMethod is called with no Result, so replies and errors from Flutter are never seen
        // here; with a null channel the event is dropped but both log lines still print.
        Log.d(TAG, "准备发送回调到Flutter: data=$data")
        callbackChannel?.invokeMethod("flutterCallbackDataUser", data)
        Log.d(TAG, "回调已发送到Flutter: data=$data")
    }

    /**
     * 清理所有广告资源
     */
    fun cleanup() {
        // 清理开屏广告资源
        splashAds.clear()
        // 清理激励视频广告资源
        rewardVideoAds.values.forEach { it.destory() }
        // Reward ads are destroyed before their map is cleared; splash ads are only cleared, and
        // nulling splashContainer does not detach a container that is already on screen.
        rewardVideoAds.clear()
        // 清理奖励发送记录
        rewardSentViewIds.clear()
        // 清理开屏广告容器
        splashContainer = null
        
        // 清理插屏广告资源
        interstitialAds.values.forEach { it.destory() }
        // Interstitials are destroyed like reward ads; listeners still active may later remove
        // keys from these now-empty maps, and removing a missing key does nothing.
        interstitialAds.clear()
    }
}
