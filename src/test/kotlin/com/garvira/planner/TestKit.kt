package com.garvira.planner

import android.os.Looper
import android.view.View
import android.view.ViewGroup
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

    /** Clicks the [nth] clickable view whose text is [text] (else contains it), or its nearest clickable parent. */
    fun tap(act: MainActivity, text: String, nth: Int = 1) {
        val shown = views(top(act)).filterIsInstance<TextView>().filter { it.isShown && clickTarget(it) != null }
        val t = (shown.filter { it.text.toString() == text }.takeIf { it.size >= nth } ?: shown.filter { it.text.toString().contains(text) })
            .getOrNull(nth - 1) ?: error("nothing clickable shows '$text' in:\n${texts(act)}")
        clickTarget(t)!!.performClick(); idle()
    }

    fun type(act: MainActivity, hint: String, value: String) {
        val e = views(top(act)).filterIsInstance<EditText>().firstOrNull { it.hint?.toString()?.contains(hint) == true }
            ?: error("no input with hint '$hint'")
        e.setText(value); idle()
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
}
