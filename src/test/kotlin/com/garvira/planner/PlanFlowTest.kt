/*
 * Exercises the planning flow on a launched activity: one-tap week generation, templates,
 * persistence through a new Store read from the same SharedPreferences, shopping-gap arithmetic
 * and scroll restoration after rerender. Every test builds its own activity with TestKit.launch().
 * The persistence test also corrupts the saved JSON to show that each broken entry is dropped on
 * its own.
 */
package com.garvira.planner

import android.widget.ScrollView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanFlowTest {
    @Test fun soloWeekFillsTwentyOneMealsAndItsShoppingList() {
        val act = TestKit.launch()
        TestKit.tap(act, "一键生成一人食一周")
        assertTrue(TestKit.lastToast(), TestKit.lastToast()!!.contains("21 餐"))
        val plan = act.store.data.weekPlan
        // 7 days × 3 slots = 21, and each slot must hold exactly one dish.
        assertEquals(21, (0 until 7).sumOf { d -> listOf("breakfast", "lunch", "dinner").count { plan[d][it]?.size == 1 } })
        assertTrue(act.store.data.shopping.lines.isNotEmpty())
        // 午/晚各 2 或 3 道：配菜与汤按名字都找得到内置菜，采购清单也算上它们的食材
        assertEquals(35, act.store.applyTemplate("home2"))
        assertEquals(49, act.store.applyTemplate("family"))
        act.store.generateShopping()
        assertTrue(act.store.data.shopping.lines.any { it.name == "冬瓜" })
    }

    @Test fun restartKeepsPlanAndOwnRecipesAndRefreshesSeeds() {
        val act = TestKit.launch()
        val seeds = act.store.data.recipes.size
        act.store.saveRecipe(Recipe("rc_1", "我的拌面", 1, 10, "简单", emptyList(), "自制餐",
            listOf(RecipeIngredient("ri_1", "挂面", 1.0, "把", "grain"))))
        act.store.setMeal(2, "dinner", "rc_1")
        act.store.setMeal(2, "lunch", "seed_tomato-egg")
        // A new Store built on the same activity reads back what the first one saved.
        val again = Store(act).data
        assertEquals(seeds + 1, again.recipes.size)
        assertEquals("我的拌面", again.recipes.last().name)
        assertEquals(listOf("rc_1"), again.weekPlan[2]["dinner"])
        assertEquals(listOf("seed_tomato-egg"), again.weekPlan[2]["lunch"])
        assertEquals(act.store.data.stock.map { it.name }, again.stock.map { it.name })
        // 存档里坏了一道菜、一天、一样库存或一条清单：只丢那一条，其余照常读回
        val prefs = act.getSharedPreferences(Store.KEY, 0)
        val o = JSONObject(prefs.getString(Store.KEY, null)!!)
        // Four corruptions: a recipe with only an id, day 0 replaced by a string, an empty stock
        // object and an empty shopping line.
        o.getJSONArray("recipes").put(JSONObject().put("id", "rc_bad"))
        o.getJSONArray("weekPlan").put(0, "?")
        o.getJSONArray("stock").put(JSONObject())
        o.getJSONObject("shopping").getJSONArray("lines").put(JSONObject())
        // commit writes synchronously, so the Store built next sees the corrupted JSON.
        prefs.edit().putString(Store.KEY, o.toString()).commit()
        val kept = Store(act).data
        assertEquals("我的拌面", kept.recipes.last().name)
        // Day 2 survives even though day 0 is broken.
        assertEquals(listOf("rc_1"), kept.weekPlan[2]["dinner"])
        assertEquals(again.stock.size, kept.stock.size)
        assertEquals(again.shopping.lines.size, kept.shopping.lines.size)
    }

    @Test fun shoppingGapIsNeedLessStock() {
        val store = TestKit.launch().store
        val tomato = store.data.stock.first { it.name == "番茄" }   // 3 个 in the sample stock
        store.setMeal(0, "lunch", "seed_tomato-egg")                  // needs 番茄 2, 鸡蛋 3
        store.setMeal(1, "lunch", "seed_tomato-egg")
        store.generateShopping()
        val line = store.data.shopping.lines.first { it.name == "番茄" }
        // Two lunches × 2 tomatoes = 4 required. Minus the 3 in stock leaves 1 to buy.
        assertEquals(1.0, line.needQty, 0.0)
        assertEquals(4.0, line.required, 0.0)
        assertEquals(tomato.stock.toDouble(), line.stocked, 0.0)
        // Eggs: 2 × 3 = 6 required, and a gap of 2 means 4 are counted as stocked.
        assertEquals(2.0, store.data.shopping.lines.first { it.name == "鸡蛋" }.needQty, 0.0)
        assertTrue(store.data.shopping.lines.none { it.name == "盐" })
    }

    @Test fun scrollPositionComesBackAfterRerender() {
        val act = TestKit.launch()
        TestKit.tap(act, "一键生成一人食一周")
        fun scroll() = TestKit.views(act.window.decorView).filterIsInstance<ScrollView>().first()
        // 600 pixels down must survive a full rerender.
        scroll().scrollTo(0, 600)
        TestKit.idle()
        act.rerender()
        TestKit.idle()
        assertEquals(600, scroll().scrollY)
    }
}
