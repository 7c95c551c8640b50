package com.lanvadex.plugin

import android.app.Activity
import android.view.View
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry

/**
 * Does the Flutter engine's part for ToponPlugin: holds its channel handlers and view factories,
 * makes the calls that Dart would make, and keeps each event sent on "topon_plugin/callback".
 */
class FlutterHost(
    private val activity: Activity,
    private val onEvent: (Map<*, *>) -> Unit = {}
) : BinaryMessenger, PlatformViewRegistry {
    val plugin = ToponPlugin()
    val events = mutableListOf<Map<*, *>>()
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private val factories = mutableMapOf<String, PlatformViewFactory>()
    private val binding = FlutterPlugin.FlutterPluginBinding(this, this)

    override fun send(channel: String, message: MethodCall) {
        if (channel == "topon_plugin/callback" && message.method == "flutterCallbackDataUser") {
            val event = message.arguments as Map<*, *>
            events += event
            onEvent(event)
        }
    }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
        factories[viewTypeId] = factory
        return true
    }

    fun attach() {
        plugin.onAttachedToEngine(binding)
        plugin.onAttachedToActivity(object : ActivityPluginBinding {
            override val activity = this@FlutterHost.activity
        })
    }

    fun detach() {
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(binding)
    }

    /** Calls [method] on "topon_plugin" and returns the answer, as "success <value>", "error <code>" or "notImplemented". */
    fun call(method: String, vararg args: Pair<String, Any?>): String {
        var answer = "none"
        handlers.getValue("topon_plugin").onMethodCall(MethodCall(method, mapOf(*args)), object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer = "success $result"
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = "error $errorCode"
            }

            override fun notImplemented() {
                answer = "notImplemented"
            }
        })
        return answer
    }

    /** Creates the native ad's platform view, as a Flutter widget with these creation params does. */
    fun createNativeAdView(vararg params: Pair<String, Any>): View =
        factories.getValue(ToponPlugin.NATIVE_VIEW_TYPE).create(activity, 1, mapOf(*params)).getView()!!

    /** The events' names for [viewId], in order. */
    fun eventsOf(viewId: String) = events.filter { it["viewId"] == viewId }.map { it["event"] }
}
