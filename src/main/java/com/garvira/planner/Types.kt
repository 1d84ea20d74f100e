package com.garvira.planner

import org.json.JSONArray
import org.json.JSONObject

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

// ---- 数据模型 ----

/** 食材品类：key、名称、所在区位名、图标 */
data class Category(val key: String, val label: String, val zone: String, val emoji: String)

data class RecipeIngredient(val id: String, val name: String, val qty: Double, val unit: String, val category: String) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("qty", qty).put("unit", unit).put("category", category)

    companion object {
        fun fromJson(o: JSONObject) = RecipeIngredient(
            o.optString("id").ifEmpty { uid("ri") }, o.getString("name"), o.optDouble("qty", 1.0),
            o.optString("unit", "个"), o.optString("category", "vegetable"))
    }
}

data class RecipeStep(val title: String, val text: String, val minutes: Int, val tip: String? = null) {
    fun toJson(): JSONObject = JSONObject().put("title", title).put("text", text).put("minutes", minutes).apply { tip?.let { put("tip", it) } }

    companion object {
        fun fromJson(o: JSONObject) = RecipeStep(o.optString("title"), o.optString("text"), o.optInt("minutes", 0),
            o.optString("tip", "").ifEmpty { null })
    }
}

/** 营养估算：热量 kcal、蛋白质 / 碳水 / 脂肪 g */
data class NutritionEstimate(val calories: Int, val protein: Int, val carbs: Int, val fat: Int)

data class Recipe(
    val id: String,
    val name: String,
    val servings: Int,
    val minutes: Int,
    val difficulty: String,
    val tags: List<String>,
    val repoCategory: String,
    val ingredients: List<RecipeIngredient>,
    val notes: String = "",
    val imageUrl: String? = null,
    val steps: List<RecipeStep>? = null,
    val nutrition: NutritionEstimate? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val isSeed: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("name", name); put("servings", servings); put("minutes", minutes)
        put("difficulty", difficulty); put("tags", JSONArray(tags)); put("repoCategory", repoCategory)
        put("ingredients", JSONArray().also { a -> ingredients.forEach { a.put(it.toJson()) } })
        put("notes", notes); imageUrl?.let { put("imageUrl", it) }
        steps?.let { s -> put("steps", JSONArray().also { a -> s.forEach { a.put(it.toJson()) } }) }
        nutrition?.let { put("nutrition", JSONArray(listOf(it.calories, it.protein, it.carbs, it.fat))) }
        put("createdAt", createdAt); put("isSeed", isSeed)
    }

    companion object {
        fun fromJson(o: JSONObject): Recipe {
            fun <T> list(key: String, f: (JSONArray, Int) -> T): List<T> =
                o.optJSONArray(key)?.let { a -> (0 until a.length()).map { f(a, it) } } ?: emptyList()
            val n = list("nutrition") { a, i -> a.optInt(i) }
            return Recipe(
                id = o.getString("id"), name = o.getString("name"),
                servings = o.optInt("servings", 2), minutes = o.optInt("minutes", 20),
                difficulty = o.optString("difficulty", DIFFICULTIES[0]),
                tags = list("tags") { a, i -> a.optString(i) },
                repoCategory = o.optString("repoCategory", "自制餐"),
                ingredients = list("ingredients") { a, i -> RecipeIngredient.fromJson(a.getJSONObject(i)) },
                notes = o.optString("notes", ""),
                imageUrl = o.optString("imageUrl", "").ifEmpty { null },
                steps = if (o.has("steps")) list("steps") { a, i -> RecipeStep.fromJson(a.getJSONObject(i)) } else null,
                nutrition = if (n.size == 4) NutritionEstimate(n[0], n[1], n[2], n[3]) else null,
                createdAt = o.optLong("createdAt", 0L),
                isSeed = o.optBoolean("isSeed", false),
            )
        }
    }
}

/** 全部本地数据：种子版本、周计划（7 天 × 餐次 → 菜谱 id）、食谱、库存、采购清单、草稿 */
data class AppData(
    val seedVer: String,
    val weekPlan: List<Map<String, List<String>>>,
    val recipes: List<Recipe>,
    val stock: List<StockItem>,
    val shopping: ShoppingList,
    val drafts: Map<String, String>,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("seedVer", seedVer)
        put("weekPlan", JSONArray().also { a ->
            weekPlan.forEach { day -> a.put(JSONObject().also { o -> day.forEach { (s, ids) -> o.put(s, JSONArray(ids)) } }) }
        })
        put("recipes", JSONArray().also { a -> recipes.forEach { a.put(it.toJson()) } })
        put("stock", JSONArray().also { a -> stock.forEach { a.put(it.toJson()) } })
        put("shopping", shopping.toJson())
        put("drafts", JSONObject(drafts))
    }
}
