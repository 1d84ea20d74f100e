package com.garvira.planner

import kotlin.math.max

data class PantryIngredient(val name: String, val shelfDays: Int, val category: String? = null)

/** 默认食材 → 保鲜期与分类映射。 */
val PANTRY = listOf(
    PantryIngredient("大米", 180, "grain"), PantryIngredient("挂面", 120, "grain"),
    PantryIngredient("面条", 120, "grain"), PantryIngredient("燕麦", 180, "grain"),
    PantryIngredient("杂粮", 180, "grain"), PantryIngredient("黑米", 180, "grain"),
    PantryIngredient("粥米", 180, "grain"),
    PantryIngredient("食用油", 300, "grain"), PantryIngredient("豆腐", 3, "grain"),
    PantryIngredient("鸡蛋", 30, "eggmilk"), PantryIngredient("牛奶", 2, "eggmilk"),
    PantryIngredient("酸奶", 10, "eggmilk"), PantryIngredient("奶酪", 30, "eggmilk"),
    PantryIngredient("西兰花", 3, "vegetable"), PantryIngredient("胡萝卜", 14, "vegetable"),
    PantryIngredient("土豆", 21, "vegetable"), PantryIngredient("番茄", 4, "vegetable"),
    PantryIngredient("娃娃菜", 5, "vegetable"), PantryIngredient("菠菜", 3, "vegetable"),
    PantryIngredient("彩椒", 10, "vegetable"), PantryIngredient("小葱", 14, "vegetable"),
    PantryIngredient("生姜", 21, "vegetable"),
    PantryIngredient("鸡腿肉", 2, "meat"), PantryIngredient("五花肉", 3, "meat"),
    PantryIngredient("牛腩", 3, "meat"), PantryIngredient("虾仁", 3, "meat"),
    PantryIngredient("猪肉末", 1, "meat"), PantryIngredient("鸡胸肉", 2, "meat"),
    PantryIngredient("牛肉", 3, "meat"), PantryIngredient("龙利鱼", 3, "meat"),
)

/** 生成唯一 ID（非加密用）。 */
private var seq = 0
/**
 * Uniqueness depends on the in-process counter that follows the millisecond timestamp.
 */
fun uid(p: String = "id"): String =
    p + "_" + java.lang.Long.toString(System.currentTimeMillis(), 36) + "_" + Integer.toString(seq++, 36)

/** 按食材名查默认分类，未收录时归为 vegetable。 */
fun guessCategory(name: String): String = PANTRY.firstOrNull { it.name == name }?.category ?: "vegetable"

private fun ing(name: String, qty: Double, unit: String, category: String): SeedIng =
    SeedIng(name, qty, unit, category)
private fun gramIngredient(name: String, qty: Double, category: String): SeedIng = ing(name, qty, "g", category)
private fun seasoningIngredient(name: String, qty: Double): SeedIng = ing(name, qty, "勺", "seasoning")


/** 由种子数据生成内置食谱。 */
fun buildSeedRecipes(): List<Recipe> {
    // createdAt values are spaced one minute apart, and earlier seeds are older. The first seed is
    // ALL_SEEDS.size minutes before now and the last is 1 minute before. Ingredient ids are
    // regenerated on every call.
    return ALL_SEEDS.mapIndexed { i, s ->
        Recipe(
            // id 由种子 key 派生
            id = "seed_${s.key}",
            name = s.name,
            servings = s.servings,
            minutes = s.minutes,
            difficulty = s.difficulty,
            tags = s.tags,
            category = s.repoCategory,
            ingredients = s.ingredients.map { it -> RecipeIngredient(uid("ri"), it.name, it.qty, it.unit, it.category) },
            notes = s.notes,
            imageUrl = RECIPE_IMAGES[s.key],
            steps = RECIPE_STEPS[s.key],
            nutrition = NutritionEstimate(s.nutrition[0].toInt(), s.nutrition[1].toInt(), s.nutrition[2].toInt(), s.nutrition[3].toInt()),
            createdAt = System.currentTimeMillis() - (ALL_SEEDS.size - i) * 60000L,
            isSeed = true,
        )
    }
}

