package com.garvira.planner

import android.view.View

// SKELETON: replaced by the page owner
class GroceryPage(private val act: MainActivity) {
    fun build(): View = PageScaffold(act).apply { header("GroceryPage", onBack = { act.closeOverlay() }); mount() }.root
}
