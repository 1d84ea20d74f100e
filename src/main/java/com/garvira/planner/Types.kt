package com.garvira.planner

// 常量、品类枚举、填料程度、菜谱数据，以及品类/区域的映射函数

val MEAL_SLOTS = listOf("breakfast", "lunch", "dinner", "snack")
val MEAL_LABELS = mapOf(
    "breakfast" to "早餐",
    "lunch" to "午餐",
    "dinner" to "晚餐",
    "snack" to "加餐"
)
val DAY_LABELS = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

// 预置单位
val UNIT_OPTIONS = listOf("g", "斤", "个", "勺", "瓶", "袋", "把", "颗", "片", "根", "朵", "盒", "条")
val STOCK_UNIT_OPTIONS = listOf("个", "瓶", "袋", "把", "盒", "根", "颗", "片", "斤")
/**
 * Ordered from fullest to empty; fillDown moves one place along this list.
 */
val FILL_LEVELS = listOf("full", "threeQuarter", "half", "quarter", "empty")
val FILL_LABEL = mapOf(
    "full" to "满的",
    "threeQuarter" to "还剩大半",
    "half" to "剩一半",
    "quarter" to "快见底",
    "empty" to "已经用完"
)

val CATEGORIES = listOf(
    Category("vegetable", "蔬菜", "蔬菜区", "🥬"),
    Category("meat", "肉禽", "肉禽区", "🥩"),
    Category("seafood", "水产", "水产区", "🐟"),
    Category("eggmilk", "蛋奶", "蛋奶区", "🥚"),
    Category("grain", "粮油", "粮油区", "🍚"),
    Category("seasoning", "调料", "调料区", "🧂")
)

// 冰箱原料默认单位：调料 瓶、米面 袋、其余 个
fun defaultStockUnitOf(category: String): String = when (category) {
    "seasoning" -> "瓶"
    "grain" -> "袋"
    else -> "个"
}

/**
 * Unknown keys fall back to the first category, vegetable, so callers always get a Category.
 */
fun categoryOf(key: String): Category = CATEGORIES.firstOrNull { it.key == key } ?: CATEGORIES[0]

/**
 * Only seasoning is kept in the pantry; every other key, unknown ones included, counts as fresh.
 */
fun zoneOf(key: String): String = if (key == "seasoning") "pantry" else "fresh"

// ---- 购物单按区位集中购买 ----
val SHOP_ZONES = listOf(
    ShopZone("veg", "蔬菜区", "🥬", "生鲜蔬菜、菌菇、豆制品都在这一片"),
    ShopZone("meat", "肉禽区", "🥩", "猪牛鸡鸭、水产海鲜，买完记得早点回家放冰箱"),
    ShopZone("milk", "蛋奶区", "🥚", "鸡蛋、牛奶、酸奶、奶酪等冷藏品"),
    ShopZone("season", "调料区", "🧂", "油盐酱醋、干货香料，一次买齐能用很久")
)

// 品类 → 区位
fun shopZoneOf(category: String): String = when (category) {
    "meat", "seafood" -> "meat"
    "eggmilk" -> "milk"
    "seasoning" -> "season"
    else -> "veg"
}

/**
 * shopZoneOf only returns keys listed here; any other key gets the catch-all label.
 */
fun shopZoneLabel(key: String): String = SHOP_ZONES.firstOrNull { it.key == key }?.label ?: "其他区"

// ---- 菜谱库 ----

// 菜谱库分类
val REPO_CATEGORIES = listOf("家常菜", "快手餐", "清淡餐", "高蛋白", "自制餐")
val DIFFICULTIES = listOf("简单", "中等", "复杂")
val RECIPE_TAGS = listOf("快手", "下饭", "清淡", "高蛋白")
