package com.garvira.planner

import android.view.View

// SKELETON: replaced by the page owner
class RecipesPage(private val act: MainActivity) {
    fun build(): View = PageScaffold(act).apply { header("RecipesPage", onBack = { act.closeOverlay() }); mount() }.root
}
