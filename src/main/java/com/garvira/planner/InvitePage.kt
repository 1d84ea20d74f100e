package com.garvira.planner

import android.view.View

// SKELETON: replaced by the page owner
class InvitePage(private val act: MainActivity) {
    fun build(): View = PageScaffold(act).apply { header("InvitePage", onBack = { act.closeOverlay() }); mount() }.root
}
