/*
 * Runs the app interactively. One Robolectric test method starts a local AccountServer, points
 * AuthApi and Stats at it, builds MainActivity, then reads commands until the input ends or quit
 * is given. Each command acts on the top window through TestKit or on the shadow alarm and
 * notification services. settle() then lets the app catch up, and any new toast is printed. A
 * command that throws prints its message and the loop goes on.
 */
package com.garvira.planner

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.garvira.planner.stub.AccountServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start: runs the app as its host would (MainActivity under Robolectric, the account-service
 * stand-in on loopback) and takes one command a line from standard input, or from the file named
 * by -Dstart.commands. See README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class Start {
    @Test fun run() {
        val server = AccountServer.start()
        AuthApi.baseUrl = server.url
        Stats.url = "${server.url}/stats"
        println("account service stand-in: ${server.url}")
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // A file named by start.commands replaces standard input, and its lines are echoed below
        // so the transcript shows each command.
        val input = System.getProperty("start.commands")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        // Remembers how many toasts have been shown, so that only toasts raised by the latest
        // command are printed.
        var toasts = ShadowToast.shownToastCount()
        while (true) {
            print("> "); System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            if (System.getProperty("start.commands") != null) println(line)
            // Splits at the first space only: "type 金额 12" gives cmd type and arg "金额 12", and a
            // word with no space gets an empty arg.
            val (cmd, arg) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                // screen prints every shown text, with input hints in braces and tappable texts in
                // brackets. tap and type accept a trailing #N for the Nth match. back dismisses
                // the newest showing dialog, or else calls onBackPressed. fire cancels the next
                // alarm before sending it, so the following fire reaches the one after.
                when (cmd) {
                    "screen" -> TestKit.views(TestKit.top(act)).filterIsInstance<TextView>().filter { it.isShown && (it.text.isNotBlank() || it is EditText) }
                        .forEach { println(if (it is EditText) "{${it.hint}} ${it.text}" else if (clickable(it) || TestKit.listItem(it) != null) "[${it.text}]" else it.text.toString()) }
                    "tap" -> Regex("(.*) #(\\d+)").matchEntire(arg)?.let { TestKit.tap(act, it.groupValues[1], it.groupValues[2].toInt()) }
                        ?: TestKit.tap(act, arg)
                    "type" -> Regex("(.*) #(\\d+)").matchEntire(arg).let { m -> (m?.groupValues?.get(1) ?: arg).split(" ", limit = 2)
                        .let { TestKit.type(act, it[0], it.getOrElse(1) { "" }, m?.groupValues?.get(2)?.toInt() ?: 1) } }
                    "back" -> ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.dismiss() ?: act.onBackPressed()
                    "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                    "scroll" -> TestKit.views(TestKit.top(act)).filterIsInstance<android.widget.ScrollView>().forEach { it.scrollTo(0, it.getChildAt(0).height) }
                    "shot" -> shot(TestKit.top(act), File(arg))
                    "alarms" -> shadowOf(alarms(act)).scheduledAlarms.forEach {
                        // Each alarm prints its trigger time and the intent its PendingIntent
                        // carries.
                        println("${java.util.Date(it.triggerAtTime)}  ${shadowOf(it.operation).savedIntent}")
                    }
                    "fire" -> shadowOf(alarms(act)).nextScheduledAlarm?.operation?.let { alarms(act).cancel(it); it.send() }
                        ?: println("no alarm")
                    "notes" -> shadowOf(act.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                        // android.title and android.text are the keys behind
                        // Notification.EXTRA_TITLE and EXTRA_TEXT.
                        println("${it.extras.getCharSequence("android.title")} | ${it.extras.getCharSequence("android.text")}")
                    }
                    "quit" -> break
                    else -> println("commands: screen, tap TEXT [#N], type HINT TEXT [#N], back, wait, scroll, shot FILE, alarms, fire, notes, quit")
                }
                // Runs after every command, so work a tap posted has finished before the toast
                // check below.
                settle()
            } catch (e: Throwable) { println("! ${e.message}") }
            // Compares counts rather than text, so a repeated toast with the same words still
            // prints.
            if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
        }
        // Reached only through break, on end of input or quit.
        server.stop()
    }

    private fun clickable(v: View) = TestKit.clickTarget(v) != null

    private fun alarms(c: Context) = c.getSystemService(AlarmManager::class.java)!!

    /** Lets background work finish and the main looper run what it posted. */
    private fun settle() = repeat(8) { TestKit.idle(); Thread.sleep(60) }

    private fun shot(v: View, f: File) {
        // A view that has not been laid out has width or height 0, which createBitmap rejects, so
        // each side is kept at 1 or more.
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        // The quality 100 is ignored for PNG, which is lossless.
        FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${f.absolutePath}")
    }
}
