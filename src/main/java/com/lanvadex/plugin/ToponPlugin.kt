/*
 * Routes Flutter method calls on the "topon_plugin" channel, and native-ad platform views, to
 * ToponAdManager, and passes it the Activity that is currently bound. Attaching to the engine
 * first hands ToponAdManager the messenger for its events, then registers this class as the method
 * handler and registers the view factory. Detaching from the engine removes the handler and calls
 * ToponAdManager.cleanup(). The activity field is set and cleared only by the ActivityAware hooks,
 * and both method calls and view creation read it, so ads load only while an Activity is bound.
 */
package com.lanvadex.plugin

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * TopOn插件入口
 * 将Flutter的方法调用和信息流广告视图交给ToponAdManager
 */
class ToponPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    companion object {
        private const val CHANNEL = "topon_plugin"
        /**
         * Public so the host can look up the factory; the Dart widget must use this same view type
         * for create to be reached.
         */
        const val NATIVE_VIEW_TYPE = "topon_plugin/native_ad"
    }

    private var channel: MethodChannel? = null
    private var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // ToponAdManager gets the messenger before the handler is registered, so it can send
        // events for any call this plugin then forwards.
        ToponAdManager.setupChannel(binding.binaryMessenger)
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel?.setMethodCallHandler(this)
        binding.platformViewRegistry.registerViewFactory(NATIVE_VIEW_TYPE, NativeAdViewFactory())
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        ToponAdManager.cleanup()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Between a config-change detach and the reattach, every known method is answered with
     * NO_ACTIVITY.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Unknown names are rejected before the Activity check, so a call such as loadBannerAd
        // gets notImplemented even when no Activity is bound.
        if (call.method !in listOf("initSdk", "loadSplashAd", "loadInterstitialAd", "loadRewardAd")) {
            result.notImplemented()
            return
        }
        // 广告需要Activity，未绑定时返回错误
        val activity = activity
        // The field is copied into a local so it can be null-checked once and then passed on as
        // non-null.
        if (activity == null) {
            result.error("NO_ACTIVITY", "Activity未绑定", null)
            return
        }
        // A missing key reaches ToponAdManager as "" rather than null.
        val viewId = call.argument<String>("viewId") ?: ""
        val placementId = call.argument<String>("placementId") ?: ""
        when (call.method) {
            "initSdk" -> {
                // initSdk's Boolean is the answer itself, for example "success false" for a blank
                // appId. The return keeps result.success from being called a second time below.
                result.success(ToponAdManager.initSdk(
                    activity,
                    call.argument<String>("appId") ?: "",
                    call.argument<String>("appKey") ?: ""
                ))
                return
            }
            "loadSplashAd" -> ToponAdManager.loadSplashAd(activity, viewId, placementId)
            "loadInterstitialAd" -> ToponAdManager.loadInterstitialAd(activity, viewId, placementId)
            "loadRewardAd" -> ToponAdManager.loadRewardAd(
                activity,
                viewId,
                placementId,
                call.argument<String>("userId") ?: "",
                call.argument<String>("customData") ?: ""
            )
        }
        // Load calls are answered with null at once. Whether the ad loads arrives later as events
        // on ToponAdManager's channel, not in this result.
        result.success(null)
    }

    /**
     * 信息流广告视图工厂
     * 创建参数: viewId, placementId, width, height
     */
    private inner class NativeAdViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
        override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
            // Creation params must hold viewId and placementId as strings and width and height as
            // numbers, or these casts throw.
            val params = args as Map<*, *>
            val container = FrameLayout(context)
            // With no bound Activity, the container is returned empty and no ad is requested.
            activity?.let {
                ToponAdManager.loadNativeAdIntoView(
                    it,
                    params["viewId"] as String,
                    params["placementId"] as String,
                    container,
                    (params["width"] as Number).toInt(),
                    (params["height"] as Number).toInt()
                )
            }
            // Flutter embeds the same container that ToponAdManager renders into.
            return object : PlatformView {
                override fun getView(): View = container
                override fun dispose() {}
            }
        }
    }
}
