/*
 * Creates or edits a recipe through a JSONObject draft that holds every form field as strings, so
 * unfinished or invalid input survives leaving the page. The draft comes from
 * store.readDraft(scope), or from fresh() when the store has none. Each input callback changes its
 * JSON node in place and calls changed(), which writes the whole draft back. Adding or removing
 * ingredients or steps edits the arrays and calls act.rerender(), while picks and tag toggles
 * redraw only their own holder. save() checks the draft, turns it into a Recipe, stores it, and
 * then clears the draft and its scroll key.
 */
package com.garvira.planner

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/**
 * 新建 / 编辑菜谱。没保存的输入原样存在 store 的草稿里（scope = recipe:<id 或 new>），
 * 每次改动都写一次，离开再回来还在；保存成功后清掉草稿。
 */
class RecipeEditPage(private val act: MainActivity, private val recipeId: String?) {
    private val ctx: Context = act
    private val store get() = act.store
    /**
     * This is null when recipeId is null or the id is no longer found. In both cases the page
     * behaves as "new", though scope still carries the id.
     */
    private val editing: Recipe? = recipeId?.let { store.recipeById(it) }
    /**
     * The same key names the draft in the store and the scroll position in the activity, so save()
     * clears both with it.
     */
    private val scope = "recipe:${recipeId ?: "new"}"
    /** 草稿：store 里有就接着用，没有就从这道菜（新建时从空白）起一份。 */
    private val draft: JSONObject = store.readDraft(scope) ?: fresh()

    /**
     * This is assigned in render() before any ingredient row is built. refreshNutrition() must not
     * run before that, or the lateinit access throws.
     */
    private lateinit var nutLine: android.widget.TextView

    fun build(): View {
        val sc = PageScaffold(ctx)
        sc.header(if (editing == null) "新建菜谱" else "编辑菜谱", "没保存的内容会留作草稿", { act.closeOverlay() },
            action = button(ctx, "保存", BtnVariant.PRIMARY, BtnSize.SM) { save() })
        sc.mount()
        render(sc.content)
        act.keepScroll(sc, scope)
        return sc.root
    }

    /**
     * Numbers are kept as strings so they round-trip through EditText text unchanged, for example
     * minutes 20 becomes "20". A new recipe starts with category 自制餐, 20 minutes, 2 servings and
     * the first difficulty.
     */
    private fun fresh(): JSONObject = JSONObject().apply {
        val r = editing
        put("name", r?.name ?: "")
        put("category", r?.repoCategory ?: "自制餐")
        put("minutes", (r?.minutes ?: 20).toString())
        put("servings", (r?.servings ?: 2).toString())
        put("difficulty", r?.difficulty ?: DIFFICULTIES[0])
        put("tags", JSONArray(r?.tags ?: emptyList<String>()))
        // forEach returns Unit and not null, so the elvis adds a blank row only when there is no
        // recipe. An existing recipe with zero ingredients gets no blank row.
        put("ingredients", JSONArray().also { a ->
            r?.ingredients?.forEach { a.put(ingJson(it.id, it.name, num(it.qty), it.unit, it.category)) }
                ?: a.put(newIng())
        })
        // A null tip is stored as "". save() turns an empty tip back into null.
        put("steps", JSONArray().also { a ->
            r?.steps?.forEach { s ->
                a.put(JSONObject().put("title", s.title).put("text", s.text).put("minutes", s.minutes.toString()).put("tip", s.tip ?: ""))
            }
        })
        put("notes", r?.notes ?: "")
    }

    private fun ingJson(id: String, name: String, qty: String, unit: String, cat: String) =
        JSONObject().put("id", id).put("name", name).put("qty", qty).put("unit", unit).put("category", cat)

    /** 新行的分类留空 = 跟着食材名走（guessCategory），点选后才固定。 */
    private fun newIng() = ingJson(uid("ri"), "", "1", "个", "")

    /**
     * 2.0 gives "2" and 0.5 gives "0.5", so whole amounts show without a decimal point.
     */
    private fun num(q: Double) = if (q % 1 == 0.0) q.toInt().toString() else q.toString()

    private fun changed() = store.saveDraft(scope, draft)

    /**
     * A category the user picked wins. If none was picked, the category is guessed from the
     * trimmed name on every call, so it follows name edits.
     */
    private fun catOf(o: JSONObject) = o.optString("category").ifEmpty { guessCategory(o.optString("name").trim()) }

