/*
 * Adapts the ad SDK's reward-video load listener, holding a string-keyed map; every callback is an
 * external method, so no listener behaviour is written in Kotlin here.
 */
package com.jq.gm.manager

import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import npdcc0.DtcLoader
import npdcc0.hidden.Hidden0

internal class AdManagerRewardVideoAdListener(private val map: HashMap<String, Any>) : TTAdNative.RewardVideoAdListener {
    companion object {
        // 注册本类的native方法实现
        init {
            // Registration sits in the companion's static initializer, so it runs before any
            // instance exists and before the SDK can call an external method, which would
            // otherwise throw UnsatisfiedLinkError.
            DtcLoader.registerNativesForClass(0, AdManagerRewardVideoAdListener::class.java)
            Hidden0.special_clinit_0_50(AdManagerRewardVideoAdListener::class.java)
        }
    }

    override external fun onError(code: Int, message: String?)
    override external fun onRewardVideoAdLoad(ad: TTRewardVideoAd?)
    override external fun onRewardVideoCached()
    override external fun onRewardVideoCached(ad: TTRewardVideoAd?)
}
