package com.garvira.planner

// 饮食模板
data class MealTemplate(
    val key: String,
    val name: String,
    val desc: String,       // 一句话说明
    val days: List<DayPlan>,
    val people: Int = 2,    // 按几口人的份量
)

/** 模板里一天的三餐主菜（种子 key） */
data class DayPlan(val breakfast: String, val lunch: String, val dinner: String)
