/*
 * Sets the roulette filters and the custom week by tapping their labels, then checks the draw and
 * the stored week against act.store and CustomWeekStore. The expected pool is rebuilt here from
 * the same three conditions the tapped chips stand for, and draw() is called directly, so the
 * result can be compared with it.
 */
package com.garvira.planner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouletteTest {
    @Test fun drawHonoursFiltersAndCount() {
        val act = TestKit.launch()
        act.openRoulette(); TestKit.idle()
        TestKit.tap(act, "3 道"); TestKit.tap(act, "家常菜"); TestKit.tap(act, "只看合口味"); TestKit.tap(act, "只看现在能做")
        // The pool the draw must pick from: category 家常菜, Prefs.matchesTaste and store.cookableNow
        // all true.
        val pass = act.store.data.recipes.filter { it.repoCategory == "家常菜" && Prefs.matchesTaste(act, it) && act.store.cookableNow(it) }
        val drawn = RoulettePage(act).draw()
        // The count chip caps the result, so a pool of 2 gives 2 dishes. The next line checks that
        // no recipe id appears twice.
        assertEquals(minOf(3, pass.size), drawn.size)
        assertEquals(drawn.size, drawn.map { it.id }.toSet().size)
        assertTrue(pass.containsAll(drawn))
        TestKit.tap(act, "转一转")
        assertTrue(TestKit.texts(act), TestKit.texts(act).contains("上菜啦"))
    }

    @Test fun nothingPassesSaysSo() {
        val act = TestKit.launch()
        act.openRoulette(); TestKit.idle()
        TestKit.tap(act, "自制餐"); TestKit.tap(act, "转一转")
        assertTrue(TestKit.lastToast(), TestKit.lastToast()!!.contains("没有符合条件的菜"))
        assertFalse(TestKit.texts(act).contains("上菜啦"))
    }

    @Test fun customWeekSavedThenApplied() {
        val act = TestKit.launch()
        act.openCustomWeek(); TestKit.idle()
        TestKit.tap(act, "周三"); TestKit.tap(act, "添加"); TestKit.tap(act, "番茄炒蛋")
        TestKit.tap(act, "保存并铺满本周")
        val id = act.store.data.recipes.first { it.name == "番茄炒蛋" }.id
        // Index 2 is the third day of weekPlan, the one tapped as 周三, and the added dish is
        // expected in its breakfast slot.
        assertEquals(listOf(id), act.store.data.weekPlan[2]["breakfast"])
        assertEquals(CustomWeekStore.load(), act.store.data.weekPlan)
        assertTrue(TestKit.texts(act), TestKit.texts(act).contains("生成计划配置"))
        val again = TestKit.launch()
        again.openCustomWeek(); TestKit.idle(); TestKit.tap(again, "周三")
        assertTrue(TestKit.texts(again), TestKit.texts(again).contains("番茄炒蛋"))
        TestKit.tap(again, "移除"); again.closeOverlay(); again.openCustomWeek(); TestKit.idle()   // unsaved edits don't come back
        assertTrue(TestKit.texts(again), TestKit.texts(again).contains("番茄炒蛋"))
    }

    @Test fun emptyWeekIsNotSaved() {
        val act = TestKit.launch()
        act.openCustomWeek(); TestKit.idle()
        TestKit.tap(act, "保存模板")
        assertTrue(TestKit.lastToast(), TestKit.lastToast()!!.contains("还没选菜"))
        // An empty week must leave no template behind, so hasSaved() stays false.
        assertFalse(CustomWeekStore.hasSaved())
    }
}
