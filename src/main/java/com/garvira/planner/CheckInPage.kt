package com.garvira.planner

import android.view.View

// SKELETON: replaced by the page owner
class CheckInPage(private val act: MainActivity) {
    fun build(): View = PageScaffold(act).apply { header("CheckInPage", onBack = { act.closeOverlay() }); mount() }.root
}
