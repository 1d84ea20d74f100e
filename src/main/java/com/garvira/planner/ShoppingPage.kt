package com.garvira.planner

import android.view.View

// SKELETON: replaced by the page owner
class ShoppingPage(private val act: MainActivity) {
    fun build(): View = PageScaffold(act).apply { header("ShoppingPage", onBack = { act.closeOverlay() }); mount() }.root
}
