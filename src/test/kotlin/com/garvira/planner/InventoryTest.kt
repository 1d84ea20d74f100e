/*
 * Drives the inventory tab of a launched MainActivity by tapping visible texts, then checks both
 * the StockItem data in act.store and the rendered text. Items are looked up by name, so the tests
 * depend on the seeded sample stock (番茄, 生抽, 料酒, 盐). tapIn finds an item's label and climbs
 * through its ancestors until one contains a visible view with the button text. This presses the
 * button in that item's own card rather than a same-named button belonging to another item.
 */
package com.garvira.planner

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class InventoryTest {
    /**
     * goTab is followed by idle so pending UI work has finished before any assertion.
     */
    private fun openInventory(): MainActivity = TestKit.launch().also { it.goTab("inventory"); TestKit.idle() }

    /**
     * first throws if no stock item has that name, which fails the test.
     */
    private fun item(act: MainActivity, name: String) = act.store.data.stock.first { it.name == name }

    /** Taps the button [btn] that sits in the same card as the item named [name]. */
    private fun tapIn(act: MainActivity, name: String, btn: String) {
        val label = TestKit.views(TestKit.top(act)).filterIsInstance<TextView>().first { it.isShown && it.text.toString() == name }
        var box: View = label
        while (true) {
            // Climbs one parent per pass, and continue keeps climbing until a match appears. If
            // nothing matches, the loop ends with a throw at the top of the hierarchy.
            box = box.parent as View
            val hit = TestKit.views(box).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == btn } ?: continue
            hit.performClick(); TestKit.idle(); return
        }
    }

    @Test fun dueReminderShowsOnTopAndBoughtClearsIt() {
        val act = openInventory()
        act.store.setReminder(item(act, "生抽").id, 7, 7)   // lasts 7 days, notice 7 days ahead: due today
        act.rerender(); TestKit.idle()
        val t = TestKit.texts(act)
        // Checks that the reminder banner appears and that 生抽 is listed before the 冰箱 section
        // header.
        assertTrue(t, t.contains("该补货了") && t.indexOf("生抽") < t.indexOf("冰箱 🧊"))
        tapIn(act, "生抽", "已买过")
        assertFalse(isReminderDue(item(act, "生抽")))
        // 已买过 refills the bottle to full as well as clearing the reminder.
        assertEquals("full", item(act, "生抽").fill)
        assertFalse(TestKit.texts(act).contains("该补货了"))
        assertTrue(TestKit.lastToast()!!.contains("已补满"))
    }

    @Test fun freshPlusAndMinusChangeTheCount() {
        val act = openInventory()
        // The seeded 番茄 row starts at 3 with 4 days left.
        assertTrue(TestKit.texts(act).contains("3个 · 4 天后到期"))
        tapIn(act, "番茄", "＋")
        assertEquals(4, item(act, "番茄").stock)
        // Goes 4 → 3 → 2.
        tapIn(act, "番茄", "−"); tapIn(act, "番茄", "−")
        assertEquals(2, item(act, "番茄").stock)
        assertTrue(TestKit.texts(act).contains("2个 · 4 天后到期"))
    }

    @Test fun pantryPourOutLowersTheLevel() {
        val act = openInventory()
        assertEquals("half", item(act, "生抽").fill)
        tapIn(act, "生抽", "倒一点")
        // half drops one level to quarter, while the bottle count stays 1.
        assertEquals("quarter", item(act, "生抽").fill)
        assertEquals(1, item(act, "生抽").stock)
        assertEquals("「生抽」快见底", TestKit.lastToast())
    }

    @Test fun pourOutAtEmptyStaysEmpty() {
        val act = openInventory()
        assertEquals("empty", item(act, "料酒").fill)   // seeded with 0 bottles
        tapIn(act, "料酒", "倒一点")
        assertEquals("empty", item(act, "料酒").fill)
        assertEquals(0, item(act, "料酒").stock)
        assertTrue(TestKit.lastToast()!!.contains("已经用完"))
    }

    @Test fun resetRestoresDefaultsFromEmptyState() {
        val act = openInventory()
        // Ids are copied into a list first, so the loop does not walk the stock list while
        // deleteStock changes it.
        act.store.data.stock.map { it.id }.forEach { act.store.deleteStock(it) }
        act.rerender(); TestKit.idle()
        assertTrue(TestKit.texts(act).contains("库存还是空的"))
        TestKit.tap(act, "恢复默认库存")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); TestKit.idle()
        assertEquals(seedStock().map { it.name }, act.store.data.stock.map { it.name })
        // After the reset, the 调料架 section counts 13 items.
        assertTrue(TestKit.texts(act).contains("调料架 · 共 13 样"))
    }

    @Test fun reminderIsDueOnItsDayNotTheDayBefore() {
        // Only the reminder fields vary. The other StockItem arguments are fixed.
        fun withReminder(days: Int, lead: Int, snooze: String? = null) = StockItem("x", "盐", "seasoning", 2, "瓶", "", "", 1, 0,
            reminder = RestockReminder(days, lead, 0, snooze))
        assertTrue(isReminderDue(withReminder(7, 7)))                                   // due date today
        assertFalse(isReminderDue(withReminder(7, 6)))                                  // due date tomorrow
        // Bought 11 days ago and lasting 14 days with a 3-day notice: 14 − 3 = 11 days after
        // purchase, which is today.
        assertTrue(isReminderDue(withReminder(14, 3).copy(purchaseDate = shiftISO(todayISO(), -11))))  // counted from purchase
        assertTrue(isReminderDue(withReminder(30, 3, todayISO())))                      // snoozed until today
        val act = openInventory(); val salt = item(act, "盐")
        act.openStock(salt.id); TestKit.idle()                                          // the editor previews the same date
        // The editor text must show the same date that reminderDueDate computes from salt's own
        // reminder fields.
        assertTrue(TestKit.texts(act).contains("提醒日 ${formatDateCN(reminderDueDate(salt.reminder!!.daysUntilOut, salt.reminder!!.leadDays, salt.purchaseDate))}"))
        // Even with 0 days and 0 notice, a snooze until tomorrow keeps the reminder from being
        // due.
        assertFalse(isReminderDue(withReminder(0, 0, shiftISO(todayISO(), 1))))         // snoozed until tomorrow
    }
}
