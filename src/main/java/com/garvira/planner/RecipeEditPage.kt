package com.garvira.planner

import android.view.View

// SKELETON: replaced by the page owner
class RecipeEditPage(private val act: MainActivity, private val recipeId: String?) {
    fun build(): View = PageScaffold(act).apply { header("RecipeEditPage", onBack = { act.closeOverlay() }); mount() }.root
}
