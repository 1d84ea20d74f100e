package com.garvira.planner

import android.view.View

// SKELETON: replaced by the page owner
class InventoryPage(private val act: MainActivity) {
    fun build(): View = PageScaffold(act).apply { header("InventoryPage", onBack = { act.closeOverlay() }); mount() }.root
}
