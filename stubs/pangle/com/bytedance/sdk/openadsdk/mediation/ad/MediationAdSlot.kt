// Stand-in for the Pangle ad SDK's mediation slot (see OpenAdSdk.kt): it only carries the settings.
package com.bytedance.sdk.openadsdk.mediation.ad

class MediationAdSlot private constructor() {
    class Builder {
        fun setRewardName(name: String) = this
        fun setRewardAmount(n: Int) = this
        fun build() = MediationAdSlot()
    }
}
