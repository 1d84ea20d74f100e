/*
 * Covers behaviour beyond single screens: the first-start consent gate and remote notice, open
 * reporting to the stats endpoint, meal and restock alarms with their notifications, the day
 * unlock from a rewarded ad, and how much of a tab icon is drawn on a dense screen. Alarms and
 * notifications are read through Robolectric's shadow AlarmManager and NotificationManager. An
 * alarm goes off when its PendingIntent is sent. Work done on other threads is awaited by polling
 * with waitUntil, and Stats statics that survive between tests are reset by reflection first.
 */
package com.garvira.planner

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.garvira.planner.stub.AccountServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class RuntimeTest {
    private fun waitUntil(cond: () -> Boolean) {
        // Polls up to 60 times with 100 ms sleeps, about 6 seconds, and idles the main looper
        // after each sleep so that results posted from worker threads are delivered; error() then
        // fails the test.
        repeat(60) { if (cond()) return; Thread.sleep(100); TestKit.idle() }
        error("timed out")
    }

    private fun alarms(act: MainActivity) = shadowOf(act.getSystemService(AlarmManager::class.java))
    private fun notes(act: MainActivity) = shadowOf(act.getSystemService(NotificationManager::class.java))
    private fun fire(pi: PendingIntent?) { pi!!.send(); TestKit.idle() }
    /**
     * Reads the openTab extra of the intent inside the notification's content intent, the tab a
     * tap on it is expected to open.
     */
    private fun openTabOf(n: Notification) = shadowOf(n.contentIntent).savedIntent.getStringExtra("openTab")

    private fun at(daysAhead: Int, hour: Int, minute: Int) = Calendar.getInstance().apply {
        // at(1, 7, 30) is tomorrow at 07:30:00.000 local time; zeroing seconds and milliseconds
        // lets it equal a scheduled trigger time exactly.
        add(Calendar.DATE, daysAhead); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** Stats keeps its prefs (lazy) and enabled flag in statics that outlive one Robolectric test: undo a consent they remember. */
    private fun forgetConsent() {
        App.init(RuntimeEnvironment.getApplication())
        Stats::class.java.getDeclaredField("enabled").apply { isAccessible = true }.setBoolean(null, false)
        // Kotlin keeps a by-lazy property in a static field named prefs$delegate, and reading
        // .value creates the preferences if nothing has yet; commit() writes the removal of agreed
        // at once.
        val prefs = Stats::class.java.getDeclaredField("prefs\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
        (prefs.value as SharedPreferences).edit().remove("agreed").commit()
        RemoteConfig.noticeShown = false
    }

    @Test fun firstStartAsksConsentOnceThenShowsNotice() {
        forgetConsent()
        // The server is switched to serve a notice, whose text the test waits for after consent is
        // given.
        val server = AccountServer.start().apply { notice = true; noticeTitle = "上新"; noticeText = "本周新增 5 道快手菜" }
        AuthApi.baseUrl = server.url
        try {
            // Built directly rather than through TestKit.launch(), which would store consent first
            // and skip the gate.
            val act = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { TestKit.idle() }
            assertTrue(TestKit.texts(act).contains("欢迎使用章鱼宝盒"))
            TestKit.tap(act, "同意并继续")
            assertTrue(Stats.agreedBefore())
            // The notice comes from the server over HTTP off the main thread, so it is polled for,
            // not read at once.
            waitUntil { TestKit.texts(act).contains("本周新增 5 道快手菜") }
            TestKit.tap(act, "知道了")
            assertTrue(TestKit.texts(act).contains("生成计划配置"))

            // A second activity must skip the consent screen because the agreement is now stored.
            val again = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { TestKit.idle() }
            assertFalse(TestKit.texts(again).contains("欢迎使用章鱼宝盒"))
        } finally { server.stop() }
    }

    @Test fun laterLaunchWithStoredConsentReportsOpen() {
        val server = AccountServer.start()
        Stats.url = "${server.url}/stats"
        try {
            // A new process: nothing enabled or reported yet, consent stored by an earlier run.
            Stats::class.java.getDeclaredField("enabled").apply { isAccessible = true }.setBoolean(null, false)
            (Stats::class.java.getDeclaredField("openedReported").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
            // launch() stores agreed=true, so this start takes the stored-consent path, and
            // exactly one OPEN event is expected at the server.
            TestKit.launch()
            waitUntil { server.statsOf(Stats.Event.OPEN) == 1 }
        } finally { server.stop() }
    }

    @Test fun mealRemindersFollowRepeatDaysAndOnceDate() {
        val act = TestKit.launch()
        val am = alarms(act)
        // 新建提醒默认工作日 18:00
        act.openReminder(); TestKit.tap(act, "＋ 新建"); TestKit.tap(act, "保存提醒")
        assertFalse(TestKit.texts(act).contains("保存提醒"))   // the sheet closes on save
        // single() also proves that saving the new reminder scheduled exactly one alarm.
        val saved = am.scheduledAlarms.single().triggerAtTime
        val c = Calendar.getInstance().apply { timeInMillis = saved }
        assertTrue(saved > System.currentTimeMillis() && c.get(Calendar.HOUR_OF_DAY) == 18 && c.get(Calendar.DAY_OF_WEEK) in Calendar.MONDAY..Calendar.FRIDAY)

        // The repeat day (today's index + 2) mod 7 wraps within the week, so index 6 gives 1, and
        // the alarm is expected at at(2, 8, 0).
        val weekly = MealReminder("w", "想想午饭吃什么", 8, 0, listOf((todayDayIndex() + 2) % 7))
        Prefs.saveReminder(act, weekly); Notify.schedule(act, weekly)
        val once = MealReminder("o", "买牛奶", 7, 30, emptyList(), shiftISO(todayISO(), 1))
        Notify.schedule(act, once)
        val times = am.scheduledAlarms.map { it.triggerAtTime }
        assertTrue(at(2, 8, 0) in times && at(1, 7, 30) in times)
        Notify.schedule(act, once.copy(onceDate = shiftISO(todayISO(), -1)))   // 已过去的单次不排
        // Rescheduling id o with a date already past must also remove the alarm set for tomorrow,
        // not just add none.
        assertFalse(at(1, 7, 30) in am.scheduledAlarms.map { it.triggerAtTime })

        // 到点：发出带标题的通知，点开回计划页，并排下一次
        fire(am.scheduledAlarms.first { it.triggerAtTime == at(2, 8, 0) }.operation)
        val n = notes(act).allNotifications.single()
        assertEquals("想想午饭吃什么", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("plan", openTabOf(n))
        assertTrue(at(2, 8, 0) in am.scheduledAlarms.map { it.triggerAtTime })
    }

    @Test fun restockCheckListsOnlyLowItems() {
        val act = TestKit.launch()
        val store = act.store
        // Every item gets stock 5 above threshold 1 and no own reminder, so the first check finds
        // nothing low and posts nothing.
        store.data.stock.forEach { store.updateStock(it.copy(stock = 5, warnThreshold = 1, reminder = null)) }
        Prefs.setRestockReminder(act, true, 20, 0); Notify.scheduleRestock(act)
        val am = alarms(act)
        fire(am.nextScheduledAlarm!!.operation)
        assertTrue(notes(act).allNotifications.isEmpty())

        val low = store.data.stock.first()
        // Stock 1 equals threshold 1, which the test expects to count as low.
        store.updateStock(low.copy(stock = 1))
        fire(am.nextScheduledAlarm!!.operation)
        val n = notes(act).allNotifications.single()
        assertEquals("${low.name}，记得补上", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("inventory", openTabOf(n))
        // The next restock alarm is expected at 20:00 today if that is still ahead, otherwise at
        // 20:00 tomorrow.
        assertEquals(at(if (System.currentTimeMillis() < at(0, 20, 0)) 0 else 1, 20, 0), am.nextScheduledAlarm!!.triggerAtTime)
    }

    @Test fun oneRewardedAdUnlocksTheRestOfTheDay() {
        val act = TestKit.launch()
        AdFree.updateFromServer(0)
        val results = mutableListOf<Boolean>()
        fun unlock(bypassFrequency: Boolean) = RewardedAd.show(act, bypassFrequency, false, {}, { results.add(it) })
        // Without a preloaded ad a play loads on a worker thread and reports back through the main looper.
        PangleAd.ensureInit(act); PangleAd.release()
        unlock(false)
        // Empty right after the call: the result arrives only when the worker's post runs on the
        // main looper.
        assertTrue(results.isEmpty())
        waitUntil { results == listOf(true) }

        PangleAd.release()
        unlock(false)                 // same day: at once, no ad
        assertEquals(listOf(true, true), results)
        unlock(true)                  // bypassFrequency asks for a new ad
        // Still two right after the call, because the new ad is loaded asynchronously like the
        // first one.
        assertEquals(2, results.size)
        waitUntil { results.size == 3 }
    }

    /**
     * NATIVE graphics mode makes Canvas drawing produce real pixels to count, and xxhdpi scales
     * each dp to 3 px.
     */
    @Test @Config(qualifiers = "xxhdpi") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tabIconsKeepThinLinesOnADenseScreen() {
        val icon = TestKit.views(TestKit.launch().window.decorView).filterIsInstance<TabIcon>().first()
        val bmp = Bitmap.createBitmap(icon.width, icon.height, Bitmap.Config.ARGB_8888)
        icon.draw(Canvas(bmp))
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // A pixel counts as inked when its alpha exceeds 128 of 255; the test passes below 40%,
        // e.g. fewer than 400 of 1000 pixels.
        val inked = px.count { Color.alpha(it) > 128 }
        assertTrue("$inked of ${px.size} px inked", inked < px.size * 0.4)
    }
}
