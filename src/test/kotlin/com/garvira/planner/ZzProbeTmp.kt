package com.garvira.planner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
@RunWith(RobolectricTestRunner::class)
class ZzProbeTmp {
    @Test fun probe() {
        val act = TestKit.launch()
        for (c in listOf("全部") + REPO_CATEGORIES) {
            val rs = act.store.data.recipes.filter { c == "全部" || it.repoCategory == c }
            println("PROBE $c all=${rs.size} taste=${rs.count { Prefs.matchesTaste(act, it) }} cook=${rs.count { act.store.cookableNow(it) }} both=${rs.count { Prefs.matchesTaste(act, it) && act.store.cookableNow(it) }}")
        }
    }
}
