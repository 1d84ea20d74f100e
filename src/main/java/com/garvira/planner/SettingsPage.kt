/*
 * Builds the settings overlay as one scrolling page of cards: data export and wipe, the last crash
 * log, and an account card that appears only while signed in. Each destructive action goes through
 * a confirm dialog and then calls act.rerender(), so the page is rebuilt from the current store
 * and account state. build() reads the crash log once, so the copy button copies the same text the
 * card shows. export() writes the JSON into the app's private files directory first and copies it
 * to the clipboard only if that write succeeds.
 */
package com.garvira.planner

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import java.io.File

/**
 * 设置：导出数据（写文件 + 复制到剪贴板）、清空数据、崩溃日志（查看 / 复制 / 清除）、注销账号（已登录时）。
 */
class SettingsPage(private val act: MainActivity) {
    private val ctx: Context = act
    /**
     * A getter rather than a stored value, so every use reads whatever Store the activity holds at
     * that moment.
     */
    private val store: Store get() = act.store

    fun build(): View {
        val sc = PageScaffold(ctx)
        sc.header("设置", "数据与账号", { act.closeOverlay() })
        sc.mount()
        val c = sc.content

        push(c, card(ctx, 16f, 16f).apply {
            push(this, cardHead(ctx, "数据", "菜谱、库存、周计划和清单都存在本机"), 0f)
            push(this, menuItem(ctx, "导出数据", "存成 JSON 文件，同时复制到剪贴板") { export() }, 12f)
            push(this, menuItem(ctx, "清空数据", "清掉周计划、库存、清单和自建菜谱") {
                confirm(ctx, "清空数据", "周计划、库存、采购清单和你自建的菜谱都会被清掉，无法恢复。建议先导出一份。确定清空吗？",
                    "清空", "取消", danger = true) {
                    store.clearAll()
                    act.rerender()
                    toastOnce(ctx, "已清空本机数据")
                }
            }, 8f)
        }, 4f)

        // Read once per build. Null shows 暂无 and leaves out the copy/clear row.
        val crash = act.lastCrash()
        push(c, card(ctx, 16f, 16f).apply {
            push(this, cardHead(ctx, "崩溃日志", "出问题时把它复制给开发者"), 0f)
            // Only the first 3000 characters are displayed, but the copy button below copies the
            // full crash text.
            push(this, tv(ctx, crash?.take(3000) ?: "暂无", 11f, Res.color(ctx, R.color.ink_soft)).apply {
                val p = Dp.dp(ctx, 10f); setPadding(p, p, p, p)
                setLineSpacing(Dp.dp(ctx, 2f).toFloat(), 1f)
                background = Bg.round(Res.color(ctx, R.color.muted), 12f, ctx = ctx)
            }, 10f)
            if (crash != null) push(this, row(ctx).apply {
                addView(button(ctx, "复制", BtnVariant.SOFT, BtnSize.SM) {
                    copy("crash", crash)
                    toastOnce(ctx, "崩溃日志已复制")
                })
                addView(hGap(ctx, 8f))
                addView(button(ctx, "清除", BtnVariant.GHOST, BtnSize.SM) {
                    act.clearCrashLog()
                    act.rerender()
                    toastOnce(ctx, "崩溃日志已清除")
                })
            }, 10f)
        }, 14f)

        // When signed out the whole card is left out, so 注销账号 can only be reached with a session.
        if (Account.isLoggedIn()) push(c, card(ctx, 16f, 16f).apply {
            push(this, cardHead(ctx, "账号", Account.getString(Account.K_USER_EMAIL)), 0f)
            push(this, button(ctx, "注销账号", BtnVariant.GHOST, BtnSize.MD, full = true) {
                confirm(ctx, "注销账号", "注销后本机的账号信息和记住的登录邮箱、密码都会清除，菜谱、库存等本机数据不受影响。确定注销吗？",
                    "注销", "取消", danger = true) {
                    Account.deleteAccount()
                    act.rerender()
                    toastOnce(ctx, "账号已注销")
                }
            }, 12f)
        }, 14f)

        return sc.root
    }

    private fun export() {
        val json = store.exportJSON()
        // The file name is fixed and writeText replaces the contents, so each export overwrites
        // the previous one.
        val f = File(ctx.filesDir, "章鱼宝盒-导出.json")
        try {
            f.writeText(json)
        } catch (e: Exception) {
            toastOnce(ctx, "导出失败：${e.message}")
            return
        }
        // Reached only after a successful write. A failed write returns early, leaving the
        // clipboard untouched.
        copy("章鱼宝盒导出", json)
        toastOnce(ctx, "已导出到 ${f.absolutePath}，并复制到剪贴板")
    }

    private fun copy(label: String, text: String) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
    }
}
