package com.garvira.planner

import kotlin.math.max
import kotlin.math.min

private val ING_KEYWORD_EMOJI: List<Pair<String, String>> = listOf(
    "蛋" to "🥚", "奶" to "🥛", "鱼" to "🐟", "虾" to "🍤", "蟹" to "🦀", "鱿" to "🦑",
    "菇" to "🍄", "菌" to "🍄", "菜" to "🥬", "瓜" to "🥒", "椒" to "🌶", "茄" to "🍆",
    "豆" to "🥜", "面" to "🍜", "米" to "🍚", "粉" to "🍜", "肉" to "🥩", "排" to "🍖",
    "鸡" to "🍗", "牛" to "🥩", "羊" to "🥩", "猪" to "🥩", "肝" to "🍖", "骨" to "🍖",
    "糖" to "🍬", "盐" to "🧂", "醋" to "🍶", "酱" to "🥫", "油" to "🛢️", "酒" to "🍶",
    "麻" to "🌰", "椒盐" to "🧂", "藕" to "🍩", "蒜" to "🧄", "姜" to "🥕", "葱" to "🌱",
    "土" to "🥔", "萝" to "🥕", "卜" to "🥕", "瓜" to "🥒", "果" to "🍎", "蕉" to "🍌",
)

private fun st(title: String, text: String, minutes: Int, tip: String? = null) =
    RecipeStep(title, text, minutes, tip)

@get:JvmName("getRECIPE_STEPS")
val recipeSteps: Map<String, List<RecipeStep>>
    get() = RECIPE_STEPS

@get:JvmName("getRECIPE_IMAGES")
val recipeImages: Map<String, String>
    get() = RECIPE_IMAGES

fun ingEmojiOf(name: String, category: String): String {
    ING_EMOJI[name]?.let { return it }
    // The first keyword found in the name wins, so list order decides the emoji when several
    // match.
    for ((kw, e) in ING_KEYWORD_EMOJI) {
        if (name.contains(kw)) return e
    }
    return categoryOf(category).emoji
}

fun vesselArtOf(name: String): String = VESSEL_ART[name] ?: "酱油瓶-nobg.png"

/** 粗略营养估算（按 品类×用量）。 */
fun estimateNutrition(items: List<RecipeIngredient>): NutritionEstimate {
    // Values are calories, protein, carbs and fat per 1.0 multiplier.
    val base = mapOf(
        "vegetable" to listOf(25.0, 1.5, 5.0, 0.3),
        "meat" to listOf(210.0, 22.0, 3.0, 12.0),
        "seafood" to listOf(110.0, 18.0, 1.0, 3.0),
        "eggmilk" to listOf(90.0, 7.0, 6.0, 5.0),
        "grain" to listOf(180.0, 5.0, 32.0, 1.5),
        "seasoning" to listOf(30.0, 0.5, 2.0, 1.5),
    )
    var cal = 0.0; var p = 0.0; var c = 0.0; var f = 0.0
    for (it in items) {
        // Gram and 斤 amounts scale per 150 with a floor of 0.2, so 300 gives 2.0 and 10 gives 0.2.
        // Other units use qty clamped to 0.5–3.
        val mult = if (it.unit == "g" || it.unit == "斤") max(0.2, it.qty / 150.0) else min(3.0, max(0.5, it.qty))
        // Unknown categories fall back to vegetable rates.
        val r = base[it.category] ?: base["vegetable"]!!
        cal += r[0] * mult; p += r[1] * mult; c += r[2] * mult; f += r[3] * mult
    }
    return NutritionEstimate(Math.round(cal).toInt(), Math.round(p).toInt(),
        Math.round(c).toInt(), Math.round(f).toInt())
}