    /** 草稿里填了名字的食材行 → 菜谱食材；用量没填或填错按 1 算。 */
    private fun ingredients(): List<RecipeIngredient> {
        // Rows with a blank name are dropped. A row without an id gets a new uid on each call. A
        // qty like "" or "abc" becomes 1.0, and a missing unit key becomes 个.
        val a = draft.getJSONArray("ingredients")
        return (0 until a.length()).map { a.getJSONObject(it) }.filter { it.optString("name").isNotBlank() }.map {
            RecipeIngredient(it.optString("id").ifEmpty { uid("ri") }, it.optString("name").trim(),
                it.optString("qty").toDoubleOrNull() ?: 1.0, it.optString("unit", "个"), catOf(it))
        }
    }

    private fun refreshNutrition() {
        val ings = ingredients()
        nutLine.text = if (ings.isEmpty()) "填好食材后自动估算营养" else estimateNutrition(ings).let {
            "营养估算：约 ${it.calories} 千卡 · 蛋白质 ${it.protein}g · 碳水 ${it.carbs}g · 脂肪 ${it.fat}g"
        }
    }

    private fun label(text: String) = tv(ctx, text, 12f, Res.color(ctx, R.color.ink_soft), true)

    /**
     * The raw text is written as a string before after() runs, so callers such as the qty field
     * can re-estimate nutrition from the updated draft. The decimal flag allows entries like 0.5.
     */
    private fun numberInput(hint: String, key: String, o: JSONObject, decimal: Boolean = false, after: () -> Unit = {}): EditText =
        input(ctx, hint, o.optString(key)) { o.put(key, it); changed(); after() }.apply {
            inputType = InputType.TYPE_CLASS_NUMBER or (if (decimal) InputType.TYPE_NUMBER_FLAG_DECIMAL else 0)
        }

    private fun multiLine(e: EditText) = e.apply {
        isSingleLine = false; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE; minLines = 2
    }

    /** 单选一排：选中后只重画这一排。 */
    private fun choiceHolder(options: List<String>, selected: () -> String, onPick: (String) -> Unit): View {
        // The holder is cleared and refilled after each pick, so choiceRow is redrawn with the new
        // selected() value without rebuilding the page.
        val holder = col(ctx)
        fun draw() {
            holder.removeAllViews()
            holder.addView(choiceRow(ctx, options, selected()) { onPick(it); draw() })
        }
        draw()
        return holder
    }

