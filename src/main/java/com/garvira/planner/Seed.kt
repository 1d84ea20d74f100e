/*
 * Supplies the planner's built-in data: a shelf-life and category table for common ingredients,
 * the built-in recipe seeds, a sample stock list and five weekly menu templates, plus helpers that
 * turn them into app objects. ALL_SEEDS feeds buildSeedRecipes, which initialData combines with
 * seedStock and an empty week plan to form a fresh AppData. Templates store recipe keys per day;
 * dishesOfDay reads one slot, and dishesFor and sideExtras add side dishes according to the
 * template's head count. Each generated id comes from uid, whose counter is shared by every
 * caller. Top-level vals in one file initialize in text order, so SEED_NAME_BY_KEY and TEMPLATES
 * must stay below the lists they read.
 */
package com.garvira.planner

import kotlin.math.max

/**
 * One row of the default ingredient table; guessCategory treats a null category the same as an
 * ingredient missing from the table, so both yield vegetable.
 */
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
 * Joins the prefix, the current epoch milliseconds in base 36 and a process-wide counter in base
 * 36, for example "st_<millis>_z" when the counter is 35. The counter increases on every call, so
 * two calls in the same millisecond still produce different ids.
 */
fun uid(prefix: String = "id"): String =
    prefix + "_" + java.lang.Long.toString(System.currentTimeMillis(), 36) + "_" + Integer.toString(seq++, 36)

/** 按食材名查默认分类，未收录时归为 vegetable。 */
fun guessCategory(name: String): String = PANTRY.firstOrNull { it.name == name }?.category ?: "vegetable"

/** 种子食材：名称、用量、单位、品类 */
data class SeedIng(val name: String, val qty: Double, val unit: String, val category: String)

/** 内置菜谱的种子记录；nutrition 为 热量/蛋白质/碳水/脂肪 */
data class SeedRecipe(
    val key: String,
    val name: String,
    val servings: Int,
    val minutes: Int,
    val difficulty: String,
    val tags: List<String>,
    val repoCategory: String,
    val ingredients: List<SeedIng>,
    val notes: String,
    val nutrition: List<Int>,
)

private fun ing(name: String, qty: Double, unit: String, category: String): SeedIng =
    SeedIng(name, qty, unit, category)
/**
 * Shorthand builders: gramIngredient fixes the unit to grams, and seasoningIngredient fixes both
 * the unit (勺) and the category (seasoning), so every seasoning amount in the seeds is measured in
 * that unit.
 */
private fun gramIngredient(name: String, qty: Double, category: String): SeedIng = ing(name, qty, "g", category)
private fun seasoningIngredient(name: String, qty: Double): SeedIng = ing(name, qty, "勺", "seasoning")


