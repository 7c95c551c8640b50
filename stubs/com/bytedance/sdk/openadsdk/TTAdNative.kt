// Stand-in for Pangle's ad SDK (com.bytedance.sdk.openadsdk), an ad service that no registry serves:
// just the listener type and the ad that it is handed.
package com.bytedance.sdk.openadsdk

interface TTAdNative {
    interface RewardVideoAdListener {
        fun onError(code: Int, message: String?)
        fun onRewardVideoAdLoad(ad: TTRewardVideoAd?)
        fun onRewardVideoCached()
        fun onRewardVideoCached(ad: TTRewardVideoAd?)
    }
}

interface TTRewardVideoAd
