/*
 * Robolectric tests of Home for a signed-in user. They cover the balance, the task card list,
 * share, FAQ and profile, the wallet's withdraw flow with its referrer bonus and history, and the
 * cleanup when Home is destroyed. Several flows run on Timers, so those tests wait in real time
 * with waitUntil or Thread.sleep. They also watch new threads named Timer to see polls start and
 * end.
 */
package com.tellevio.paytopia

import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.tellevio.paytopia.fragments.FaqFrag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTestBase() {

    private fun Home.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Opens the wallet and asks to withdraw to Paytm number 9876543210. */
    private fun withdrawToPaytm(home: Home) {
        click(home.findViewById(R.id.action_wallet))
        // Position 1 is Paytm, as the hint checked in the withdraw test shows.
        home.findViewById<Spinner>(R.id.spinner_wallet_select).setSelection(1)
        home.type(R.id.et_wallet_id, "9876543210")
        click(home.findViewById(R.id.btn_withdraw))
    }

    @Test
    fun homeShowsBalanceTaskCardsShareAndFaq() {
        val uid = signedInUser(points = 120)
        val home = start(Home::class.java)
        idle()
        assertEquals("120", home.text(R.id.walletbalance))
        // The task list is the first child of R.id.frame, and its card order matches the indices
        // openTask uses.
        val cards = home.findViewById<ViewGroup>(R.id.frame).getChildAt(0) as RecyclerView
        assertEquals(listOf("Shortlink Wall", "Visit & Earn", "Scratch & Earn", "Unlimited Token"),
            (0 until cards.childCount).map { (cards.getChildAt(it).findViewById<TextView>(R.id.tv_cardview)).text.toString() })
        shadowOf(home).clickMenuItem(R.id.action_share)
        val share = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The share text carries the user's referral code.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Anna" + uid.substring(0, 4)))
        shadowOf(home).clickMenuItem(R.id.action_faq)
        idle()
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.frame) is FaqFrag)
    }

    @Test
    fun homeDestroyedStopsItsTimerAndListeners() {
        signedInUser()
        write("shortlinkdestn", mapOf("1" to "https://a.example/", "2" to "https://b.example/"))
        // Cleared first so that afterwards the list holds only what this Home loaded.
        shortlinkdestination.clear()
        val before = Thread.getAllStackTraces().keys
        val home = Robolectric.buildActivity(Home::class.java).setup()
        idle()
        // Timer threads that appeared during setup belong to this Home.
        val timers = (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Timer") }
        home.destroy()
        // A change made after destroy must not reach shortlinkdestination, which shows its
        // listener is gone.
        write("shortlinkdestn/1", "https://c.example/")
        assertEquals(listOf("https://a.example/", "https://b.example/"), shortlinkdestination)
        timers.forEach { it.join(1000) }
        // At least one timer must have existed, and every one must end within a second.
        assertTrue(timers.isNotEmpty() && timers.none { it.isAlive })
    }

    @Test
    fun profileShowsTheUserInvitesAndLogsOut() {
        val uid = signedInUser()
        write("Users/$uid/Refferlist", mapOf("1" to "Joey1234", "2" to "Kate5678"))
        val home = start(Home::class.java)
        click(home.findViewById(R.id.action_profile))
        assertEquals("ann@example.com", home.text(R.id.tv_user_email))
        assertEquals("Annabel", home.text(R.id.tv_name))
        assertEquals("Total Referrals :2", home.text(R.id.tv_user_total_reffer))
        assertEquals("Reffer Code: Anna" + uid.substring(0, 4), home.text(R.id.tv_refercode))
        // A referral that arrives after Profile was left shows when it is opened again.
        click(home.findViewById(R.id.action_wallet))
        write("Users/$uid/Refferlist/3", "Lena9012")
        click(home.findViewById(R.id.action_profile))
        assertEquals("Total Referrals :3", home.text(R.id.tv_user_total_reffer))
        click(home.findViewById(R.id.btn_invite))
        assertTrue(shadowOf(home).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Anna" + uid.substring(0, 4)))
        click(home.findViewById(R.id.btn_logout))
        assertNull(FirebaseAuth.getInstance().uid)
        assertEquals(LoginSignup::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Logout signs out, opens LoginSignup and finishes Home.
        assertTrue(home.isFinishing)
    }

    @Test
    fun withdrawTakes1000TokensRecordsTheRequestPaysTheReferrerAndShowsHistory() {
        // A referrer uid of 28 characters, found through its code in ReferralCodelist.
        val referrer = "R".repeat(28)
        write("Users/$referrer/Points", 200)
        write("ReferralCodelist/Refe1234", referrer)
        val uid = signedInUser(points = 1500)
        write("Users/$uid/Referredby", "Refe1234")
        val home = start(Home::class.java)
        click(home.findViewById(R.id.action_wallet))
        home.findViewById<Spinner>(R.id.spinner_wallet_select).setSelection(1)
        idle()
        assertEquals("Enter Paytm Number", home.findViewById<EditText>(R.id.et_wallet_id).hint)
        home.type(R.id.et_wallet_id, "9876543210")
        click(home.findViewById(R.id.btn_withdraw))
        // 1500 - 1000 leaves 500.
        assertEquals(500L, read("Users/$uid/Points"))
        // The referrer gains 100, so 200 becomes 300.
        assertEquals(300L, read("Users/$referrer/Points"))
        val entry = read("Users/$uid/Withdrawalhistory/1") as Map<*, *>
        assertEquals("Paytm" to "Pending", entry["Paymentmethod"] to entry["Status"])
        // The request is filed under the same Date string as the history entry.
        assertEquals(mapOf(entry["Date"] to mapOf("Paytm" to "9876543210")), read("Withdrawalrequests/$uid"))

        click(home.findViewById(R.id.btn_withdraw_history))
        val history = home.findViewById<ListView>(R.id.lv_withdrawhistory)
        // History fills from a Timer, so this waits in real time.
        waitUntil { history.adapter?.count == 1 }
        val row = history.adapter.getView(0, null, history)
        assertEquals("Paytm", row.findViewById<TextView>(R.id.tv_paymentmethod).text.toString())
        assertEquals(entry["Date"], row.findViewById<TextView>(R.id.tv_amount).text.toString())
        // A pending entry's status shows in red.
        assertEquals(Color.parseColor("#FF0000"), row.findViewById<TextView>(R.id.tv_time).currentTextColor)
        // A change to the entry adds no row
        write("Users/$uid/Withdrawalhistory/1/Status", "Success")
        assertEquals(1, history.adapter.count)
        // History tapped, then the wallet left at once
        home.findViewById<View>(R.id.btn_withdraw_history).performClick()
        click(home.findViewById(R.id.action_profile))
        // Gives the pending history poll time to fire after the wallet is gone; the test passes if
        // nothing fails.
        Thread.sleep(300)
        idle()
    }

    @Test
    fun withdrawKeepsAnUnreadableReferrerBalance() {
        val referrer = "R".repeat(28)
        write("Users/$referrer/Points", 200)
        write("ReferralCodelist/Refe1234", referrer)
        // Reads of the referrer's balance are refused; the user still pays 1000, and the
        // referrer's 200 stays.
        FirebaseDatabase.denyReadsForTests("Users/$referrer/Points")
        val uid = signedInUser(points = 1500)
        write("Users/$uid/Referredby", "Refe1234")
        val home = start(Home::class.java)
        withdrawToPaytm(home)
        assertEquals(500L, read("Users/$uid/Points"))
        assertEquals(200L, (read("Users/$referrer") as Map<*, *>)["Points"])
    }

    @Test
    @Config(qualifiers = "ja")
    fun withdrawWithSlashesInTheDeviceDateKeepsTheRequestUnderItsDate() {
        val uid = signedInUser(points = 1500)
        val home = start(Home::class.java)
        withdrawToPaytm(home)
        val date = (read("Users/$uid/Withdrawalhistory/1") as Map<*, *>)["Date"]
        assertEquals(mapOf(date to mapOf("Paytm" to "9876543210")), read("Withdrawalrequests/$uid"))
    }

    @Test
    fun withdrawWithUnder1000TokensIsRefused() {
        val uid = signedInUser(points = 999)
        val home = start(Home::class.java)
        withdrawToPaytm(home)
        // With under 1000 tokens nothing is written, and the balance stays 999.
        assertEquals("You don't have enough token.", ShadowToast.getTextOfLatestToast())
        assertEquals(999L, read("Users/$uid/Points"))
        assertNull(read("Users/$uid/Withdrawalhistory"))
        // History with no entries: its poll ends
        val before = Thread.getAllStackTraces().keys
        click(home.findViewById(R.id.btn_withdraw_history))
        // Exactly one new Timer thread, the history poll, must start.
        val poll = Thread.getAllStackTraces().keys.single { it !in before && it.name.startsWith("Timer-") }
        // With no entries, the poll must stop within 2 seconds.
        waitUntil(2) { !poll.isAlive }
    }
}
