package net.talritix.trannature

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers that read and tap an activity's views by their text, as a person would. */

fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

fun Activity.root(): View = window.decorView

fun Activity.texts(): List<String> = root().all().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

fun Activity.view(text: String): TextView =
    root().all().filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text } ?: error("No \"$text\" in ${texts()}")

/** Taps the control that shows this text. */
fun Activity.tap(text: String) {
    val control = root().all().firstOrNull { it is TextView && it.isShown && it.text.toString() == text && it.hasOnClickListeners() }
    (control ?: error("No \"$text\" to tap in ${texts()}")).performClick()
    idle()
}

fun Activity.type(hint: String, text: String) = root().all().filterIsInstance<EditText>().first { it.isShown && it.hint == hint }.setText(text)

/** Starts the app as Android's launcher does: the manifest's MAIN/LAUNCHER activity. */
@Suppress("UNCHECKED_CAST")
fun launch(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds, for work that finishes on background threads. */
fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(20)
    }
}

/** Signs in through the sign-in screen as a user that the test has made. */
fun signIn(name: String, password: String): Activity = launch().apply {
    type("Username", name)
    type("Password", password)
    tap("Sign in")
}

/** Presses the button of the dialog on top, as the person would. */
fun pressDialog(which: Int) {
    org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
    idle()
}

/** Picks an item of the list dialog on top. */
fun pickDialogItem(index: Int) {
    shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
    idle()
}
