/*
 * Drives the recipe screens of MainActivity through TestKit and checks the results against
 * act.store.data. It covers paging and category filtering of the browse list, stock taken off
 * after cooking a seed recipe, the new-recipe editor's draft and save, and refusal of an empty
 * name. Each test starts its own TestKit.launch(), so no screen state carries between tests.
 */
package com.garvira.planner

import android.view.ViewGroup
import android.widget.ScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecipesTest {
    /**
     * A line of the top window's text counts as a recipe row only when it holds the marker "分钟 ·
     * ", which leaves out headings and chips.
     */
    private fun rows(act: MainActivity) = TestKit.texts(act).lines().filter { it.contains("分钟 · ") }

    private fun scrollToEnd(act: MainActivity) {
        val sc = TestKit.views(act.window.decorView).filterIsInstance<ScrollView>().first()
        // Scrolling to the content height of the ScrollView's only child reaches the bottom, and
        // idle() then runs what the scroll posted; the test expects that to load the next page.
        sc.scrollTo(0, (sc.getChildAt(0) as ViewGroup).height)
        TestKit.idle()
    }

    @Test fun browseFiltersByCategoryAndLoadsMoreNearTheEnd() {
        val act = TestKit.launch()
        act.goTab("recipes"); TestKit.idle()
        val total = act.store.data.recipes.size
        // At least 25 recipes guarantee a second page, so the count after scrolling differs from
        // the first page: 24 rows before, then 48, or all of them when fewer (30 recipes give 30).
        assertTrue(total > 24)
        assertEquals(24, rows(act).size)
        scrollToEnd(act)
        assertEquals(minOf(48, total), rows(act).size)

        TestKit.tap(act, "清淡餐")
        val light = rows(act)
        assertEquals(act.store.data.recipes.count { it.repoCategory == "清淡餐" }, light.size)
        assertTrue(light.all { it.startsWith("清淡餐 · ") })
    }

    @Test fun cookedDeductsUsedIngredientsFromStock() {
        val act = TestKit.launch()
        fun pieces(name: String) = act.store.data.stock.first { it.name == name }.stock
        val tomatoes = pieces("番茄"); val eggs = pieces("鸡蛋")
        act.openDetail("seed_tomato-egg"); TestKit.idle()
        TestKit.tap(act, "做完了")
        // The seed recipe seed_tomato-egg is expected to use 2 番茄 and 3 鸡蛋, so 6 番茄 in stock would
        // drop to 4.
        assertEquals(tomatoes - 2, pieces("番茄"))
        assertEquals(eggs - 3, pieces("鸡蛋"))
        assertTrue(TestKit.lastToast()!!.contains("番茄 2个"))
    }

    @Test fun editorKeepsDraftAcrossLeavingAndSavesIntoTheList() {
        val act = TestKit.launch()
        act.goTab("recipes"); TestKit.idle()
        TestKit.tap(act, "＋ 新建")
        TestKit.type(act, "菜名", "外婆红烧肉")
        TestKit.type(act, "食材名", "五花肉")
        // Leaving with back and opening a new editor must bring back the typed name, which shows
        // the draft outlives the exit.
        act.onBackPressed(); TestKit.idle()
        TestKit.tap(act, "＋ 新建")
        assertTrue(TestKit.texts(act).contains("外婆红烧肉"))

        TestKit.tap(act, "保存菜谱")
        assertEquals("已保存「外婆红烧肉」", TestKit.lastToast())
        val saved = act.store.data.recipes.first { it.name == "外婆红烧肉" }
        assertFalse(saved.isSeed)
        assertEquals("自制餐", saved.repoCategory)
        assertEquals("meat", saved.ingredients.single().category)
        // Saving is expected to drop the draft stored under recipe:new, so the next new editor
        // starts empty.
        assertNull(act.store.readDraft("recipe:new"))
        TestKit.tap(act, "自制餐")
        assertTrue(TestKit.texts(act).contains("外婆红烧肉"))
    }

    @Test fun editorRefusesAnEmptyName() {
        val act = TestKit.launch()
        val before = act.store.data.recipes.size
        act.openEdit(null); TestKit.idle()
        TestKit.tap(act, "保存菜谱")
        assertEquals("请填写菜名", TestKit.lastToast())
        assertEquals(before, act.store.data.recipes.size)
    }
}