    private fun render(c: LinearLayout) {
        // —— 基本信息 ——
        val basic = card(ctx, 16f, 18f)
        basic.push(cardHead(ctx, "基本信息"), 0f)
        basic.push(field(ctx, "菜名", input(ctx, "菜名，比如「番茄炒蛋」", draft.optString("name")) { draft.put("name", it); changed() }), 14f)
        basic.push(label("分类"), 14f)
        basic.push(choiceHolder(REPO_CATEGORIES, { draft.optString("category") }) { draft.put("category", it); changed() }, 6f)
        basic.push(row(ctx).apply {
            addView(field(ctx, "用时（分钟）", numberInput("20", "minutes", draft)), v(ctx, 0, WRAP_CONTENT, 1f))
            addView(hGap(ctx, 12f))
            addView(field(ctx, "份量（人）", numberInput("2", "servings", draft)), v(ctx, 0, WRAP_CONTENT, 1f))
        }, 14f)
        basic.push(label("难度"), 14f)
        basic.push(choiceHolder(DIFFICULTIES, { draft.optString("difficulty") }) { draft.put("difficulty", it); changed() }, 6f)
        basic.push(label("标签（可多选）"), 14f)
        val tagBox = col(ctx)
        fun drawTags() {
            tagBox.removeAllViews()
            // The selected tags are read back from the draft each time. Toggling writes a new
            // array, so with [A] tapping B gives [A, B] and tapping A then gives [B]. The stored
            // order follows tap order.
            val on = draft.getJSONArray("tags").let { a -> (0 until a.length()).map { a.getString(it) } }
            tagBox.addView(toggleRow(RECIPE_TAGS, on) { t ->
                draft.put("tags", JSONArray(if (t in on) on - t else on + t)); changed(); drawTags()
            })
        }
        drawTags()
        basic.push(tagBox, 6f)
        c.push(basic, 4f)

        // —— 食材 ——
        val ingCard = card(ctx, 16f, 18f)
        ingCard.push(cardHead(ctx, "食材", "单位、分类点一下就能改；分类默认按食材名猜"), 0f)
        val ings = draft.getJSONArray("ingredients")
        // This is created before the ingredient rows because their callbacks write to it. It is
        // pushed after the add button so it sits at the end of the card.
        nutLine = tv(ctx, "", 12f, Res.color(ctx, R.color.leaf_deep), true)
        for (idx in 0 until ings.length()) ingCard.push(ingredientRow(ings.getJSONObject(idx), idx), 12f)
        ingCard.push(button(ctx, "＋ 添加食材", BtnVariant.SOFT, BtnSize.SM) {
            // A new row is appended with an empty category, so its category follows the name until
            // the user picks one.
            ings.put(newIng()); changed(); act.rerender()
        }, 12f)
        ingCard.push(nutLine, 12f)
        refreshNutrition()
        c.push(ingCard, 14f)

        // —— 步骤 ——
        val stepCard = card(ctx, 16f, 18f)
        stepCard.push(cardHead(ctx, "步骤", "每一步写个小标题、做法和大概几分钟"), 0f)
        val steps = draft.getJSONArray("steps")
        for (idx in 0 until steps.length()) {
            val s = steps.getJSONObject(idx)
            stepCard.push(col(ctx).apply {
                val p = Dp.dp(ctx, 10f); setPadding(p, p, p, p)
                background = Bg.round(Res.color(ctx, R.color.tile_bg), 12f, ctx = ctx)
                addView(row(ctx).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(tv(ctx, "第 ${idx + 1} 步", 13f, Res.color(ctx, R.color.ink), true), v(ctx, 0, WRAP_CONTENT, 1f))
                    // idx is fixed when the row is drawn. The rerender rebuilds every row, so
                    // later steps are renumbered and get new indices.
                    addView(button(ctx, "删除", BtnVariant.TEXT, BtnSize.SM) { steps.remove(idx); changed(); act.rerender() })
                })
                push(this, input(ctx, "步骤标题，比如「炒蛋」", s.optString("title")) { s.put("title", it); changed() }, 6f)
                push(this, multiLine(input(ctx, "怎么做", s.optString("text")) { s.put("text", it); changed() }), 8f)
                push(this, field(ctx, "用时（分钟）", numberInput("几分钟", "minutes", s)), 8f)
            }, 12f)
        }
        stepCard.push(button(ctx, "＋ 添加步骤", BtnVariant.SOFT, BtnSize.SM) {
            // A new step starts with every field empty. save() drops any step whose title and text
            // are both still blank.
            steps.put(JSONObject().put("title", "").put("text", "").put("minutes", "").put("tip", "")); changed(); act.rerender()
        }, 12f)
        c.push(stepCard, 14f)

        // —— 备注 ——
        val noteCard = card(ctx, 16f, 18f)
        noteCard.push(cardHead(ctx, "备注"), 0f)
        noteCard.push(multiLine(input(ctx, "火候、替换食材、家里人的口味……", draft.optString("notes")) { draft.put("notes", it); changed() }), 10f)
        c.push(noteCard, 14f)

