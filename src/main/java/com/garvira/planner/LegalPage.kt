/*
 * Renders the user agreement or the privacy policy as one card of titled sections, under a header
 * whose back action closes the overlay. Only kind "privacy" selects PRIVACY; any other value, not
 * just "terms", selects TERMS. Each section is a title-body pair. The first title gets no top gap,
 * and later titles get a larger gap to separate sections.
 */
package com.garvira.planner

import android.content.Context
import android.view.View

/** 《用户协议》（kind = "terms"）与《隐私政策》（kind = "privacy"），纯文字 + 返回。 */
class LegalPage(private val act: MainActivity, private val kind: String) {
    private val ctx: Context = act

    fun build(): View {
        val privacy = kind == "privacy"
        val sc = PageScaffold(ctx)
        sc.header(if (privacy) "隐私政策" else "用户协议", "章鱼宝盒 · 开发者：示例软件工作室", { act.closeOverlay() })
        sc.mount()
        // All sections go into this single card, which is pushed into the scaffold content only
        // after it has been filled.
        val box = card(ctx, 16f, 18f)
        (if (privacy) PRIVACY else TERMS).forEachIndexed { i, (title, body) ->
            push(box, tv(ctx, title, 14.5f, Res.color(ctx, R.color.ink), true), if (i == 0) 0f else 16f)
            push(box, tv(ctx, body, 12.5f, Res.color(ctx, R.color.ink_soft)).apply {
                setLineSpacing(Dp.dp(ctx, 4f).toFloat(), 1f)
            }, 6f)
        }
        push(sc.content, box, 4f)
        return sc.root
    }

    private companion object {
        /**
         * These are ordered (title, body) pairs: list order is display order, and the numbering is
         * written into the titles, so adding or moving a section means renumbering by hand. The
         * fourth body refers to section three of PRIVACY by number, so reordering PRIVACY means
         * updating that text too.
         */
        val TERMS = listOf(
            "一、服务内容" to
                "章鱼宝盒是一款膳食规划工具，提供菜谱、库存、一周菜计划、采购清单、提醒、打卡和买菜记账等功能。" +
                "不注册账号也能使用本机的全部规划功能。",
            "二、账号" to
                "注册需要邮箱和 8–64 位密码。请妥善保管密码，账号下的操作视为你本人所为。" +
                "注册时可填写好友的邀请码，你和好友各得 7 天免广告。",
            "三、本机数据" to
                "菜谱、库存、周计划、采购清单、买菜花费等保存在你的手机本地，卸载即删除。" +
                "需要备份请在「我的 → 设置 → 导出数据」中导出。",
            "四、广告" to
                "应用内可能展示第三方广告（穿山甲 GroMore）。免广告期间不展示横幅广告。" +
                "广告 SDK 如何处理信息，见《隐私政策》第三条。",
            "五、内容说明" to
                "菜谱、用量和营养数据为估算，仅供参考，不构成医疗或营养建议。过敏、忌口和特殊饮食请自行判断。",
            "六、个人信息" to
                "我们如何收集、使用和保护你的信息，见《隐私政策》。",
            "七、停止使用" to
                "你可以随时退出登录、注销账号或卸载应用。",
        )

        /**
         * Rendered with the same layout as TERMS. The sixth body repeats points from the second
         * and third, so edits to those sections may need matching edits here.
         */
        val PRIVACY = listOf(
            "一、本机数据" to
                "菜谱、库存、周计划、采购清单、买菜花费和提醒设置等保存在你的手机本地，卸载即删除。",
            "二、账号信息" to
                "注册或登录时，你的邮箱与密码经 HTTPS 提交至账号服务，用于跨设备登录。" +
                "登录后：打卡时提交当天计划的菜品道数，用于统计打卡天数；买菜记账会提交金额与记录时间，保存在你的账号下；" +
                "邀请好友、查询免广告时长、接入第三方时，按账号 ID 查询。",
            "三、第三方广告 SDK" to
                "穿山甲 GroMore 广告 SDK 用于为你展示广告。你同意本政策后，SDK 才会初始化，" +
                "并收集设备标识符（AndroidID、OAID）、MAC 地址、软件安装列表、网络信息、粗略位置等，" +
                "用于广告投放、归因与反作弊。不同意则 SDK 不初始化、不采集任何信息。",
            "四、匿名使用统计" to
                "同意本政策后，应用会上报事件名（如打开应用、打卡）、随机生成的匿名设备 ID 和次数，用于了解功能使用情况；" +
                "不包含你的邮箱、账号或本机数据。",
            "五、权限" to
                "网络：账号、云同步和广告。\n" +
                "通知与闹钟：提醒功能，使用时弹窗申请，拒绝不影响其它功能。\n" +
                "开机自启：手机重启后恢复你设置的提醒。",
            "六、撤回与删除" to
                "不同意本政策，则不收集任何信息、不初始化任何 SDK。" +
                "「我的」中可退出登录（本机数据保留）；「我的 → 设置」中可清空本机数据、注销账号；卸载应用会删除全部本机数据。",
        )
    }
}
