package com.garvira.planner

import android.view.View

// SKELETON: replaced by the page owner
class CustomWeekPage(private val act: MainActivity) {
    fun build(): View = PageScaffold(act).apply { header("CustomWeekPage", onBack = { act.closeOverlay() }); mount() }.root
}
