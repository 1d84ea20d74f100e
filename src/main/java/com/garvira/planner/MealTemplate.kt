package com.garvira.planner

// 饮食模板
data class MealTemplate(
    val key: String,
    val name: String,
    val desc: String,       // 一句话说明
    val days: List<DayPlan>,
    val people: Int = 2,    // 按几口人的份量
)
