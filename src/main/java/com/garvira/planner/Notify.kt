/*
 * Schedules and fires reminder notifications through AlarmManager. Each meal reminder gets one
 * alarm, keyed by the hash of its id, and there is one daily restock alarm. Every alarm is
 * delivered to ReminderReceiver, which posts a notification and arms the next occurrence, because
 * setAndAllowWhileIdle fires only once. Alarms do not survive a reboot, so the boot broadcast runs
 * scheduleAll again. Reminder settings are read from Prefs fresh at each firing, so edits or
 * deletions made after scheduling are seen when the alarm goes off.
 */
package com.garvira.planner

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 系统通知提醒：用餐提醒（按周几重复或单次）与每日补货检查，都用 AlarmManager 定时，
 * 到点由 [ReminderReceiver] 发通知并排下一次；开机后由同一个接收器全部重排。
 */
object Notify {
    const val CHANNEL = "garvira-reminders"
    const val ACTION_MEAL = "com.garvira.planner.action.MEAL_REMINDER"
    const val ACTION_RESTOCK = "com.garvira.planner.action.RESTOCK_CHECK"
    const val EXTRA_ID = "reminderId"
    /**
     * Serves as both the restock notification id and the restock PendingIntent request code.
     */
    const val RESTOCK_NOTIFY_ID = 7100

    private fun alarms(ctx: Context) = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private fun manager(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun ensureChannel(ctx: Context) {
        // Notification channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        manager(ctx).createNotificationChannel(
            NotificationChannel(CHANNEL, "提醒", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "用餐提醒与补货提醒"
            })
    }

    /** 启动 / 开机时：所有开启的用餐提醒和补货提醒重新排上 */
    fun scheduleAll(ctx: Context) {
        Prefs.reminders(ctx).forEach { schedule(ctx, it) }
        scheduleRestock(ctx)
    }