/* —— 周菜单模板：按菜品池循环排出 7 天 —— */

private fun cycle(pool: List<String>): List<DayPlan> =
    (0 until 7).map { i ->
        DayPlan(pool[i % pool.size], pool[(i + 1) % pool.size], pool[(i + 2) % pool.size])
    }

/**
 * Lunch is offset by 3 and dinner by 2, so pools of the same length give different dishes on the
 * same day. Day 0 takes bf[0], lu[3 % size] and dn[2 % size]. Any empty list throws
 * ArithmeticException.
 */
private fun triCycle(bf: List<String>, lu: List<String>, dn: List<String>): List<DayPlan> =
    (0 until 7).map { i ->
        DayPlan(bf[i % bf.size], lu[(i + 3) % lu.size], dn[(i + 2) % dn.size])
    }

/**
 * An unknown key gives an empty string, not null.
 */
fun recipeNameOf(key: String): String = SEED_NAME_BY_KEY[key] ?: ""

/** 空的一周菜单：7 天，每天按餐次存放菜名。 */
fun emptyPlan(): List<Map<String, List<String>>> = List(7) { mutableMapOf<String, List<String>>() }

/** 每餐应出的菜品道数，由用餐人数决定。 */
fun dishesFor(people: Int, slot: String): Int =
    when (slot) {
        "breakfast" -> if (people >= 4) 2 else 1
        "lunch", "dinner" -> if (people <= 1) 1 else if (people == 2) 2 else 3
        else -> 0
    }

/**
 * 配菜候选：按位置循环挑选，避免每日重复。
 */
private val SIDE_VEG = listOf("清炒上海青", "白灼芦笋", "枸杞西兰花", "涼拌菠菜", "涼拌海带丝", "清炒小白菜", "蚝油生菜", "番茄土豆", "清炒木耳", "蒜蓉菜心？")
private val SIDE_SOUP = listOf("番茄蛋汤", "紫菜蛋花汤", "冬瓜汤", "平菇汤", "腐竹汤", "豆芽汤？")
private val SIDE_BREAKFAST = listOf("水煮蛋", "茶叶蛋", "全麦小圆包", "香蕉", "牛奶", "无糖豆浆", "紫薯", "苹果")

private fun sideExtras(slot: String, count: Int, seed: Int, exclude: Set<String>): List<String> {
    if (count <= 0) return emptyList()
    val pool = when (slot) {
        "breakfast" -> SIDE_BREAKFAST
        "lunch" -> SIDE_VEG + SIDE_SOUP.take(2)
        "dinner" -> SIDE_VEG + SIDE_SOUP
        else -> emptyList()
    }
    // This check also keeps floorMod from being called with a zero divisor.
    if (pool.isEmpty()) return emptyList()
    val picked = mutableListOf<String>()
    // The seed can be negative because slot.hashCode() % 7 keeps the sign; floorMod keeps the
    // start index in 0 until pool.size.
    var start = Math.floorMod(seed, pool.size)
    var guard = 0
    // The guard allows three passes, so the loop always ends. When exclude leaves too few
    // candidates, fewer than count dishes come back.
    while (picked.size < count && guard < pool.size * 3) {
        val candidate = pool[Math.floorMod(start, pool.size)]
        if (candidate !in exclude && candidate !in picked) {
            picked.add(candidate)
        }
        start++
        guard++
    }
    return picked
}

/**
 * Returns the main dish first, then sides up to dishesFor. For 3 people at dinner that is the main
 * plus 2 sides.
 */
