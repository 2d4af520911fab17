/*
 * Finds the launcher activity whose simple class name matches, builds it through setup(), then
 * runs the main looper in 100 ms steps until no progress dialog shows or a minute passes. It then
 * prints the activity with its fragment chain, collects visible texts from the window and any open
 * dialog, and draws the window, dimmed and overlaid with the dialog, into an ARGB bitmap saved as
 * PNG.
 */
package com.tellevio.paytopia

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.tellevio.paytopia.stubs.SntpResponder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start command (see README): starts a launcher entry of the manifest under Robolectric, the
 * app's host here, with the SNTP responder of stubs/ running. -Dlaunch=Admin picks the admin
 * console; LoginSignup is the default. Waits for the first screen, prints it and writes a
 * screenshot to target/screenshots.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launch {
    @Test
    fun launch() {
        SntpResponder.start()
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val wanted = System.getProperty("launch", "LoginSignup")
        val entry = app.packageManager.queryIntentActivities(main, 0).map { it.activityInfo }
            .first { it.name.substringAfterLast('.') == wanted }
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(entry.name) as Class<Activity>,
            Intent(main).setClassName(app, entry.name)).setup().get()
        // The first screen is up once no progress dialog shows any more
        val end = System.currentTimeMillis() + 60_000
        do {
            // Sleeping before each idle gives work on other threads, such as the time request,
            // time to post its results, which idle then runs.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog()
        } while (dialog is ProgressDialog && dialog.isShowing && System.currentTimeMillis() < end)
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val fragments = (activity as? AppCompatActivity)?.supportFragmentManager?.fragments.orEmpty()
        println("Screen: ${activity.javaClass.simpleName}" +
            fragments.joinToString("") { " > " + it.javaClass.simpleName } +
            (dialog?.let { " with a dialog" } ?: ""))
        val texts = mutableListOf<String>()
        texts(activity.window.decorView, texts)
        dialog?.window?.decorView?.let { texts(it, texts) }
        texts.forEach { println("  $it") }

        val root = activity.window.decorView
        // Sized by the qualifiers: 360x640 dp at xhdpi, twice the dp, makes about 720x1280 px.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        root.draw(canvas)
        dialog?.window?.decorView?.let {
            // Translucent black (alpha 0x99 of 0xFF) over the screen, like the backdrop behind a
            // dialog.
            canvas.drawColor(0x99000000.toInt())
            // Centres the dialog: a 600 px wide dialog on a 720 px screen is shifted (720 - 600) /
            // 2 = 60 px right.
            canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
            it.draw(canvas)
        }
        val file = File("target/screenshots/${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    // The visible texts (an empty field by its hint) below view, in layout order
    private fun texts(view: View, into: MutableList<String>) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree adds
        // nothing.
        if (!view.isShown) return
        if (view is TextView) {
            // An empty field shows as its hint in brackets, e.g. "[Email]"; with no hint it gives
            // "[]", which is kept as it is not blank.
            val text = if (view is EditText && view.text.isEmpty()) "[${view.hint ?: ""}]" else view.text.toString()
            if (text.isNotBlank()) into.add(text)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), into)
    }
}
