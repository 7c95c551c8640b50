// Stand-in for Flutter's Activity hooks for plug-ins (the host's part); see io/flutter/plugin/common/BinaryMessenger.kt.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityPluginBinding {
    val activity: Activity
}

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}
