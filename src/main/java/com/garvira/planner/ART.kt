/*
 * Names the empty-state illustration image files for four pages.
 */
package com.garvira.planner

/** 空页插画资源名 */
object ART {
  const val STOCK = "库存页空状态插画.jpg"
  const val SHOPPING = "清单页空状态插画.jpg"
  const val PLAN = "计划页空状态插画.jpg"
  const val RECIPE = "食谱页空状态插画.jpg"
}
