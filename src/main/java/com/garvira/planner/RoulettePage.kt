package com.garvira.planner

import android.view.View

// SKELETON: replaced by the page owner
class RoulettePage(private val act: MainActivity) {
    fun build(): View = PageScaffold(act).apply { header("RoulettePage", onBack = { act.closeOverlay() }); mount() }.root
}