fun dishesOfDay(tpl: MealTemplate, dayIndex: Int, slot: String): List<String> {
    // A day index outside the template yields an empty list instead of throwing.
    val day = tpl.days.getOrNull(dayIndex) ?: return emptyList()
    val main = when (slot) {
        "breakfast" -> day.breakfast
        "lunch" -> day.lunch
        "dinner" -> day.dinner
        else -> return emptyList()
    }
    // With no main dish, no sides are added either.
    if (main.isEmpty()) return emptyList()
    // 按用餐人数补配菜：总道数减去主菜一道
    val extras = sideExtras(slot, dishesFor(tpl.people, slot) - 1, dayIndex * 2 + slot.hashCode() % 7, setOf(main))
    return listOf(main) + extras
}

/** 初始库存样例。 */
fun seedStock(): List<StockItem> {
    // 每行：名称、分类、件数、单位、距今到期天数、频次
    val rows = listOf<List<Any>>(
        listOf("鸡蛋", "eggmilk", 4, "个", 30, 2),
        listOf("番茄", "vegetable", 3, "个", 4, 1),
        listOf("牛奶", "eggmilk", 1, "袋", 2, 1),
        listOf("大米", "grain", 2, "袋", 180, 1),
        listOf("西兰花", "vegetable", 1, "颗", 3, 1),
        listOf("猪肉末", "meat", 1, "盒", 2, 1),
        listOf("挂面", "grain", 2, "把", 120, 1),
        listOf("鸡腿肉", "meat", 2, "个", 2, 1),
        listOf("娃娃菜", "vegetable", 1, "颗", 5, 1),
        listOf("豆腐", "grain", 1, "盒", 3, 1),
        listOf("食用油", "grain", 3, "瓶", 300, 1),
        listOf("盐", "seasoning", 4, "瓶", 540, 1),
        listOf("生抽", "seasoning", 2, "瓶", 240, 1),
        listOf("老抽", "seasoning", 3, "瓶", 300, 1),
        listOf("蚝油", "seasoning", 2, "瓶", 180, 1),
        listOf("香醋", "seasoning", 3, "瓶", 270, 1),
        listOf("白糖", "seasoning", 4, "瓶", 720, 1),
        listOf("豆瓣酱", "seasoning", 1, "瓶", 90, 1),
        listOf("料酒", "seasoning", 0, "瓶", 200, 1),
        listOf("香油", "seasoning", 1, "瓶", 210, 1),
        listOf("干辣椒", "seasoning", 3, "瓶", 150, 1),
        listOf("花椒", "seasoning", 2, "瓶", 180, 1),
        listOf("淀粉", "seasoning", 4, "瓶", 360, 1),
        listOf("黑胡椒", "seasoning", 1, "瓶", 240, 1),
    )
    // Dates are relative to today at call time; opened is always three days ago.
    val shiftDate: (Int) -> String = { offset -> shiftISO(todayISO(), offset) }
    // Every row must follow the column order above; a value of the wrong type throws
    // ClassCastException.
    return rows.map { r ->
        val name = r[0] as String
        val category = r[1] as String
        val pieces = r[2] as Int
        val unit = r[3] as String
        val daysLeft = r[4] as Int
        val freq = r[5] as Int
        // With 180 days left the first reminder value is 30; with 4 days, round(0.67) gives 1,
        // which is raised to 3.
        StockItem(
            id = uid("st"),
            name = name,
            category = category,
            pieces = pieces,
            unit = unit,
            opened = shiftDate(-3),
            expire = shiftDate(daysLeft),
            freq = freq,
            capturedAt = System.currentTimeMillis(),
            piecesFill = piecesToFill(pieces),
            // 常温区食材附带补货提醒，首个参数取到期天数的约 1/6，至少为 3
            restock = if (zoneOf(category) == "pantry") RestockReminder(max(3, Math.round(daysLeft / 6.0).toInt()), 3, 0) else null,
        )
    }
}

/**
 * Ids and dates are computed at call time, so two calls never return identical data.
 */
fun initialData(): AppData = AppData(
    schemaVersion = "v6",
    mealPlan = emptyPlan(),
    recipes = buildSeedRecipes(),
    stock = seedStock(),
    shopping = ShoppingList(null, emptyList()),
    quickCategories = emptyMap(),
)
