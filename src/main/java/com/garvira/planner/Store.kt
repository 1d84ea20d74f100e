/*
 * Keeps the planner's whole state (recipes, a seven-day meal plan, stock, a shopping list and page
 * drafts) in one immutable AppData and saves it to SharedPreferences as JSON. Every mutator builds
 * a new AppData and passes it to commit(), which swaps it in, writes it and then notifies
 * listeners, so readers always see a complete snapshot. load() runs once at construction and
 * rebuilds built-in recipes, older plan and stock shapes and drafts from the stored JSON. Query
 * helpers match stock to recipe ingredients by name, and generateShopping() turns planned dishes
 * minus stock into shopping lines.
 */
package com.garvira.planner

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/** 仓储 + 本地持久化。每次变更立即写入 SharedPreferences，并通知所有监听者。 */
class Store(context: Context) {

    /**
     * KEY names both the preferences file and the single entry inside it that holds the whole JSON
     * document.
     */
    private val prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE)

    /** 当前全部数据。 */
    var data: AppData = load()
        /**
         * Only commit() assigns data, so every change goes through the same save-then-notify path.
         */
        private set

    /**
     * Listeners get no argument; they read the store's data again when called.
     */
    interface Listener { fun onChanged() }
    private val listeners = mutableListOf<Listener>()

    fun addListener(l: Listener) { listeners.add(l) }
    fun removeListener(l: Listener) { listeners.remove(l) }

    private fun commit(next: AppData) {
        // data is replaced before the write and the notifications, so a listener that reads the
        // store sees the new snapshot. apply() writes in the background, so the in-memory value is
        // current before the disk copy is.
        data = next
        prefs.edit().putString(KEY, next.toJson().toString()).apply()
        listeners.forEach { it.onChanged() }
    }

    /** 从 SharedPreferences 读取；不存在或解析失败则用内置数据。 */
    private fun load(): AppData {
        try {
            // On a first run nothing is stored and the built-in data is returned as is.
            val str = prefs.getString(KEY, null) ?: return initialData()
            val o = JSONObject(str)
            // Built-in recipes always come from initialData(), and stored ones are kept only when
            // their id lacks the seed_ prefix, so the built-in list follows the code rather than
            // the saved copy.
            val base = initialData()
            // 食谱：保留本人自定义的；内置食谱每次都用最新一份覆盖。
            val userRecipes = mutableListOf<Recipe>()
            val arr = o.optJSONArray("recipes") ?: JSONArray()
            for (i in 0 until arr.length()) {
                // A recipe that fails to parse is dropped alone; the rest of the data still loads.
                val r = try { Recipe.fromJson(arr.getJSONObject(i)) } catch (_: Exception) { continue }
                if (!r.id.startsWith("seed_")) userRecipes.add(r)
            }
            // 周计划：兼容旧版 string / 新版 string[]。
            val weekPlan = emptyPlan()
            val wp = o.optJSONArray("weekPlan")
            if (wp != null) {
                // Days beyond seven are ignored. Missing or malformed days keep emptyPlan()'s empty
                // defaults.
                for (d in 0 until min(7, wp.length())) {
                    val day = wp.optJSONObject(d) ?: continue
                    val dayMap = mutableMapOf<String, MutableList<String>>()
                    for (s in MEAL_SLOTS) {
                        val list = mutableListOf<String>()
                        when {
                            // An explicit JSON null leaves the slot empty; a missing key falls
                            // through to the else branch, where opt() returns null and the slot
                            // also stays empty.
                            day.isNull(s) -> {}
                            else -> {
                                // An array keeps its non-empty string entries in order, and a lone
                                // string becomes a one-item list, so both stored shapes load into
                                // the list form.
                                val v = day.opt(s)
                                when (v) {
                                    is JSONArray -> {
                                        for (j in 0 until v.length()) {
                                            val id = v.optString(j)
                                            if (id.isNotEmpty()) list.add(id)
                                        }
                                    }
                                    is String -> if (v.isNotEmpty()) list.add(v)
                                }
                            }
                        }
                        dayMap[s] = list
                    }
                    weekPlan[d] = dayMap
                }
            }
            // 库存：v6 起是精确件数数据，直接读；旧版数据按单位兑换成件数。
            val storedVer = o.optString("seedVer")
            // Stock is read as is only when it was saved under the current seed version; any other
            // or missing version goes through migrateStock().
            val stock = if (storedVer == SEED_VER) {
                val a = o.optJSONArray("stock") ?: JSONArray()
                (0 until a.length()).mapNotNull { try { StockItem.fromJson(a.getJSONObject(it)) } catch (_: Exception) { null } }
            } else {
                migrateStock(o.optJSONArray("stock") ?: JSONArray())
            }
            // 菜谱草稿：原样保留各页的在做内容。
            val drafts = mutableMapOf<String, String>()
            val draftsObj = o.optJSONObject("drafts")
            if (draftsObj != null) {
                val keys = draftsObj.keys()
                // Draft values stay as JSON text here and are parsed again only in readDraft().
                while (keys.hasNext()) { val k = keys.next(); drafts[k] = draftsObj.getString(k) }
            }
            // seedVer is always set to the current version, so the next save marks the stock as
            // already migrated.
            return AppData(
                seedVer = SEED_VER,
                weekPlan = weekPlan,
                recipes = base.recipes + userRecipes,
                stock = stock,
                shopping = o.optJSONObject("shopping")?.let { ShoppingList.fromJson(it) } ?: base.shopping,
                drafts = drafts
            )
        } catch (e: Exception) {
            // Any parse failure outside the per-recipe and per-stock guards discards all stored
            // data and falls back to the built-in set.
            return initialData()
        }
    }

    /** 把旧版库存数据兑换成件数；g / 勺 单位按旧件数换算，并改成袋 / 瓶。 */
    private fun migrateStock(a: JSONArray): List<StockItem> {
        val out = mutableListOf<StockItem>()
        for (i in 0 until a.length()) {
            try {
                val o = a.getJSONObject(i)
                // A missing count defaults to one piece of a missing unit.
                val count = o.optDouble("stock", 1.0)
                val unit = o.optString("unit", "个")
                // For units other than g and 勺 the count is rounded and clamped at zero, e.g. 2.4
                // gives 2 and -1.0 gives 0.
                val isLegacy = unit == "g" || unit == "勺"
                val newUnit = when (unit) {
                    "g" -> "袋"
                    "勺" -> "瓶"
                    else -> unit
                }
                // g / 勺：按旧件数换算；其余单位四舍五入。
                val n = if (isLegacy) legacyPiecesToCount(count, unit) else max(0, Math.round(count).toInt())
                // Pantry-zone items with no stored reminder get a default 30-day reminder with a
                // 3-day lead; other zones get none. A legacy item's warnThreshold is reset to 1.
                val category = o.optString("category", "vegetable")
                out.add(
                    StockItem(
                        id = o.optString("id", uid("st")),
                        name = o.optString("name", "未命名"),
                        category = category,
                        stock = n,
                        unit = newUnit,
                        purchaseDate = o.optString("purchaseDate", todayISO()),
                        expiryDate = o.optString("expiryDate", shiftISO(todayISO(), 7)),
                        warnThreshold = if (!isLegacy && o.has("warnThreshold")) o.optInt("warnThreshold", 1) else 1,
                        updatedAt = o.optLong("updatedAt", System.currentTimeMillis()),
                        fill = o.optString("fill", "").ifEmpty { piecesToFill(n) },
                        reminder = o.optJSONObject("reminder")?.let { RestockReminder.fromJson(it) }
                            ?: if (zoneOf(category) == "pantry") RestockReminder(daysUntilOut = 30, leadDays = 3, snoozeCount = 0) else null
                    )
                )
            } catch (_: Exception) {}
        }
        // Entries that throw are skipped silently, so the result can be shorter than the input.
        return out
    }

    // MARK: - 查询

    fun recipeById(id: String?): Recipe? = data.recipes.firstOrNull { it.id == id }

    /** 某个分区当前库存。 */
    fun stockOfZone(zone: String): List<StockItem> =
        data.stock.filter { zoneOf(it.category) == zone }

    /**
     * extra is how many further matching slot-and-dish pairs exist beyond the one reported.
     */
    data class MealHit(val day: Int, val slotLabel: String, val recipeName: String, val extra: Int)

    /** 周计划里哪天哪餐用到了某样食材（任一道菜用到即算）。 */
    fun mealPlanForIngredient(name: String): MealHit? {
        /**
         * Days are scanned in order and slots in MEAL_SLOTS order, so the first hit is the
         * earliest meal. With three matches the result names the first and carries extra = 2.
         */
        data class Hit(val day: Int, val slot: String, val recipeName: String)
        val hits = mutableListOf<Hit>()
        for (d in 0 until 7) for (s in MEAL_SLOTS) {
            for (rid in data.weekPlan.getOrNull(d)?.get(s) ?: emptyList()) {
                val r = recipeById(rid) ?: continue
                // The ingredient name must match exactly; a recipe counts once per slot it sits
                // in.
                if (r.ingredients.any { i -> i.name == name }) hits.add(Hit(d, s, r.name))
            }
        }
        val first = hits.firstOrNull() ?: return null
        /**
         * An unknown slot key gives an empty label rather than null.
         */
        return MealHit(first.day, MEAL_LABELS[first.slot] ?: "", first.recipeName, hits.size - 1)
    }

    /**
     * True when at least one slot on any day holds a dish.
     */
    val hasAnyPlan: Boolean get() = data.weekPlan.any { day -> day.values.any { it.isNotEmpty() } }

    /** 某道菜在整周计划里出现在几个餐次。 */
    fun usageCount(recipeId: String): Int {
        var n = 0
        for (d in 0 until 7) for (s in MEAL_SLOTS) {
            // Counts slots, not copies: a recipe listed twice in one slot adds one.
            if (data.weekPlan[d][s]?.contains(recipeId) == true) n++
        }
        return n
    }

    // MARK: - 周计划

    fun dishesAt(day: Int, slot: String): List<String> =
        data.weekPlan.getOrNull(day)?.get(slot)?.toList() ?: emptyList()

    fun setDishes(day: Int, slot: String, ids: List<String>) {
        // Each day map and slot list is copied first, so the previous AppData is never mutated.
        val plan = data.weekPlan.map { d -> d.mapValues { it.value.toMutableList() }.toMutableMap() }.toMutableList()
        // Pads with empty days up to the target, e.g. writing day 8 into a 7-day plan adds two
        // maps.
        while (plan.size <= day) plan.add(mutableMapOf())
        plan[day][slot] = ids.toMutableList()
        commit(data.copy(weekPlan = plan))
    }

    fun setMeal(day: Int, slot: String, recipeId: String?) {
        // A null or empty id clears the slot.
        setDishes(day, slot, if (recipeId.isNullOrEmpty()) emptyList() else listOf(recipeId))
    }

    fun addDish(day: Int, slot: String, recipeId: String) {
        val cur = dishesAt(day, slot)
        // Adding a dish already present is a no-op and commits nothing.
        if (cur.contains(recipeId)) return
        setDishes(day, slot, cur + recipeId)
    }

    fun removeDish(day: Int, slot: String, recipeId: String) {
        setDishes(day, slot, dishesAt(day, slot).filter { it != recipeId })
    }

    fun replaceDish(day: Int, slot: String, oldId: String, newId: String) {
        // distinct() merges the result when newId is already in the slot, e.g. [a, b] with a
        // replaced by b gives [b].
        setDishes(day, slot, dishesAt(day, slot).map { if (it == oldId) newId else it }.distinct())
    }

    /** 套用一套模板周计划。返回成功填入的道数。 */
    fun applyTemplate(templateKey: String): Int {
        // An unknown template key changes nothing and reports 0.
        val t = TEMPLATES.firstOrNull { it.key == templateKey } ?: return 0
        val next = emptyPlan()
        var filled = 0
        for (d in t.days.indices) {
            val dayCell = mutableMapOf<String, MutableList<String>>()
            for (s in MEAL_SLOTS) {
                // Each template key resolves first to the built-in recipe id seed_<key>, then to
                // any recipe with the matching name; keys that resolve to neither are dropped, and
                // repeats within a slot are removed.
                val resolved = dishesOfDay(t, d, s).mapNotNull { key ->
                    data.recipes.firstOrNull { it.id == "seed_$key" }
                        ?: data.recipes.firstOrNull { it.name == recipeNameOf(key) }
                }.map { it.id }.distinct()
                dayCell[s] = resolved.toMutableList()
                filled += resolved.size
            }
            next[d] = dayCell
        }
        // The whole plan is replaced, so days the template does not cover keep emptyPlan()'s
        // contents.
        commit(data.copy(weekPlan = next))
        return filled
    }

    /** 套用一份现成的周菜单。返回道数。 */
    fun applyCustomPlan(plan: List<Map<String, List<String>>>): Int {
        var filled = 0
        for (day in plan) {
            // Counts every id as given, duplicates included; the plan is stored without checks.
            for (ids in day.values) filled += ids.size
        }
        commit(data.copy(weekPlan = plan))
        return filled
    }

    /** 把某一天的整套菜复制到另一天（覆盖目标那天）。 */
    fun copyDay(from: Int, to: Int): Int {
        val src = data.weekPlan[from]
        // The result counts non-empty slots, not dishes: a source day with [a, b] for one slot and
        // [c] for another returns 2.
        val filled = src.values.count { it.isNotEmpty() }
        val next = data.weekPlan.map { d -> d.mapValues { it.value.toMutableList() }.toMutableMap() }.toMutableList()
        next[to] = src.mapValues { it.value.toMutableList() }.toMutableMap()
        commit(data.copy(weekPlan = next))
        return filled
    }

    // MARK: - 食谱

    fun saveRecipe(r: Recipe) {
        // An existing id is replaced in place; a new recipe goes to the front of the list.
        val next = if (data.recipes.any { it.id == r.id })
            data.recipes.map { if (it.id == r.id) r else it }
        else listOf(r) + data.recipes
        commit(data.copy(recipes = next))
    }

    fun deleteRecipe(id: String) {
        // The id is also removed from every plan slot so the plan holds no ids without a recipe.
        val plan = data.weekPlan.map { d ->
            d.mapValues { (_, ids) -> ids.filter { it != id }.toMutableList() }.toMutableMap()
        }.toMutableList()
        commit(data.copy(weekPlan = plan, recipes = data.recipes.filter { it.id != id }))
    }

    // MARK: - 库存

    fun addStock(item: StockItem) {
        // The incoming id and timestamp are replaced with fresh ones and the item is put first.
        commit(data.copy(stock = listOf(item.copy(id = uid("st"), updatedAt = System.currentTimeMillis())) + data.stock))
    }

    fun updateStock(item: StockItem) {
        // Matched by id; with no match the list is unchanged but is still committed and listeners
        // still fire.
        commit(data.copy(stock = data.stock.map { if (it.id == item.id) item.copy(updatedAt = System.currentTimeMillis()) else it }))
    }

    /**
     * Shared by the per-item edits; it commits even when no item has the id.
     */
    private fun patchStock(id: String, transform: (StockItem) -> StockItem) {
        commit(data.copy(stock = data.stock.map { if (it.id == id) transform(it) else it }))
    }

    /** 减少件数（扣掉用量），同步填充档位。 */
    fun consumeStock(id: String, qty: Int) = patchStock(id) { s ->
        val left = max(0, s.stock - qty)
        // Clamped at zero, e.g. 3 pieces minus 5 gives 0, and the fill level is recomputed from
        // the new count.
        s.copy(stock = left, updatedAt = System.currentTimeMillis(), fill = piecesToFill(left))
    }

    /** 件数 +/-。 */
    fun stepStock(id: String, delta: Int) = patchStock(id) { s ->
        val next = max(0, s.stock + delta)
        s.copy(stock = next, updatedAt = System.currentTimeMillis(), fill = piecesToFill(next))
    }

    /** 设置填充档位，并按档位换算件数。 */
    fun setFill(id: String, fill: String) = patchStock(id) { s ->
        s.copy(stock = fillToPieces(fill), updatedAt = System.currentTimeMillis(), fill = fill)
    }

    /** 填充档位降一档，并换算件数。 */
    fun pourOut(id: String) = patchStock(id) { s ->
        val next = fillDown(s.fill ?: piecesToFill(s.stock))
        // Items with no fill level start from the level derived from their piece count.
        s.copy(stock = fillToPieces(next), updatedAt = System.currentTimeMillis(), fill = next)
    }

    /** 编辑单件的补货提醒。 */
    fun setReminder(id: String, daysUntilOut: Int, leadDays: Int) = patchStock(id) { s ->
        s.copy(updatedAt = System.currentTimeMillis(), reminder = RestockReminder(daysUntilOut = daysUntilOut, leadDays = leadDays, snoozeCount = 0, snoozeUntil = null))
    }

    /** 记一次「已买过」：补满并更新节奏。 */
    fun markRestocked(id: String) = patchStock(id) { s ->
        val daysGap = reminderDays(s)
        // Restocking sets at least 4 pieces but keeps a larger count.
        val full = max(4, s.stock)
        // Expiry is today plus twice the reminder interval, at least 60 days: an interval of 45
        // gives 90, and no reminder (30 days) gives 60. The reminder restarts with no snoozes.
        s.copy(stock = full, purchaseDate = todayISO(), expiryDate = shiftISO(todayISO(), max(60, daysGap * 2)), updatedAt = System.currentTimeMillis(), fill = "full", reminder = RestockReminder(daysUntilOut = daysGap, leadDays = 3, snoozeCount = 0, snoozeUntil = null), restockedAt = System.currentTimeMillis())
    }

    /**
     * Items without a reminder are treated as a 30-day interval.
     */
    private fun reminderDays(s: StockItem) = s.reminder?.daysUntilOut ?: 30

    /** 暂缓提醒：暂缓次数 +1，两天后再提醒。 */
    fun snoozeReminder(id: String) = patchStock(id) { s ->
        val r = reminderOf(s)
        // Without a reminder the item is returned unchanged, its timestamp included.
        if (r != null) {
            s.copy(updatedAt = System.currentTimeMillis(), reminder = r.copy(snoozeCount = r.snoozeCount + 1, snoozeUntil = shiftISO(todayISO(), 2)))
        } else s
    }

    private fun reminderOf(s: StockItem) = s.reminder

    /** 把该库存加入采购清单（已有同名项则跳过）。 */
    fun addReminderToShopping(id: String) {
        val item = data.stock.firstOrNull { it.id == id } ?: return
        // Matching is by name only, so a line with the same name but another unit still blocks the
        // add.
        if (data.shopping.lines.any { it.name == item.name }) return
        val line = ShoppingLine(uid("sl"), item.name, item.category, 1.0, item.unit, 1.0, 0.0, false)
        commit(data.copy(shopping = data.shopping.copy(lines = data.shopping.lines + line)))
    }

    fun deleteStock(id: String) {
        commit(data.copy(stock = data.stock.filter { it.id != id }))
    }

    /** 库存重置为内置默认数据（食谱不变）。 */
    fun resetStockToDefaults() {
        // Only stock is reset; recipes, plan, shopping and drafts stay.
        commit(data.copy(stock = initialData().stock))
    }

    // MARK: - 做得起

    /** 这道菜还差几样东西。 */
    fun missingIngredientCount(r: Recipe): Int = r.ingredients.count { !hasEnough(it) }

    /** 食材对应的库存：先同名，再互相包含。 */
    fun stockFor(name: String): StockItem? = data.stock.firstOrNull { it.name == name }
        ?: data.stock.firstOrNull { it.name.contains(name, ignoreCase = true) || name.contains(it.name, ignoreCase = true) }

    /** 库存够不够这样食材。 */
    fun hasEnough(i: RecipeIngredient): Boolean {
        // Ingredients whose units have no comparable form count as enough, not missing. A
        // dimension mismatch counts as missing.
        val need = toComparable(i.qty, i.unit) ?: return true
        // Uses stockFor(), so a loose name match can supply the stock.
        val stock = stockFor(i.name)
        val have = stock?.let { stockToComparable(it.stock, it.unit) }
        // Missing stock, stock without a comparable form, another dimension or a smaller amount
        // all count as not enough.
        return !(stock == null || have == null || have.first != need.first || have.second < need.second)
    }

    /**
     * True when every ingredient passes hasEnough(), including a recipe with no ingredients.
     */
    fun cookableNow(r: Recipe) = missingIngredientCount(r) == 0

    // MARK: - 采购清单

    /** 按周计划的需求 − 现有库存 = 缺口，并保留手动项。返回 (清单条数, 是否为空)。 */
    fun generateShopping(): Pair<Int, Boolean> {
        // value is mutable so repeated ingredients add up in place; linkedMapOf keeps first-seen
        // order for equal sort keys.
        data class Need(val dim: String, var value: Double, val category: String)
        val needs = linkedMapOf<String, Need>()
        for (d in 0 until 7) for (s in MEAL_SLOTS) {
            for (rid in data.weekPlan[d][s] ?: emptyList()) {
                val r = recipeById(rid) ?: continue
                for (i in r.ingredients) {
                    val c = toComparable(i.qty, i.unit) ?: continue
                    val key = i.name
                    val cur = needs[key]
                    // The first occurrence fixes the dimension and category; later amounts are
                    // added without checking their dimension. A dish planned in two slots counts
                    // twice.
                    if (cur != null) cur.value += c.second else needs[key] = Need(c.first, c.second, i.category)
                }
            }
        }
        val lines = mutableListOf<ShoppingLine>()
        for ((name, need) in needs) {
            // Unlike stockFor(), only an exact name match counts here.
            val stock = data.stock.firstOrNull { it.name == name }
            val have = stock?.let { stockToComparable(it.stock, it.unit) }
            // Stock in another dimension counts as zero on hand.
            val haveVal = if (stock != null && have != null && have.first == need.dim) have.second else 0.0
            val gap = need.value - haveVal
            if (gap > 0) {
                val unit = stock?.unit ?: if (need.dim == "weight") "袋" else "个"
                // Weight gaps stay fractional; other gaps round up, e.g. a need of 5 with 2.5 on
                // hand gives 3.
                lines.add(ShoppingLine(uid("sl"), name, need.category, if (need.dim == "weight") gap else ceil(gap), unit, need.value, haveVal, false))
            }
        }
        // Lines are grouped by their category's position in CATEGORIES (an unknown category gives
        // -1 and sorts first), and within a group larger needs come first.
        lines.sortWith(compareBy({ CATEGORIES.indexOfFirst { c -> c.key == it.category } }, { -it.needQty }))
        // 保留手动项。
        val manual = data.shopping.lines.filter { it.manual && lines.none { l -> l.name == it.name } }
        val merged = lines + manual
        commit(data.copy(shopping = ShoppingList(System.currentTimeMillis(), merged)))
        // The Boolean is just whether the merged list is empty.
        return Pair(merged.size, merged.isEmpty())
    }

    fun addShoppingLine(name: String, category: String, qty: Double, unit: String) {
        val existing = data.shopping.lines.firstOrNull { it.name == name }
        if (existing != null) {
            // An existing line with the same name absorbs the quantity, takes the new unit and
            // becomes manual.
            val lines = data.shopping.lines.map { l -> if (l.id == existing.id) l.copy(needQty = l.needQty + qty, unit = unit, manual = true) else l }
            commit(data.copy(shopping = data.shopping.copy(lines = lines)))
            return
        }
        // A new line needs the full quantity with nothing on hand.
        val line = ShoppingLine(uid("sl"), name, category, qty, unit, qty, 0.0, false, true)
        commit(data.copy(shopping = data.shopping.copy(lines = data.shopping.lines + line)))
    }

    fun removeShoppingLine(id: String) {
        commit(data.copy(shopping = data.shopping.copy(lines = data.shopping.lines.filter { it.id != id })))
    }

    fun toggleBought(lineId: String) {
        // Only the flag flips; stock changes come from syncBought().
        val lines = data.shopping.lines.map { l -> if (l.id == lineId) l.copy(bought = !l.bought) else l }
        commit(data.copy(shopping = data.shopping.copy(lines = lines)))
    }

    /** 勾选/取消已买 → 同步库存：按需求件数。 */
    fun syncBought(line: ShoppingLine, on: Boolean) {
        // A weight need (grams) counts as pieces the way migrateStock converts grams. The change in
        // stock is the need rounded up, so 1.2 adds or removes 2. A count need of zero does nothing.
        val pieces = if (dimOf(this, line) == "weight") legacyPiecesToCount(line.needQty, "g").toDouble() else line.needQty
        val delta = (if (on) 1 else -1) * Math.ceil(pieces).toInt()
        if (delta == 0) return
        // Stock is found by exact name.
        val s = data.stock.firstOrNull { it.name == line.name }
        if (s != null) {
            val n = max(0, s.stock + delta)
            // Unticking takes the same amount back off, clamped at zero.
            patchStock(s.id) { it.copy(stock = n, updatedAt = System.currentTimeMillis(), fill = piecesToFill(n)) }
            return
        }
        // Unticking a line with no matching stock does nothing.
        if (on) {
            // Shelf life in days by category sets the new item's expiry.
            val days = when (line.category) { "meat" -> 2; "seafood" -> 2; "vegetable" -> 5; "grain" -> 180; "seasoning" -> 300; else -> 7 }
            val n = max(1, Math.ceil(pieces).toInt())
            // Seasonings also get a reminder of a sixth of their shelf life but at least 7 days:
            // 300 days gives 50.
            val item = StockItem(uid("st"), line.name, line.category, n, defaultStockUnitOf(line.category), todayISO(), shiftISO(todayISO(), days), 1, System.currentTimeMillis(), piecesToFill(n), if (line.category == "seasoning") RestockReminder(daysUntilOut = max(7, days / 6), leadDays = 3, snoozeCount = 0, snoozeUntil = null) else null)
            commit(data.copy(stock = data.stock + item))
        }
    }

    fun clearBought() {
        // Bought lines are removed without touching stock.
        commit(data.copy(shopping = data.shopping.copy(lines = data.shopping.lines.filter { !it.bought })))
    }

    // MARK: - 在做的菜谱草稿（各页把打开着的东西完整存起来）

    fun saveDraft(scope: String, value: JSONObject?) {
        val next = data.drafts.toMutableMap()
        // Passing null deletes the draft for that scope.
        if (value == null) next.remove(scope) else next[scope] = value.toString()
        commit(data.copy(drafts = next))
    }

    fun readDraft(scope: String): JSONObject? {
        val s = data.drafts[scope] ?: return null
        // Unparsable draft text reads as no draft.
        return try { JSONObject(s) } catch (_: Exception) { null }
    }

    // MARK: - 重置 / 导出

    fun clearAll() {
        // Everything except stock comes from initialData(): the built-in recipes stay, the user's own go.
        commit(initialData().copy(stock = emptyList()))
    }

    fun exportJSON(): String {
        val o = JSONObject()
        o.put("app", "章鱼宝盒")
        // The export timestamp uses the device's clock and zone, written with its offset.
        o.put("exportedAt", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date()))
        o.put("recipes", JSONArray().also { a -> data.recipes.forEach { a.put(it.toJson()) } })
        o.put("stock", JSONArray().also { a -> data.stock.forEach { a.put(it.toJson()) } })
        // The plan is always written as string arrays per slot, the form load() reads first.
        o.put("weekPlan", JSONArray().also { a ->
            for (d in 0 until 7) {
                val dayO = JSONObject()
                for (s in MEAL_SLOTS) {
                    val arr = JSONArray()
                    for (id in data.weekPlan[d][s] ?: emptyList()) arr.put(id)
                    dayO.put(s, arr)
                }
                a.put(dayO)
            }
        })
        o.put("shopping", data.shopping.toJson())
        // Indented by two spaces for readability.
        return o.toString(2)
    }

    companion object {
        const val KEY = "garvira-planner-v1"
        /**
         * Stock saved under any other value is converted by migrateStock() on the next load.
         */
        const val SEED_VER = "v6"
    }
}
