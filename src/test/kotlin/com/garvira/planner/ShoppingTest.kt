/*
 * Tests the shopping tab and the grocery spending page by tapping and typing through TestKit, then
 * reads back act.store.data.shopping, the stock list and Account's grocery records. setUp launches
 * a fresh activity, signs out while keeping data and empties the grocery list, so each test begins
 * signed out with no spend recorded. Dialogs are confirmed through the latest AlertDialog's
 * positive button. The sync test registers against a local AccountServer and polls until the
 * record is marked synced.
 */
package com.garvira.planner

import android.app.AlertDialog
import com.garvira.planner.TestKit.idle
import com.garvira.planner.TestKit.lastToast
import com.garvira.planner.TestKit.tap
import com.garvira.planner.TestKit.texts
import com.garvira.planner.TestKit.type
import com.garvira.planner.stub.AccountServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ShoppingTest {
    /**
     * Set by setUp before every test, so each test works on its own launched activity.
     */
    private lateinit var act: MainActivity

    @Before fun setUp() {
        act = TestKit.launch()
        Account.signOutKeepData()
        Account.setGroceryList(emptyList())
    }

    private fun openTab() { act.goTab("shopping"); idle() }
    private fun line(name: String) = act.store.data.shopping.lines.firstOrNull { it.name == name }
    private fun stock(name: String) = act.store.data.stock.firstOrNull { it.name == name }
    /**
     * Presses the positive button of the newest AlertDialog and idles so its action has run before
     * the next assertion.
     */
    private fun okDialog() {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
    }

    @Test fun generatedListIsGroupedByZone() {
        val s = act.store
        // A recipe with milk in 袋, beef in grams and potatoes, planned for day 0 lunch, puts one
        // item in each of three zones and none in the seasoning zone.
        s.saveRecipe(Recipe("r_t", "测试菜", 2, 10, "简单", emptyList(), "自制餐", listOf(
            RecipeIngredient("i1", "牛奶", 2.0, "袋", "eggmilk"),
            RecipeIngredient("i2", "牛肉", 300.0, "g", "meat"),
            RecipeIngredient("i3", "土豆", 2.0, "个", "vegetable"))))
        s.setMeal(0, "lunch", "r_t")
        openTab()
        assertTrue(texts(act).contains("清单还是空的"))
        tap(act, "生成本周采购清单")
        val t = texts(act)
        assertTrue(t, t.contains("生成于"))
        // Zones are expected in the order 🥬 蔬菜区, 🥩 肉禽区, 🥚 蛋奶区, checked by where their headers fall
        // in the joined screen text.
        assertTrue(t, t.indexOf("🥬 蔬菜区") < t.indexOf("🥩 肉禽区") && t.indexOf("🥩 肉禽区") < t.indexOf("🥚 蛋奶区"))
        assertFalse(t.contains("调料区"))
        assertTrue(t, t.contains("本周需要 300g / 家里有 0g\n300g"))   // a weight need shows in grams, not in 袋
        // 2袋 needed with 1袋 at home leaves 1袋 to buy, the figure on the line under the need text.
        assertTrue(t, t.contains("本周需要 2袋 / 家里有 1袋\n1袋"))
        tap(act, "牛肉")                                                    // 300g goes into stock as 1, not 300
        assertEquals(1, stock("牛肉")!!.stock)
    }

    @Test fun tickAddsToStockUntickTakesBackClearAndRegenerate() {
        act.store.addShoppingLine("番茄", "vegetable", 2.0, "个")
        openTab()
        tap(act, "番茄")
        // Ticking 2 个 of 番茄 raises stock from 3 to 5, and unticking takes the 2 back, leaving 3.
        assertTrue(line("番茄")!!.bought); assertEquals(5, stock("番茄")!!.stock)
        tap(act, "番茄")
        assertFalse(line("番茄")!!.bought); assertEquals(3, stock("番茄")!!.stock)
        tap(act, "番茄")
        tap(act, "重新生成")                      // a ticked line: asks first, and says manual ticks stay
        // generatedAt stays null while the confirm dialog is open; only okDialog() regenerates.
        assertEquals(null, act.store.data.shopping.generatedAt)
        assertTrue(texts(act), texts(act).contains("手动添加的项目连同勾选保留"))
        okDialog()
        assertTrue(act.store.data.shopping.generatedAt != null)
        act.store.addShoppingLine("土豆", "vegetable", 1.0, "个")
        openTab(); tap(act, "土豆"); tap(act, "清除已买")
        assertEquals(null, line("土豆"))
    }

    @Test fun syncBoughtAddsANameNotInStock() {
        act.store.addShoppingLine("牛腩", "meat", 2.0, "个")
        openTab()
        tap(act, "牛腩")
        val s = stock("牛腩")!!
        // Ticking a line whose name has no stock item creates one with the line's quantity 2 and
        // category meat.
        assertEquals(2, s.stock); assertEquals("meat", s.category)
    }

    @Test fun manualAddMergesRefusesEmptyNameAndRemoves() {
        openTab()
        tap(act, "＋ 添加"); tap(act, "加入清单")
        assertEquals("先填名称", lastToast())
        type(act, "比如「番茄」", "番茄"); type(act, "数量", "2"); tap(act, "加入清单")
        tap(act, "＋ 添加"); type(act, "比如「番茄」", "番茄"); type(act, "数量", "3"); tap(act, "加入清单")
        // Adding the same name twice merges into one line, 2 + 3 giving needQty 5.0 with the
        // manual flag; category vegetable is expected for 番茄 without one being chosen here.
        val l = act.store.data.shopping.lines.single()
        assertEquals(5.0, l.needQty, 0.0); assertEquals("vegetable", l.category); assertTrue(l.manual)
        assertTrue(texts(act).contains("手动\n5个"))
        tap(act, "✕")
        assertTrue(act.store.data.shopping.lines.isEmpty())
    }

    @Test fun qrExportWritesTheFile() {
        act.store.addShoppingLine("番茄", "vegetable", 2.0, "个")
        openTab()
        tap(act, "清单二维码")
        // The export is expected at shopping-qr.png in the app's files directory, with its full
        // path shown in the dialog that 好的 closes.
        val f = File(act.filesDir, "shopping-qr.png")
        assertTrue(f.length() > 0)
        assertTrue(texts(act).contains(f.absolutePath))
        tap(act, "好的")
        // Once the only line is bought, nothing is left to export and a toast says so.
        act.store.toggleBought(line("番茄")!!.id)
        openTab(); tap(act, "清单二维码")
        assertEquals("没有要买的了，不用导出", lastToast())
    }

    @Test fun groceryAddEditDeleteWithTotals() {
        openTab(); tap(act, "买菜花费")
        tap(act, "记一笔")
        // An empty amount and then 0 are both refused; only 36.5 makes a record, shown as ¥36.50
        // in the month, year and all totals and marked 未同步 while signed out.
        assertEquals("请输入大于 0 的金额", lastToast())
        type(act, "金额", "0"); tap(act, "记一笔")
        assertTrue(Account.groceryList().isEmpty())
        type(act, "金额", "36.5"); tap(act, "记一笔")
        var t = texts(act)
        assertTrue(t, t.contains("¥36.50\n本月") && t.contains("¥36.50\n今年") && t.contains("¥36.50\n全部") && t.contains("未同步"))
        tap(act, "改"); type(act, "金额", "40"); tap(act, "保存")
        assertEquals(40.0, Account.groceryList().single().amount, 0.0)
        assertTrue(texts(act).contains("¥40.00\n全部"))
        tap(act, "删"); okDialog()
        assertTrue(Account.groceryList().isEmpty())
    }

    @Test fun monthTotalLeavesOutLastMomentOfLastMonth() {
        val startOfMonth = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // One millisecond before the first of this month belongs to last month, so the month total
        // is 5 and the all-time total 15.
        Account.addGrocerySpend(10.0, startOfMonth - 1)
        Account.addGrocerySpend(5.0, startOfMonth)
        act.openGrocery(); idle()
        val t = texts(act)
        assertTrue(t, t.contains("¥5.00\n本月") && t.contains("¥15.00\n全部"))
        // The month key is formatted yyyy-MM with Locale.US, so it has ASCII digits whatever the
        // default locale is.
        assertEquals(5.0, Account.groceryMonthTotal(SimpleDateFormat("yyyy-MM", Locale.US).format(Date(startOfMonth))), 0.0)
    }

    @Test fun signedInRecordIsSynced() {
        val server = AccountServer.start()
        try {
            AuthApi.baseUrl = server.url
            // Registration needs a captcha, and captchaCodeOf reads the code the server stored
            // under that key.
            val c = AuthApi.fetchCaptcha()
            val r = AuthApi.register("g@163.com", "secret123", c.key, server.captchaCodeOf(c.key)!!, "")
            // With the session saved, the next record is expected to be sent to the server and
            // marked synced.
            Account.saveAuth("g@163.com", "secret123", r.appToken, r.userId, r.appTtl)
            act.openGrocery(); idle()
            type(act, "金额", "12"); tap(act, "记一笔")
            val until = System.currentTimeMillis() + 5000
            // Polls for up to 5 seconds and idles the main looper every 20 ms so the upload's
            // outcome can be applied.
            while (!Account.groceryList().single().synced && System.currentTimeMillis() < until) { Thread.sleep(20); idle() }
            idle()
            assertTrue(texts(act).contains("已同步"))
        } finally { server.stop() }
    }
}