        c.push(button(ctx, "保存菜谱", BtnVariant.PRIMARY, BtnSize.LG, full = true) { save() }, 18f)
    }

    private fun ingredientRow(o: JSONObject, idx: Int): View = col(ctx).apply {
        val p = Dp.dp(ctx, 10f); setPadding(p, p, p, p)
        background = Bg.round(Res.color(ctx, R.color.tile_bg), 12f, ctx = ctx)
        // Labels are built as "emoji label". A pick is mapped back to its CATEGORIES key through
        // indexOf, which relies on every label being different.
        val cats = CATEGORIES.map { "${it.emoji} ${it.label}" }
        val catBox = col(ctx)
        fun drawCat() {
            catBox.removeAllViews()
            // The shown selection comes from catOf(), so a row with no picked category shows its
            // guessed category as selected.
            catBox.addView(choiceRow(ctx, cats, categoryOf(catOf(o)).let { "${it.emoji} ${it.label}" }) { picked ->
                o.put("category", CATEGORIES[cats.indexOf(picked)].key); changed(); drawCat(); refreshNutrition()
            })
        }
        addView(row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(input(ctx, "食材名，比如「番茄」", o.optString("name")) {
                o.put("name", it); changed()
                // 分类还没点选过时跟着名字猜
                if (o.optString("category").isEmpty()) drawCat()
                refreshNutrition()
            }, v(ctx, 0, WRAP_CONTENT, 1f))
            addView(hGap(ctx, 8f))
            // The qty field has a fixed width of 72dp and refreshes the nutrition line after each
            // edit.
            addView(numberInput("用量", "qty", o, decimal = true) { refreshNutrition() }, v(ctx, Dp.dp(ctx, 72f), WRAP_CONTENT))
            addView(button(ctx, "删除", BtnVariant.TEXT, BtnSize.SM) {
                draft.getJSONArray("ingredients").remove(idx); changed(); act.rerender()
            })
        })
        push(this, choiceHolder(UNIT_OPTIONS, { o.optString("unit", "个") }) { o.put("unit", it); changed(); refreshNutrition() }, 8f)
        drawCat()
        push(this, catBox, 8f)
    }

    /** 多选一排：外观同 choiceRow，点一下切换。 */
    private fun toggleRow(options: List<String>, on: List<String>, onToggle: (String) -> Unit): View = row(ctx).apply {
        // Each option is a rounded chip, filled with the primary color and bold when it is in on.
        // A 6dp gap goes between chips but not after the last one.
        options.forEachIndexed { i, o ->
            val sel = o in on
            addView(tv(ctx, o, 12.5f, Res.color(ctx, if (sel) R.color.primary_foreground else R.color.ink), sel).apply {
                setPadding(Dp.dp(ctx, 12f), Dp.dp(ctx, 7f), Dp.dp(ctx, 12f), Dp.dp(ctx, 7f))
                background = Bg.round(Res.color(ctx, if (sel) R.color.primary else R.color.muted), 999f, ctx = ctx)
                isClickable = true
                setOnClickListener { onToggle(o) }
            })
            if (i < options.size - 1) addView(hGap(ctx, 6f))
        }
    }

    /**
     * The checks run in order: the name must not be blank, then at least one named ingredient must
     * exist. Either failure shows a toast and leaves the draft as it is.
     */
    private fun save() {
        val name = draft.optString("name").trim()
        if (name.isEmpty()) { toastOnce(ctx, "请填写菜名"); return }
        val ings = ingredients()
        if (ings.isEmpty()) { toastOnce(ctx, "至少添加一样食材"); return }
        val stepArr = draft.getJSONArray("steps")
        val steps = (0 until stepArr.length()).map { stepArr.getJSONObject(it) }
            .filter { it.optString("title").isNotBlank() || it.optString("text").isNotBlank() }
            .map { RecipeStep(it.optString("title").trim(), it.optString("text").trim(),
                it.optString("minutes").toIntOrNull() ?: 0, it.optString("tip").ifEmpty { null }) }
        val tagArr = draft.getJSONArray("tags")
        // Servings or minutes of "", "abc" or 0 fall back to 2 and 20. Step minutes that do not
        // parse become 0. Nutrition is always estimated again from the saved ingredients. An edit
        // keeps its id, image and createdAt.
        val r = Recipe(
            id = editing?.id ?: uid("rc"),
            name = name,
            servings = draft.optString("servings").toIntOrNull()?.takeIf { it > 0 } ?: 2,
            minutes = draft.optString("minutes").toIntOrNull()?.takeIf { it > 0 } ?: 20,
            difficulty = draft.optString("difficulty", DIFFICULTIES[0]),
            tags = (0 until tagArr.length()).map { tagArr.getString(it) },
            repoCategory = draft.optString("category", "自制餐"),
            ingredients = ings,
            notes = draft.optString("notes").trim(),
            imageUrl = editing?.imageUrl,
            steps = steps.ifEmpty { null },
            nutrition = estimateNutrition(ings),
            createdAt = editing?.createdAt ?: System.currentTimeMillis(),
            isSeed = false,
        )
        store.saveRecipe(r)
        // The draft is cleared only after saveRecipe returns, so a save that is cut short still
        // leaves the input in the draft.
        store.saveDraft(scope, null)
        act.dropScroll(scope)
        act.closeOverlay()
        toastOnce(ctx, if (editing == null) "已保存「$name」" else "已保存修改")
    }
}