    /** 排下一次；关闭的、或单次且已过期的，取消 */
    fun schedule(ctx: Context, r: MealReminder) {
        // Disabled reminders skip the time calculation and go straight to cancel.
        val at = if (r.enabled) nextTrigger(r) else null
        if (at == null) { cancel(ctx, r.id); return }
        // The alarm is one-shot and inexact but can fire in Doze, so fireMeal must schedule again
        // for repeating reminders.
        alarms(ctx).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, mealIntent(ctx, r.id))
    }

    fun cancel(ctx: Context, id: String) {
        alarms(ctx).cancel(mealIntent(ctx, id))
    }

    /** 补货提醒：开启则排到下一个「每天 hh:mm」，关闭则取消 */
    fun scheduleRestock(ctx: Context) {
        val a = Prefs.restockReminder(ctx)
        // The same request code and action are built either way, so cancel matches the alarm that
        // was set earlier.
        val pi = restockIntent(ctx)
        if (!a.enabled) { alarms(ctx).cancel(pi); return }
        alarms(ctx).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextDaily(a.hour, a.minute, System.currentTimeMillis()), pi)
    }

    /**
     * 下一次提醒时刻：按周重复的取 repeatDays（DAY_LABELS 下标，0=周一）里还没到的最近一天的 hh:mm；
     * 单次的取 onceDate 当天（没有日期则今天，今天已过则明天），已过去的单次返回 null。
     */
    fun nextTrigger(r: MealReminder, now: Long = System.currentTimeMillis()): Long? {
        if (r.repeatDays.isNotEmpty()) {
            // Offsets 0..7 cover eight days. Offset 7 lands on today's weekday next week, which is
            // needed when today is the only repeat day and its time has already passed.
            for (offset in 0..7) {
                val c = atTime(now, r.hour, r.minute).apply { add(Calendar.DATE, offset) }
                // Calendar.DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Adding 5 and taking mod 7
                // maps Monday (2) to 0 and Sunday (1) to 6.
                val dayIdx = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7   // 周一=0 .. 周日=6
                if (dayIdx in r.repeatDays && c.timeInMillis > now) return c.timeInMillis
            }
            // Reached only if repeatDays holds no index from 0 to 6; schedule then cancels.
            return null
        }
        // With no onceDate, the next occurrence of hh:mm today or tomorrow is used, so a dateless
        // one-shot never returns null.
        val date = r.onceDate ?: return nextDaily(r.hour, r.minute, now)
        // The date is parsed as midnight in the default time zone. An unparsable date gives null,
        // which schedule treats as a cancel.
        val d = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date) }.getOrNull() ?: return null
        val c = Calendar.getInstance().apply {
            time = d
            set(Calendar.HOUR_OF_DAY, r.hour); set(Calendar.MINUTE, r.minute)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // For example, an onceDate of today at 08:00, checked at 09:00, returns null.
        return c.timeInMillis.takeIf { it > now }
    }

    private fun nextDaily(hour: Int, minute: Int, now: Long): Long {
        val c = atTime(now, hour, minute)
        // A time equal to now also rolls over. With hour 21, minute 0 and now exactly 21:00, the
        // result is 21:00 tomorrow.
        if (c.timeInMillis <= now) c.add(Calendar.DATE, 1)
        return c.timeInMillis
    }

    /**
     * Keeps the date of now in the default time zone and replaces only the time of day.
     */
    private fun atTime(now: Long, hour: Int, minute: Int) = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    /**
     * FLAG_UPDATE_CURRENT lets repeated scheduling reuse the matching PendingIntent.
     * FLAG_IMMUTABLE is mandatory for apps targeting API 31 and up.
     */
    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /**
     * Alarms match on request code and Intent.filterEquals, which ignores extras, so the id hash
     * is what tells meal alarms apart.
     */
    private fun mealIntent(ctx: Context, id: String): PendingIntent =
        PendingIntent.getBroadcast(ctx, id.hashCode(),
            Intent(ctx, ReminderReceiver::class.java).setAction(ACTION_MEAL).putExtra(EXTRA_ID, id), FLAGS)

    private fun restockIntent(ctx: Context): PendingIntent =
        PendingIntent.getBroadcast(ctx, RESTOCK_NOTIFY_ID,
            Intent(ctx, ReminderReceiver::class.java).setAction(ACTION_RESTOCK), FLAGS)

    /** 点通知打开 App 并落到 tab（inventory / plan） */
    private fun openApp(ctx: Context, tab: String, requestCode: Int): PendingIntent =
        PendingIntent.getActivity(ctx, requestCode,
            Intent(ctx, MainActivity::class.java).putExtra("openTab", tab)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP), FLAGS)

    private fun post(ctx: Context, id: Int, title: String, text: String, tab: String) {
        ensureChannel(ctx)
        @Suppress("DEPRECATION")
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, CHANNEL) else Notification.Builder(ctx)
        val n = b.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(openApp(ctx, tab, id))
            .setAutoCancel(true)
            .build()
        manager(ctx).notify(id, n)
    }

    /** 用餐提醒到点：发通知；按周重复的排下一次，单次的用完即关 */
    internal fun fireMeal(ctx: Context, id: String) {
        // A reminder deleted since it was scheduled is ignored here, and nothing arms it again.
        val r = Prefs.reminders(ctx).firstOrNull { it.id == id } ?: return
        if (!r.enabled) return
        post(ctx, id.hashCode(), r.title, "${r.timeText} · 点开看看今天吃什么", "plan")
        // One-shot reminders are switched off instead of rescheduled. Repeating ones compute the
        // next slot from the current time, so the slot that just fired is skipped.
        if (r.repeatDays.isEmpty()) Prefs.setEnabled(ctx, id, false) else schedule(ctx, r)
    }

    /** 补货检查到点：真有东西快用完（到了提醒日，或库存不高于预警值）才发通知，然后排明天 */
    internal fun fireRestock(ctx: Context) {
        // Builds a new Store in the receiver context. An item is low when its reminder is due or
        // its stock is at or below warnThreshold; for example, stock 1 with threshold 1 counts.
        val low = Store(ctx).data.stock.filter { isReminderDue(it) || it.stock <= it.warnThreshold }
        if (low.isNotEmpty()) {
            post(ctx, RESTOCK_NOTIFY_ID, "补货提醒：${low.size} 样快用完了",
                low.joinToString("、") { it.name } + "，记得补上", "inventory")
        }
        // Armed again even when nothing was low, so the daily check keeps running.
        scheduleRestock(ctx)
    }
}

/** 提醒闹钟与开机广播的接收器（在 AndroidManifest.xml 注册） */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            // A meal broadcast with no id extra is ignored.
            Notify.ACTION_MEAL -> intent.getStringExtra(Notify.EXTRA_ID)?.let { Notify.fireMeal(ctx, it) }
            Notify.ACTION_RESTOCK -> Notify.fireRestock(ctx)
            // After a reboot, every enabled meal reminder and the restock check are armed again.
            Intent.ACTION_BOOT_COMPLETED -> Notify.scheduleAll(ctx)
        }
    }
}
