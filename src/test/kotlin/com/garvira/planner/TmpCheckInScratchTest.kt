package com.garvira.planner

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TmpCheckInScratchTest {
    @Test fun dump() {
        val act = TestKit.launch()
        Account.saveAuth("k@163.com", "secret123", "t", "100009")
        Account.markWechatBound(true)
        AdFree.updateFromServer(System.currentTimeMillis() / 1000 + 3 * 86400 + 100)
        act.goTab("profile"); println("PROFILE:\n" + TestKit.texts(act))
        AdFree.updateFromServer(0); act.clearState("invite."); act.openInvite(); println("INVITE:\n" + TestKit.texts(act))
        Account.signOutKeepData(); act.rerender(); println("INVITE-OUT:\n" + TestKit.texts(act))
        act.openLegal("terms"); println("TERMS:\n" + TestKit.texts(act))
        act.openLegal("privacy"); println("PRIV:\n" + TestKit.texts(act))
    }
}
