package com.garvira.planner

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Test helpers: start the app as a returning user, read and tap what the screen shows. */
object TestKit {
    /** Starts MainActivity past the privacy gate (consent given on an earlier run). */
    fun launch(): MainActivity {
        RuntimeEnvironment.getApplication().getSharedPreferences("garvira-stats", 0).edit().putBoolean("agreed", true).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Root of the top window: the newest showing dialog, else the activity. */
    fun top(act: MainActivity): View =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView ?: act.window.decorView

    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup && v.visibility == View.VISIBLE) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun texts(act: MainActivity): String =
        views(top(act)).filterIsInstance<TextView>().filter { it.isShown }.joinToString("\n") { it.text.toString() }

    /** The view itself or its nearest clickable parent, if any. */
    fun clickTarget(t: View): View? {
        var v: View? = t
        while (v != null && !v.isClickable) v = v.parent as? View
        return v
    }

    /** The list (such as a dialog's items) that [t] is an item of, with that item's row. */
    fun listItem(t: View): Pair<AdapterView<*>, View>? {
        var v: View = t
        while (true) {
            val p = v.parent as? View ?: return null
            if (p is AdapterView<*>) return p to v
            v = p
        }
    }

    /** Clicks the [nth] clickable view or list item whose text is [text] (else contains it), or its nearest clickable parent. */
    fun tap(act: MainActivity, text: String, nth: Int = 1) {
        val shown = views(top(act)).filterIsInstance<TextView>().filter { it.isShown && (clickTarget(it) != null || listItem(it) != null) }
        val t = (shown.filter { it.text.toString() == text }.takeIf { it.size >= nth } ?: shown.filter { it.text.toString().contains(text) })
            .getOrNull(nth - 1) ?: error("nothing clickable shows '$text' in:\n${texts(act)}")
        val item = listItem(t)
        if (item != null) item.first.let { l -> val at = l.getPositionForView(item.second); l.performItemClick(item.second, at, l.getItemIdAtPosition(at)) }
        else clickTarget(t)!!.performClick()
        idle()
    }

    /** Fills the [nth] input whose hint contains [hint]. */
    fun type(act: MainActivity, hint: String, value: String, nth: Int = 1) {
        val e = views(top(act)).filterIsInstance<EditText>().filter { it.hint?.toString()?.contains(hint) == true }.getOrNull(nth - 1)
            ?: error("no input #$nth with hint '$hint'")
        e.setText(value); idle()
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
}
