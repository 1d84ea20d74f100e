package com.garvira.planner

import android.view.View

// SKELETON: replaced by the page owner
class ProfilePage(private val act: MainActivity) {
    fun build(): View = PageScaffold(act).apply { header("ProfilePage", onBack = { act.closeOverlay() }); mount() }.root
}
