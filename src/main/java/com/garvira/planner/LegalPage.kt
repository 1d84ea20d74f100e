package com.garvira.planner

import android.view.View

// SKELETON: replaced by the page owner
class LegalPage(private val act: MainActivity, private val kind: String) {
    fun build(): View = PageScaffold(act).apply { header("LegalPage", onBack = { act.closeOverlay() }); mount() }.root
}