/** 由种子数据生成内置食谱。 */
fun buildSeedRecipes(): List<Recipe> {
    /**
     * Each recipe id is derived from its seed key, so it stays the same across builds, while every
     * ingredient row gets a fresh uid on each call. createdAt is staggered by list position: with
     * 45 seeds, index 0 gets now minus 45 minutes and the last seed gets now minus 1 minute, so
     * creation time follows seed order. Each nutrition list must hold four entries, or the index
     * reads throw.
     */
    return ALL_SEEDS.mapIndexed { i, s ->
        Recipe(
            // id 由种子 key 派生
            id = "seed_${s.key}",
            name = s.name,
            servings = s.servings,
            minutes = s.minutes,
            difficulty = s.difficulty,
            tags = s.tags,
            repoCategory = s.repoCategory,
            ingredients = s.ingredients.map { it -> RecipeIngredient(uid("ri"), it.name, it.qty, it.unit, it.category) },
            notes = s.notes,
            imageUrl = RECIPE_IMAGES[s.key],
            steps = RECIPE_STEPS[s.key],
            nutrition = NutritionEstimate(s.nutrition[0], s.nutrition[1], s.nutrition[2], s.nutrition[3]),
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
 * Builds seven days, each rotating through the three pools with its own offset: breakfast starts
 * at index 0, lunch at index 3 and dinner at index 2. For example, with a 6-entry dinner pool, day
 * 0 takes index 2 and day 4 takes (4+2)%6 = 0. Every pool must be non-empty, because taking a
 * remainder by size 0 throws ArithmeticException.
 */
private fun triCycle(bf: List<String>, lu: List<String>, dn: List<String>): List<DayPlan> =
    (0 until 7).map { i ->
        DayPlan(bf[i % bf.size], lu[(i + 3) % lu.size], dn[(i + 2) % dn.size])
    }

/**
 * SEED_NAME_BY_KEY maps each key and each display name to the display name. This resolves both
 * template keys and side-dish names: "e189" gives 番茄鸡蛋焖面, and "紫菜蛋花汤" gives itself. Any other
 * string gives "".
 */
fun recipeNameOf(key: String): String = SEED_NAME_BY_KEY[key] ?: ""

/** 空的一周菜单：7 天，每天按餐次存放菜名。 */
fun emptyPlan(): MutableList<Map<String, List<String>>> = MutableList(7) { mutableMapOf<String, List<String>>() }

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
/**
 * Every entry in SIDE_VEG and SIDE_SOUP matches a seed key or seed name, so recipeNameOf resolves
 * each one. Lunch draws only the first two soups, while dinner draws all six.
 */
private val SIDE_SOUP = listOf("番茄蛋汤", "紫菜蛋花汤", "冬瓜汤", "平菇汤", "腐竹汤", "豆芽汤？")
/**
 * None of these breakfast extras is a seed key or seed name, so recipeNameOf returns "" for each
 * of them.
 */
private val SIDE_BREAKFAST = listOf("水煮蛋", "茶叶蛋", "全麦小圆包", "香蕉", "牛奶", "无糖豆浆", "紫薯", "苹果")

/**
 * Walks the slot's pool circularly, starting at seed, and collects up to count names that are
 * neither excluded nor already picked. For example, dinner with seed 5 and count 2 starts at
 * SIDE_VEG index 5 and returns 清炒小白菜 and 蚝油生菜. The result can be shorter than count when
 * exclusions leave too few names.
 */
private fun sideExtras(slot: String, count: Int, seed: Int, exclude: Set<String>): List<String> {
    // dishesOfDay passes dishesFor minus one, which is 0 for one dish and -1 for an unknown slot;
    // both cases end here.
    if (count <= 0) return emptyList()
    // Pool sizes are 8 for breakfast, 12 for lunch (10 vegetables plus 2 soups) and 16 for dinner.
    val pool = when (slot) {
        "breakfast" -> SIDE_BREAKFAST
        "lunch" -> SIDE_VEG + SIDE_SOUP.take(2)
        "dinner" -> SIDE_VEG + SIDE_SOUP
        else -> emptyList()
    }
    // Math.floorMod throws when the divisor is 0, so an empty pool has to return before any index
    // arithmetic.
    if (pool.isEmpty()) return emptyList()
    val picked = mutableListOf<String>()
    // floorMod keeps the start index in [0, size) even when seed is negative, which happens
    // because String.hashCode() % 7 can be below zero. For example, floorMod(-3, 16) = 13.
    var start = Math.floorMod(seed, pool.size)
    // Caps the walk at three laps of the pool, so the loop also ends when exclusions and earlier
    // picks leave nothing to take.
    var guard = 0
    // Ends as soon as count names are collected, or once the lap limit is reached.
    while (picked.size < count && guard < pool.size * 3) {
        // start keeps growing past the pool size, so it is wrapped again on every read.
        val candidate = pool[Math.floorMod(start, pool.size)]
        // The picked check stops a later lap from adding the same name twice; exclude keeps the
        // main dish out of its own extras.
        if (candidate !in exclude && candidate !in picked) {
            // Picks are appended in walk order, so the first extra is the first eligible name at
            // or after the start index.
            picked.add(candidate)
        }
        // Advances even after a rejected candidate, so a skipped name does not stall the walk.
        start++
        guard++
    }
    // Holds between zero and count names.
    return picked
}

/**
 * Returns the slot's main dish followed by the side dishes its head count calls for.
 */
fun dishesOfDay(tpl: MealTemplate, dayIndex: Int, slot: String): List<String> {
    // A day index outside the template's days yields no dishes instead of throwing.
    val day = tpl.days.getOrNull(dayIndex) ?: return emptyList()
    // An unrecognized slot returns directly from the function, not only from the when expression.
    val main = when (slot) {
        "breakfast" -> day.breakfast
        "lunch" -> day.lunch
        "dinner" -> day.dinner
        else -> return emptyList()
    }
    // An empty main entry gives an empty slot, with no side dishes added either.
    if (main.isEmpty()) return emptyList()
    // 按用餐人数补配菜：总道数减去主菜一道
    val extras = sideExtras(slot, dishesFor(tpl.people, slot) - 1, dayIndex * 2 + slot.hashCode() % 7, setOf(main))
    // The main dish always comes first, so callers can treat index 0 as the main course.
    return listOf(main) + extras
}

/** 初始库存样例。 */
fun seedStock(): List<StockItem> {
    // 每行：名称、分类、件数、单位、距今到期天数、提醒阈值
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
    // Turns a day offset into an ISO date counted from today; each call reads today afresh.
    val shiftDate: (Int) -> String = { offset -> shiftISO(todayISO(), offset) }
    // Each row is read by position and cast to a fixed type. Rows must follow the order name,
    // category, pieces, unit, days to expiry, threshold, or the casts throw ClassCastException.
    return rows.map { r ->
        val name = r[0] as String
        // Category strings here must match those used elsewhere in this file, such as eggmilk and
        // seasoning, because zoneOf below decides reminders from this value.
        val category = r[1] as String
        // pieces also drives fill through piecesToFill. One row, 料酒, starts at 0 pieces.
        val pieces = r[2] as Int
        val unit = r[3] as String
        // This single value sets both the expiry date and the reminder interval below.
        val daysLeft = r[4] as Int
        val warn = r[5] as Int
        // Every item is dated as bought three days ago and expiring daysLeft days from today. For
        // the reminder: 大米 with 180 days gives round(30.0) = 30, so RestockReminder(30, 3, 0); 番茄
        // with 4 days gives round(0.67) = 1, which max raises to 3. Items outside the pantry zone
        // get no reminder.
        StockItem(
            id = uid("st"),
            name = name,
            category = category,
            stock = pieces,
            unit = unit,
            purchaseDate = shiftDate(-3),
            expiryDate = shiftDate(daysLeft),
            warnThreshold = warn,
            updatedAt = System.currentTimeMillis(),
            fill = piecesToFill(pieces),
            // 常温区食材附带补货提醒，首个参数取到期天数的约 1/6，至少为 3
            reminder = if (zoneOf(category) == "pantry") RestockReminder(max(3, Math.round(daysLeft / 6.0).toInt()), 3, 0) else null,
        )
    }
}

/**
 * Each call builds a new data set with fresh uids and timestamps: an empty week, every seed
 * recipe, the sample stock, an empty shopping list with a null first field and no drafts. The seed
 * version is taken from Store.SEED_VER.
 */
fun initialData(): AppData = AppData(
    seedVer = Store.SEED_VER,
    weekPlan = emptyPlan(),
    recipes = buildSeedRecipes(),
    stock = seedStock(),
    shopping = ShoppingList(null, emptyList()),
    drafts = emptyMap(),
)

/* —— 内置菜谱种子：key 对应 RECIPE_IMAGES，食材名与 PANTRY / 样例库存一致 —— */

val ALL_SEEDS: List<SeedRecipe> = listOf(
    // 家常菜
    SeedRecipe(
        "tomato-egg", "番茄炒蛋", 2, 15, "简单", listOf("快手", "下饭"), "家常菜",
        listOf(
            ing("番茄", 2.0, "个", "vegetable"), ing("鸡蛋", 3.0, "个", "eggmilk"),
            ing("食用油", 2.0, "勺", "grain"), seasoningIngredient("盐", 0.5), seasoningIngredient("白糖", 0.5),
        ),
        "番茄炒出汁再放回鸡蛋，酸甜下饭。", listOf(320, 18, 14, 22),
    ),
    SeedRecipe(
        "cabbage-pork", "白菜炒肉末", 2, 15, "简单", listOf("快手", "下饭"), "家常菜",
        listOf(
            ing("娃娃菜", 1.0, "颗", "vegetable"), ing("猪肉末", 1.0, "盒", "meat"),
            seasoningIngredient("生抽", 1.0), seasoningIngredient("蚝油", 1.0),
            ing("食用油", 1.0, "勺", "grain"), seasoningIngredient("盐", 0.5),
        ),
        "肉末炒香后下白菜，大火快炒出水少。", listOf(380, 22, 10, 28),
    ),
    SeedRecipe(
        "potato-stew", "土豆炖排骨", 3, 60, "中等", listOf("下饭"), "家常菜",
        listOf(
            gramIngredient("排骨", 500.0, "meat"), ing("土豆", 2.0, "个", "vegetable"),
            ing("生姜", 3.0, "片", "vegetable"), seasoningIngredient("料酒", 1.0),
            seasoningIngredient("生抽", 2.0), seasoningIngredient("老抽", 1.0),
            seasoningIngredient("白糖", 1.0), ing("食用油", 1.0, "勺", "grain"),
        ),
        "排骨先焯水再炖，土豆后放不易烂。", listOf(620, 38, 34, 36),
    ),
    SeedRecipe(
        "mapo-tofu", "麻婆豆腐", 2, 20, "中等", listOf("下饭"), "家常菜",
        listOf(
            ing("豆腐", 1.0, "盒", "grain"), ing("猪肉末", 0.5, "盒", "meat"),
            seasoningIngredient("豆瓣酱", 1.0), seasoningIngredient("花椒", 0.5),
            seasoningIngredient("淀粉", 1.0), seasoningIngredient("生抽", 1.0),
            ing("食用油", 1.0, "勺", "grain"),
        ),
        "豆腐先用盐水焯一下，煮时不容易碎。", listOf(360, 24, 12, 24),
    ),
    SeedRecipe(
        "di-san-xian", "地三鲜", 2, 25, "中等", listOf("下饭"), "家常菜",
        listOf(
            ing("茄子", 1.0, "根", "vegetable"), ing("土豆", 1.0, "个", "vegetable"),
            ing("彩椒", 1.0, "个", "vegetable"), seasoningIngredient("生抽", 1.0),
            seasoningIngredient("蚝油", 1.0), seasoningIngredient("白糖", 0.5),
            seasoningIngredient("淀粉", 1.0), ing("食用油", 3.0, "勺", "grain"),
        ),
        "茄子土豆先煎软再合炒，酱汁裹匀就好。", listOf(420, 6, 42, 24),
    ),
    SeedRecipe(
        "braised-beef", "萝卜炖牛腩", 3, 90, "中等", listOf("下饭", "高蛋白"), "家常菜",
        listOf(
            gramIngredient("牛腩", 500.0, "meat"), ing("白萝卜", 1.0, "根", "vegetable"),
            ing("生姜", 3.0, "片", "vegetable"), seasoningIngredient("料酒", 2.0),
            seasoningIngredient("生抽", 2.0), seasoningIngredient("老抽", 1.0),
            seasoningIngredient("白糖", 0.5),
        ),
        "牛腩小火慢炖，萝卜最后半小时再下锅。", listOf(680, 60, 18, 40),
    ),
    SeedRecipe(
        "braised-tofu", "家常红烧豆腐", 2, 20, "简单", listOf("下饭"), "家常菜",
        listOf(
            ing("豆腐", 1.0, "盒", "grain"), ing("小葱", 1.0, "根", "vegetable"),
            seasoningIngredient("生抽", 1.0), seasoningIngredient("老抽", 0.5),
            seasoningIngredient("蚝油", 1.0), seasoningIngredient("白糖", 0.5),
            seasoningIngredient("淀粉", 0.5), ing("食用油", 2.0, "勺", "grain"),
        ),
        "豆腐煎到两面金黄再烧，入味又不散。", listOf(300, 16, 12, 20),
    ),
    SeedRecipe(
        "cola-chicken", "可乐鸡翅", 2, 35, "简单", listOf("下饭"), "家常菜",
        listOf(
            ing("鸡翅中", 8.0, "个", "meat"), ing("可乐", 1.0, "瓶", "seasoning"),
            ing("生姜", 3.0, "片", "vegetable"), seasoningIngredient("生抽", 2.0),
            seasoningIngredient("老抽", 0.5), seasoningIngredient("料酒", 1.0),
            ing("食用油", 1.0, "勺", "grain"),
        ),
        "鸡翅两面划刀更入味，收汁时勤翻动。", listOf(560, 36, 40, 28),
    ),

    // 快手餐
    SeedRecipe(
        "noodle-egg", "家常汤面", 1, 15, "简单", listOf("快手", "清淡"), "快手餐",
        listOf(
            ing("挂面", 1.0, "把", "grain"), ing("鸡蛋", 1.0, "个", "eggmilk"),
            ing("娃娃菜", 0.5, "颗", "vegetable"), seasoningIngredient("生抽", 1.0),
            seasoningIngredient("盐", 0.5), seasoningIngredient("香油", 0.5),
        ),
        "一锅煮好面、蛋和青菜，早晚都合适。", listOf(430, 17, 68, 10),
    ),
    SeedRecipe(
        "toast-egg", "芝士煎蛋吐司", 1, 10, "简单", listOf("快手"), "快手餐",
        listOf(
            ing("吐司", 2.0, "片", "grain"), ing("鸡蛋", 1.0, "个", "eggmilk"),
            ing("奶酪", 1.0, "片", "eggmilk"), ing("食用油", 0.5, "勺", "grain"),
            seasoningIngredient("黑胡椒", 0.2),
        ),
        "煎蛋夹进吐司，趁热放芝士片化开。", listOf(380, 18, 36, 18),
    ),
    SeedRecipe(
        "egg-toast", "葱花蛋饼", 2, 15, "简单", listOf("快手"), "快手餐",
        listOf(
            gramIngredient("面粉", 100.0, "grain"), ing("鸡蛋", 2.0, "个", "eggmilk"),
            ing("小葱", 2.0, "根", "vegetable"), seasoningIngredient("盐", 0.5),
            ing("食用油", 1.0, "勺", "grain"),
        ),
        "面糊调稀一点，摊出来的饼更软。", listOf(420, 18, 56, 14),
    ),
    SeedRecipe(
        "fish-sauce-veg", "蚝油生菜", 2, 8, "简单", listOf("快手", "清淡"), "快手餐",
        listOf(
            ing("生菜", 1.0, "颗", "vegetable"), ing("蒜", 0.5, "颗", "vegetable"),
            seasoningIngredient("蚝油", 1.5), seasoningIngredient("生抽", 0.5),
            seasoningIngredient("白糖", 0.3), ing("食用油", 1.0, "勺", "grain"),
        ),
        "生菜烫一下就捞，浇汁后马上吃最脆。", listOf(120, 3, 10, 8),
    ),
    SeedRecipe(
        "shredded-potato", "酸辣土豆丝", 2, 15, "简单", listOf("快手", "下饭"), "快手餐",
        listOf(
            ing("土豆", 2.0, "个", "vegetable"), seasoningIngredient("干辣椒", 0.5),
            seasoningIngredient("花椒", 0.3), seasoningIngredient("香醋", 2.0),
            seasoningIngredient("盐", 0.5), ing("食用油", 1.5, "勺", "grain"),
        ),
        "土豆丝泡水洗掉淀粉，炒出来才爽脆。", listOf(260, 5, 40, 10),
    ),
    SeedRecipe(
        "seaweed-egg-soup", "紫菜蛋花汤", 2, 10, "简单", listOf("快手", "清淡"), "快手餐",
        listOf(
            gramIngredient("紫菜", 5.0, "vegetable"), ing("鸡蛋", 1.0, "个", "eggmilk"),
            ing("小葱", 1.0, "根", "vegetable"), seasoningIngredient("盐", 0.5),
            seasoningIngredient("香油", 0.5),
        ),
        "水开后慢慢淋蛋液，蛋花才细。", listOf(110, 8, 3, 7),
    ),
    SeedRecipe(
        "e189", "番茄鸡蛋焖面", 2, 20, "简单", listOf("快手"), "快手餐",
        listOf(
            ing("挂面", 2.0, "把", "grain"), ing("番茄", 2.0, "个", "vegetable"),
            ing("鸡蛋", 2.0, "个", "eggmilk"), seasoningIngredient("生抽", 1.0),
            seasoningIngredient("盐", 0.5), ing("食用油", 1.0, "勺", "grain"),
        ),
        "面条铺在番茄汤汁上焖熟，一锅出。", listOf(680, 26, 110, 16),
    ),
    SeedRecipe(
        "beef-noodle-tomato", "番茄牛肉面", 1, 25, "简单", listOf("快手", "高蛋白"), "快手餐",
        listOf(
            ing("挂面", 1.0, "把", "grain"), gramIngredient("牛肉", 150.0, "meat"),
            ing("番茄", 1.0, "个", "vegetable"), ing("小葱", 1.0, "根", "vegetable"),
            seasoningIngredient("生抽", 1.0), seasoningIngredient("盐", 0.5),
            ing("食用油", 1.0, "勺", "grain"),
        ),
        "牛肉切薄片最后下锅，烫熟就关火。", listOf(560, 36, 70, 14),
    ),

    // 清淡餐
    SeedRecipe(
        "garlic-greens", "蒜蓉时蔬", 2, 8, "简单", listOf("快手", "清淡"), "清淡餐",
        listOf(
            ing("菠菜", 1.0, "把", "vegetable"), ing("蒜", 1.0, "颗", "vegetable"),
            seasoningIngredient("盐", 0.5), ing("食用油", 1.0, "勺", "grain"),
        ),
        "蒜蓉小火炒香，青菜大火快炒保持翠绿。", listOf(110, 4, 8, 7),
    ),
    SeedRecipe(
        "steamed-fish", "清蒸巴沙鱼", 2, 20, "简单", listOf("清淡", "高蛋白"), "清淡餐",
        listOf(
            gramIngredient("巴沙鱼柳", 300.0, "seafood"), ing("生姜", 3.0, "片", "vegetable"),
            ing("小葱", 2.0, "根", "vegetable"), seasoningIngredient("蒸鱼豉油", 2.0),
            seasoningIngredient("料酒", 1.0), ing("食用油", 1.0, "勺", "grain"),
        ),
        "鱼柳无刺好入口，蒸八分钟就熟。", listOf(300, 42, 2, 12),
    ),
    SeedRecipe(
        "spinach-tofu-soup", "菠菜豆腐汤", 2, 12, "简单", listOf("清淡"), "清淡餐",
        listOf(
            ing("菠菜", 1.0, "把", "vegetable"), ing("豆腐", 1.0, "盒", "grain"),
            ing("生姜", 2.0, "片", "vegetable"), seasoningIngredient("盐", 0.5),
            seasoningIngredient("香油", 0.5),
        ),
        "菠菜先焯水去涩味，汤更清爽。", listOf(180, 14, 8, 10),
    ),
    SeedRecipe(
        "oatmeal-milk", "牛奶燕麦粥", 1, 8, "简单", listOf("快手", "清淡"), "清淡餐",
        listOf(
            gramIngredient("燕麦", 50.0, "grain"), ing("牛奶", 1.0, "袋", "eggmilk"),
            seasoningIngredient("白糖", 0.3),
        ),
        "燕麦和牛奶小火煮几分钟，早上吃得暖。", listOf(320, 14, 42, 10),
    ),
    SeedRecipe(
        "yogurt-fruit", "酸奶拌水果", 1, 5, "简单", listOf("快手", "清淡"), "清淡餐",
        listOf(
            ing("酸奶", 1.0, "盒", "eggmilk"), ing("香蕉", 1.0, "根", "vegetable"),
            ing("苹果", 1.0, "个", "vegetable"),
        ),
        "水果切块拌进酸奶，不用开火。", listOf(260, 8, 48, 4),
    ),
    SeedRecipe(
        "corn-soup", "玉米胡萝卜素汤", 3, 40, "简单", listOf("清淡"), "清淡餐",
        listOf(
            ing("玉米", 1.0, "根", "vegetable"), ing("胡萝卜", 1.0, "根", "vegetable"),
            ing("生姜", 2.0, "片", "vegetable"), seasoningIngredient("盐", 0.5),
        ),
        "玉米和胡萝卜一起煮，汤自带甜味。", listOf(200, 6, 42, 2),
    ),
    SeedRecipe(
        "steamed-egg-custard", "蒸蛋羹", 1, 15, "简单", listOf("快手", "清淡"), "清淡餐",
        listOf(
            ing("鸡蛋", 2.0, "个", "eggmilk"), seasoningIngredient("盐", 0.3),
            seasoningIngredient("生抽", 0.5), seasoningIngredient("香油", 0.3),
        ),
        "蛋液和温水一比一，盖上盘子蒸更嫩。", listOf(160, 13, 2, 11),
    ),
    SeedRecipe(
        "e125", "上汤娃娃菜", 2, 15, "简单", listOf("清淡"), "清淡餐",
        listOf(
            ing("娃娃菜", 1.0, "颗", "vegetable"), ing("皮蛋", 1.0, "个", "eggmilk"),
            ing("蒜", 0.5, "颗", "vegetable"), seasoningIngredient("盐", 0.5),
            ing("食用油", 1.0, "勺", "grain"),
        ),
        "皮蛋和蒜煸香后加水，汤底鲜而不腻。", listOf(150, 8, 10, 9),
    ),

    // 模板配菜与汤：key 就是模板里写的菜名
    SeedRecipe(
        "清炒上海青", "清炒上海青", 2, 8, "简单", listOf("快手", "清淡"), "清淡餐",
        listOf(ing("上海青", 4.0, "颗", "vegetable"), ing("蒜", 0.5, "颗", "vegetable"), seasoningIngredient("盐", 0.5), ing("食用油", 1.0, "勺", "grain")),
        "大火快炒，菜叶一软就出锅。", listOf(100, 3, 8, 7),
    ),
    SeedRecipe(
        "白灼芦笋", "白灼芦笋", 2, 10, "简单", listOf("快手", "清淡"), "清淡餐",
        listOf(gramIngredient("芦笋", 250.0, "vegetable"), seasoningIngredient("生抽", 1.0), seasoningIngredient("蚝油", 0.5), ing("食用油", 1.0, "勺", "grain")),
        "芦笋削掉老根，焯一分钟保持脆嫩。", listOf(90, 5, 8, 5),
    ),
    SeedRecipe(
        "枸杞西兰花", "枸杞西兰花", 2, 12, "简单", listOf("清淡"), "清淡餐",
        listOf(ing("西兰花", 1.0, "颗", "vegetable"), seasoningIngredient("枸杞", 0.5), ing("蒜", 0.5, "颗", "vegetable"), seasoningIngredient("盐", 0.5), ing("食用油", 1.0, "勺", "grain")),
        "西兰花焯水后再炒，枸杞最后放。", listOf(130, 8, 14, 6),
    ),
    SeedRecipe(
        "涼拌菠菜", "涼拌菠菜", 2, 10, "简单", listOf("快手", "清淡"), "清淡餐",
        listOf(ing("菠菜", 1.0, "把", "vegetable"), ing("蒜", 0.5, "颗", "vegetable"), seasoningIngredient("香醋", 1.0), seasoningIngredient("生抽", 1.0), seasoningIngredient("香油", 0.5), seasoningIngredient("盐", 0.3)),
        "菠菜焯水后挤干再拌，味道不寡。", listOf(90, 5, 8, 5),
    ),
    SeedRecipe(
        "涼拌海带丝", "涼拌海带丝", 2, 10, "简单", listOf("快手", "清淡"), "清淡餐",
        listOf(gramIngredient("海带丝", 200.0, "vegetable"), ing("蒜", 0.5, "颗", "vegetable"), seasoningIngredient("香醋", 1.5), seasoningIngredient("生抽", 1.0), seasoningIngredient("白糖", 0.3), seasoningIngredient("香油", 0.5), seasoningIngredient("干辣椒", 0.3)),
        "海带丝煮三分钟过凉水，更爽口。", listOf(80, 2, 10, 4),
    ),
    SeedRecipe(
        "清炒小白菜", "清炒小白菜", 2, 8, "简单", listOf("快手", "清淡"), "清淡餐",
        listOf(ing("小白菜", 1.0, "把", "vegetable"), ing("蒜", 0.5, "颗", "vegetable"), seasoningIngredient("盐", 0.5), ing("食用油", 1.0, "勺", "grain")),
        "锅要烧热再下菜，炒出来不出水。", listOf(90, 3, 7, 6),
    ),
    SeedRecipe(
        "番茄土豆", "番茄土豆", 2, 20, "简单", listOf("下饭"), "清淡餐",
        listOf(ing("番茄", 2.0, "个", "vegetable"), ing("土豆", 1.0, "个", "vegetable"), seasoningIngredient("生抽", 1.0), seasoningIngredient("盐", 0.5), seasoningIngredient("白糖", 0.3), ing("食用油", 1.5, "勺", "grain")),
        "土豆片先煎软，再和番茄一起焖。", listOf(240, 5, 38, 9),
    ),
    SeedRecipe(
        "清炒木耳", "清炒木耳", 2, 15, "简单", listOf("清淡"), "清淡餐",
        listOf(gramIngredient("木耳", 15.0, "vegetable"), ing("彩椒", 1.0, "个", "vegetable"), ing("蒜", 0.5, "颗", "vegetable"), seasoningIngredient("生抽", 1.0), seasoningIngredient("盐", 0.3), ing("食用油", 1.0, "勺", "grain")),
        "木耳提前泡发，下锅前沥干水。", listOf(120, 4, 14, 6),
    ),
    SeedRecipe(
        "蒜蓉菜心？", "蒜蓉菜心", 2, 8, "简单", listOf("快手", "清淡"), "清淡餐",
        listOf(ing("菜心", 1.0, "把", "vegetable"), ing("蒜", 1.0, "颗", "vegetable"), seasoningIngredient("蚝油", 0.5), seasoningIngredient("盐", 0.5), ing("食用油", 1.0, "勺", "grain")),
        "菜心焯水后淋蒜蓉油，颜色翠绿。", listOf(110, 4, 9, 7),
    ),
    SeedRecipe(
        "番茄蛋汤", "番茄蛋汤", 2, 12, "简单", listOf("快手", "清淡"), "清淡餐",
        listOf(ing("番茄", 1.0, "个", "vegetable"), ing("鸡蛋", 1.0, "个", "eggmilk"), ing("小葱", 1.0, "根", "vegetable"), seasoningIngredient("盐", 0.5), seasoningIngredient("香油", 0.3), ing("食用油", 0.5, "勺", "grain")),
        "番茄先炒出汁再加水，汤色才红。", listOf(140, 8, 8, 9),
    ),
    SeedRecipe(
        "冬瓜汤", "冬瓜汤", 2, 20, "简单", listOf("清淡"), "清淡餐",
        listOf(gramIngredient("冬瓜", 300.0, "vegetable"), ing("生姜", 2.0, "片", "vegetable"), ing("小葱", 1.0, "根", "vegetable"), seasoningIngredient("盐", 0.5), seasoningIngredient("香油", 0.3)),
        "冬瓜煮到透明就好，汤清味鲜。", listOf(60, 2, 10, 2),
    ),
    SeedRecipe(
        "平菇汤", "平菇汤", 2, 15, "简单", listOf("清淡"), "清淡餐",
        listOf(gramIngredient("平菇", 200.0, "vegetable"), ing("鸡蛋", 1.0, "个", "eggmilk"), ing("小葱", 1.0, "根", "vegetable"), seasoningIngredient("盐", 0.5), seasoningIngredient("香油", 0.3)),
        "平菇撕成条，煮开后淋蛋液。", listOf(120, 9, 9, 6),
    ),
    SeedRecipe(
        "腐竹汤", "腐竹汤", 2, 20, "简单", listOf("清淡"), "清淡餐",
        listOf(gramIngredient("腐竹", 50.0, "grain"), ing("娃娃菜", 0.5, "颗", "vegetable"), ing("生姜", 2.0, "片", "vegetable"), seasoningIngredient("盐", 0.5), seasoningIngredient("香油", 0.3)),
        "腐竹提前泡软，和白菜一起煮。", listOf(200, 14, 12, 10),
    ),
    SeedRecipe(
        "豆芽汤？", "豆芽汤", 2, 15, "简单", listOf("快手", "清淡"), "清淡餐",
        listOf(gramIngredient("黄豆芽", 200.0, "vegetable"), ing("小葱", 1.0, "根", "vegetable"), seasoningIngredient("盐", 0.5), seasoningIngredient("香油", 0.3)),
        "黄豆芽煮软出鲜味，再放盐调味。", listOf(90, 7, 8, 3),
    ),

    // 高蛋白
    SeedRecipe(
        "mushroom-chicken", "香菇滑鸡", 2, 40, "中等", listOf("下饭", "高蛋白"), "高蛋白",
        listOf(
            ing("鸡腿肉", 2.0, "个", "meat"), ing("香菇", 6.0, "朵", "vegetable"),
            ing("生姜", 3.0, "片", "vegetable"), seasoningIngredient("生抽", 2.0),
            seasoningIngredient("蚝油", 1.0), seasoningIngredient("淀粉", 1.0),
            seasoningIngredient("料酒", 1.0), ing("食用油", 1.0, "勺", "grain"),
        ),
        "鸡腿肉腌二十分钟，蒸出来又滑又嫩。", listOf(480, 46, 12, 26),
    ),
    SeedRecipe(
        "broccoli-shrimp", "西兰花炒虾仁", 2, 15, "简单", listOf("快手", "高蛋白"), "高蛋白",
        listOf(
            ing("西兰花", 1.0, "颗", "vegetable"), gramIngredient("虾仁", 200.0, "meat"),
            ing("蒜", 0.5, "颗", "vegetable"), seasoningIngredient("淀粉", 0.5),
            seasoningIngredient("料酒", 1.0), seasoningIngredient("盐", 0.5),
            ing("食用油", 1.0, "勺", "grain"),
        ),
        "西兰花焯水后再炒，虾仁变色就出锅。", listOf(260, 36, 12, 8),
    ),
    SeedRecipe(
        "beef-broccoli", "牛肉炒西兰花", 2, 20, "中等", listOf("下饭", "高蛋白"), "高蛋白",
        listOf(
            gramIngredient("牛肉", 200.0, "meat"), ing("西兰花", 1.0, "颗", "vegetable"),
            seasoningIngredient("生抽", 1.0), seasoningIngredient("蚝油", 1.0),
            seasoningIngredient("淀粉", 1.0), seasoningIngredient("黑胡椒", 0.3),
            ing("食用油", 1.0, "勺", "grain"),
        ),
        "牛肉逆纹切片，抓淀粉后炒得嫩。", listOf(380, 46, 14, 16),
    ),
    SeedRecipe(
        "e190", "鸡胸肉沙拉", 1, 20, "简单", listOf("清淡", "高蛋白"), "高蛋白",
        listOf(
            gramIngredient("鸡胸肉", 150.0, "meat"), ing("生菜", 0.5, "颗", "vegetable"),
            ing("番茄", 1.0, "个", "vegetable"), ing("鸡蛋", 1.0, "个", "eggmilk"),
            seasoningIngredient("黑胡椒", 0.3), seasoningIngredient("盐", 0.3),
            seasoningIngredient("香醋", 1.0), seasoningIngredient("香油", 0.5),
        ),
        "鸡胸肉煮熟撕条，拌上蔬菜当一顿饭。", listOf(330, 44, 10, 12),
    ),
    SeedRecipe(
        "e078", "虾仁滑蛋", 2, 12, "简单", listOf("快手", "高蛋白"), "高蛋白",
        listOf(
            gramIngredient("虾仁", 150.0, "meat"), ing("鸡蛋", 3.0, "个", "eggmilk"),
            ing("小葱", 1.0, "根", "vegetable"), seasoningIngredient("淀粉", 0.5),
            seasoningIngredient("盐", 0.5), ing("食用油", 1.0, "勺", "grain"),
        ),
        "蛋液半凝固就关火，余温把蛋推熟。", listOf(340, 38, 4, 18),
    ),
    SeedRecipe(
        "steamed-egg-shrimp", "虾仁蒸蛋", 1, 15, "简单", listOf("清淡", "高蛋白"), "高蛋白",
        listOf(
            ing("鸡蛋", 2.0, "个", "eggmilk"), gramIngredient("虾仁", 60.0, "meat"),
            seasoningIngredient("生抽", 0.5), seasoningIngredient("香油", 0.3),
            seasoningIngredient("盐", 0.3),
        ),
        "蛋羹蒸到表面凝住再放虾仁，虾不会老。", listOf(200, 24, 2, 11),
    ),
    SeedRecipe(
        "kungpao-chicken", "宫保鸡丁", 2, 25, "中等", listOf("下饭", "高蛋白"), "高蛋白",
        listOf(
            gramIngredient("鸡胸肉", 300.0, "meat"), gramIngredient("花生米", 50.0, "grain"),
            ing("小葱", 2.0, "根", "vegetable"), seasoningIngredient("干辣椒", 0.5),
            seasoningIngredient("花椒", 0.3), seasoningIngredient("生抽", 1.0),
            seasoningIngredient("香醋", 1.0), seasoningIngredient("白糖", 1.0),
            seasoningIngredient("淀粉", 1.0), ing("食用油", 2.0, "勺", "grain"),
        ),
        "先调好碗汁，下锅后一气呵成。", listOf(560, 58, 22, 28),
    ),
)

/** 种子 key → 菜名；菜名也映射到自己，让模板配菜按名字找到同名内置菜。 */
val SEED_NAME_BY_KEY: Map<String, String> =
    ALL_SEEDS.associate { it.key to it.name } + ALL_SEEDS.associate { it.name to it.name }

/**
 * Seed keys shared as the breakfast pool by the solo, home2 and family templates. With six
 * entries, day 6 wraps back to index 0 (oatmeal-milk).
 */
private val BREAKFASTS = listOf("oatmeal-milk", "toast-egg", "noodle-egg", "yogurt-fruit", "egg-toast", "steamed-egg-custard")

/**
 * Each day entry is a seed key that recipeNameOf turns into a display name, and people sets how
 * many side dishes dishesOfDay adds. Solo gets none. home2, light and protein (2 people) get one
 * side at lunch and dinner. family (3 people) gets two. Breakfast stays at one dish in all five
 * templates, because none has 4 or more people. The light template's 3-entry breakfast pool
 * repeats every three days.
 */
val TEMPLATES: List<MealTemplate> = listOf(
    MealTemplate(
        "solo", "一人食一周", "每顿一份主食配一荤一素，分量刚好不剩菜。",
        triCycle(
            BREAKFASTS,
            listOf("beef-noodle-tomato", "broccoli-shrimp", "cabbage-pork", "e189", "beef-broccoli", "mushroom-chicken", "e190"),
            listOf("tomato-egg", "e078", "mapo-tofu", "steamed-fish", "steamed-egg-shrimp", "braised-tofu", "kungpao-chicken"),
        ),
        people = 1,
    ),
    MealTemplate(
        "home2", "两人家常一周", "两口之家的下饭家常菜，午晚各一道主菜加一道时蔬或汤。",
        triCycle(
            BREAKFASTS,
            listOf("tomato-egg", "cabbage-pork", "di-san-xian", "mapo-tofu", "cola-chicken", "shredded-potato", "braised-tofu"),
            listOf("potato-stew", "mushroom-chicken", "beef-broccoli", "braised-beef", "kungpao-chicken", "broccoli-shrimp", "steamed-fish"),
        ),
        people = 2,
    ),
    MealTemplate(
        "family", "三口之家一周", "一家三口的一周，午晚一道主菜配两道时蔬或汤，荤素都有。",
        triCycle(
            BREAKFASTS,
            listOf("braised-beef", "cola-chicken", "potato-stew", "kungpao-chicken", "mushroom-chicken", "beef-broccoli", "mapo-tofu"),
            listOf("tomato-egg", "di-san-xian", "braised-tofu", "steamed-fish", "cabbage-pork", "broccoli-shrimp", "e078"),
        ),
        people = 3,
    ),
    MealTemplate(
        "light", "清淡少油一周", "少油少盐，多蒸煮和时蔬，吃得轻松。",
        triCycle(
            listOf("oatmeal-milk", "yogurt-fruit", "noodle-egg"),
            listOf("steamed-fish", "spinach-tofu-soup", "broccoli-shrimp", "garlic-greens", "steamed-egg-shrimp", "corn-soup", "e190"),
            listOf("tomato-egg", "e125", "mushroom-chicken", "fish-sauce-veg", "steamed-egg-custard", "e078"),
        ),
        people = 2,
    ),
    MealTemplate(
        "protein", "高蛋白一周", "每餐都有肉蛋鱼虾，适合健身和长身体的时候。",
        triCycle(
            listOf("oatmeal-milk", "toast-egg", "steamed-egg-shrimp", "yogurt-fruit", "egg-toast"),
            listOf("beef-broccoli", "kungpao-chicken", "e190", "braised-beef", "beef-noodle-tomato", "mushroom-chicken", "broccoli-shrimp"),
            listOf("steamed-fish", "e078", "potato-stew", "tomato-egg", "mapo-tofu", "cola-chicken", "spinach-tofu-soup"),
        ),
        people = 2,
    ),
)
