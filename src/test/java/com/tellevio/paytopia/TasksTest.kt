/*
 * Robolectric tests of the four earning tasks reached from Home's cards: Shortlink Wall, Visit &
 * Earn, Scratch & Earn and Unlimited Token. Each task is opened from its card, and the Webview it
 * starts is led to a page by calling its WebViewClient by hand. The test then waits in real time
 * for the reward Timer. Finally it checks Points, task position and Taskcounter in the database,
 * that each reward pays once, that unreadable balances stay unchanged, and that polls stop.
 */
package com.tellevio.paytopia

import android.app.Activity
import android.content.DialogInterface
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import `in`.myinnos.androidscratchcard.ScratchCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class TasksTest : AppTestBase() {

    /** A view of card [i] in the list that fills R.id.frame. */
    private fun <T : View> Activity.card(id: Int, i: Int = 0): T =
        (findViewById<ViewGroup>(R.id.frame).getChildAt(0) as RecyclerView).getChildAt(i).findViewById(id)

    /** Home for the signed-in user, with task card [i] tapped. */
    private fun openTask(i: Int): Home {
        val home = start(Home::class.java)
        idle()
        // Index 0 is Shortlink Wall, 1 Visit & Earn, 2 Scratch & Earn and 3 Unlimited Token.
        click(home.card(R.id.imageview, i))
        return home
    }

    /** The Webview started from [from], checked to load [url], then led to [reached] as the engine would, [times] times. */
    private fun browse(from: Activity, url: String, reached: String, times: Int = 1): Webview {
        val web = next(from) as Webview
        val view = web.findViewById<WebView>(R.id.wview)
        assertEquals(url, shadowOf(view).lastLoadedUrl)
        // The WebView shadow renders nothing, so the page finish is sent to the client directly;
        // times repeats it, as a reload would.
        view.loadUrl(reached)
        repeat(times) { shadowOf(view).webViewClient.onPageFinished(view, reached) }
        idle()
        return web
    }

    private fun assertHomeStarted(from: Activity) =
        assertEquals(Home::class.java.name, shadowOf(from).nextStartedActivity.component!!.className)

    private fun user(uid: String, field: String) = read("Users/$uid/$field")

    /** Swipes over the whole card row by row, as a finger would. */
    private fun scratchAll(card: ScratchCard) {
        val t = SystemClock.uptimeMillis()
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        for (row in 0 until 8) for (col in 0..20) {
            // Each of the 8 row bands is crossed at its middle, with 21 points from the left edge
            // to the right; for example, a height of 800 gives y = 50, 150 … 750.
            val x = card.width * col / 20f
            val y = card.height * (row + 0.5f) / 8
            card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0))
            // Idling after each move lets the reveal run while the swipe goes on.
            idle()
        }
    }

    @Test
    fun shortlinkWallPays7TenSecondsAfterADestinationPage() {
        val uid = signedInUser()
        write("Shortlinks", mapOf("0" to "https://s.example/a", "1" to "https://s.example/b"))
        write("shortlinkdestn", mapOf("1" to "https://d1.example/", "2" to "https://d2.example/"))
        val home = openTask(0)
        // The total, 2, is the number of Shortlinks.
        assertEquals("You have completed 0 tasks out of 2", home.card<TextView>(R.id.tvtaskcounter).text.toString())
        click(home.card(R.id.imageview_shortlink))
        val web = browse(home, "https://s.example/a", "https://d1.example/done")
        // Waits in real time for the reward Timer, which pays after ten seconds, to start Home.
        waitUntil(20) { shadowOf(web).peekNextStartedActivity() != null }
        // 50 + 7 = 57, and the position and the counter each move from 0 to 1.
        assertEquals(listOf(57L, 1L, 1L), listOf("Points", "shortlinkwalltaskposition", "Taskcounter").map { user(uid, it) })
        assertHomeStarted(web)
    }

    @Test
    fun visitAndEarnAsksToContinueReadingAndNoPays4AndGoesHome() {
        val uid = signedInUser()
        write("Watch2earn", mapOf("0" to "https://w.example/a", "1" to "https://w.example/b"))
        write("visitearndestn", (1..5).associate { "$it" to "https://v$it.example/" })
        val home = openTask(1)
        assertEquals("You have completed 0 tasks out of 2", home.card<TextView>(R.id.tvtaskcounter).text.toString())
        click(home.card(R.id.imageview_shortlink))
        // The page finishes twice: one reward is scheduled
        val web = browse(home, "https://w.example/a", "https://v3.example/page", 2)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Browse for "))
        // Only one toast appears despite two page finishes.
        assertEquals(1, ShadowToast.shownToastCount())
        // Allows up to 80 seconds of real time for the prompt.
        waitUntil(80) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Continue Reading", shadowOf(dialog).message.toString())
        // Answering No pays 4, so 50 + 4 = 54, and goes Home.
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
        assertEquals(listOf(54L, 1L, 1L), listOf("Points", "watchtoearntaskposition", "Taskcounter").map { user(uid, it) })
        assertHomeStarted(web)
    }

    @Test
    fun scratchingMostOfTheCardAfter15TasksPays20To40Tokens() {
        // 15 completed tasks unlock the card; 14 does not, as the last test shows.
        val uid = signedInUser(taskcounter = 15)
        val home = openTask(2)
        val scratch = next(home)
        idle()
        val card = scratch.findViewById<ScratchCard>(R.id.scratchCard)
        assertEquals(View.VISIBLE, card.visibility)
        // The swipe goes on after the card is revealed: it pays once
        scratchAll(card)
        assertEquals(View.GONE, card.visibility)
        // The amount is parsed from the text shown once the card is revealed.
        val won = Regex("(\\d+) Token").matchEntire(scratch.findViewById<TextView>(R.id.textView).text)!!.groupValues[1].toLong()
        assertTrue(won in 20..40)
        // The counter is reset to 0 once the prize is paid.
        assertEquals(listOf(50L + won, 0L), listOf(user(uid, "Points"), user(uid, "Taskcounter")))
    }

    @Test
    fun scratchingWhileTheBalanceCannotBeReadKeepsTheBalance() {
        val uid = signedInUser(taskcounter = 15)
        FirebaseDatabase.denyReadsForTests("Users/$uid/Points")
        val scratch = next(openTask(2))
        idle()
        scratchAll(scratch.findViewById(R.id.scratchCard))
        // Neither Points nor Taskcounter changes when the balance read is refused.
        assertEquals(listOf(50L, 15L), (read("Users/$uid") as Map<*, *>).let { listOf(it["Points"], it["Taskcounter"]) })
    }

    @Test
    fun closingTheScratchScreenEndsItsAdPoll() {
        signedInUser(taskcounter = 15)
        val before = Thread.getAllStackTraces().keys
        val scratch = Robolectric.buildActivity(Scretchcard::class.java).setup()
        // The single new Timer thread is the screen's ad poll.
        val poll = Thread.getAllStackTraces().keys.single { it !in before && it.name.startsWith("Timer-") }
        // Running the full pause, stop, destroy sequence must end that thread within 2 seconds.
        scratch.pause().stop().destroy()
        poll.join(2000)
        assertFalse(poll.isAlive)
    }

    @Test
    fun unlimitedTokenPays1AfterThirtySecondsOfBrowsing() {
        val uid = signedInUser()
        write("Tokenmining", mapOf("0" to "https://t.example/0", "1" to "https://t.example/1"))
        val home = openTask(3)
        click(home.findViewById(R.id.ivtokenmining1))
        // A reload finishes the page again: still one reward
        val web = browse(home, "https://t.example/0", "https://t.example/0", 2)
        waitUntil(40) { shadowOf(web).peekNextStartedActivity() != null }
        // Extra time, so that a second reward would show before the checks.
        Thread.sleep(500)
        idle()
        // 50 + 1 = 51, so only one token is paid despite two page finishes.
        assertEquals(51L, user(uid, "Points"))
        assertEquals("Received reward : 1 token.", ShadowToast.getTextOfLatestToast())
        assertHomeStarted(web)
        // assertHomeStarted took the first start, so none may remain.
        assertNull(shadowOf(web).nextStartedActivity)
    }

    @Test
    fun aRewardWhileTheBalanceCannotBeReadKeepsTheBalance() {
        val uid = signedInUser()
        write("Shortlinks", mapOf("0" to "https://s.example/a"))
        write("shortlinkdestn", mapOf("1" to "https://d1.example/", "2" to "https://d2.example/"))
        FirebaseDatabase.denyReadsForTests("Users/$uid/Points")
        val home = openTask(0)
        click(home.card(R.id.imageview_shortlink))
        browse(home, "https://s.example/a", "https://d1.example/done")
        // Sleeps past the ten-second reward delay.
        Thread.sleep(11000)
        idle()
        assertEquals(50L, (read("Users/$uid") as Map<*, *>)["Points"])
    }

    @Test
    fun leavingUnlimitedTokenBeforeItsLinkLoadsOpensNothing() {
        signedInUser()
        write("Tokenmining", mapOf("0" to "https://t.example/0"))
        val home = openTask(3)
        home.findViewById<View>(R.id.ivtokenmining1).performClick()
        // Going back before the link arrives must leave nothing to start.
        home.onBackPressed()
        idle()
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun aWallAtTheEndOfItsListSaysTryAgainTomorrowAndOpensNothing() {
        val uid = signedInUser()
        write("Shortlinks", mapOf("0" to "https://s.example/a"))
        write("Watch2earn", mapOf("0" to "https://w.example/a", "1" to "https://w.example/b"))
        // Each position equals the size of its list, so both walls are past their last link.
        write("Users/$uid/shortlinkwalltaskposition", 1)
        write("Users/$uid/watchtoearntaskposition", 2)
        for (i in 0..1) {
            val home = openTask(i)
            click(home.card(R.id.imageview_shortlink))
            assertEquals("Try again tomorrow to get more task.", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(home).nextStartedActivity)
            // Clears the toasts so the next pass checks only its own.
            ShadowToast.reset()
        }
    }

    @Test
    fun scratchAndEarnUnder15TasksAsksForMoreTasks() {
        signedInUser(taskcounter = 14)
        val scratch = next(openTask(2))
        val screen = scratch.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // Instead of the card, the screen shows text asking for more tasks.
        assertTrue((screen.getChildAt(0) as TextView).text.startsWith("Complete more tasks"))
        assertNull(scratch.findViewById(R.id.scratchCard))
    }
}
