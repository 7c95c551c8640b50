// Stand-in for Flutter's engine (the host), which no registry serves: messages cross as objects,
// a MethodCall each, with no byte codec.
package io.flutter.plugin.common

/** The engine's side of the channels. */
interface BinaryMessenger {
    /** Hands [message] to the engine on [channel]. */
    fun send(channel: String, message: MethodCall)

    /** Sets what answers the engine's messages on [channel]; null removes it. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.send(name, MethodCall(method, arguments))
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler)
    }
}

/** No bytes cross here, so a codec only names the format. */
interface MessageCodec<T>

class StandardMessageCodec : MessageCodec<Any> {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
