package com.garvira.planner

import android.view.View

// SKELETON: replaced by the page owner
class SettingsPage(private val act: MainActivity) {
    fun build(): View = PageScaffold(act).apply { header("SettingsPage", onBack = { act.closeOverlay() }); mount() }.root
}
