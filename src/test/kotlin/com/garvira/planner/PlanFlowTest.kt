package com.garvira.planner

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanFlowTest {
    @Test fun planTabOpens() {
        val act = TestKit.launch()
        assertTrue(TestKit.texts(act), TestKit.texts(act).contains("生成计划配置"))
    }
}
