package com.garvira.planner

/** 分区定义（category 取值 → 显示名/emoji/提示） */
data class ShopZone(val key: String, val label: String, val emoji: String, val hint: String)
