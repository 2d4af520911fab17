/*
 * Robolectric tests of the admin screens, driven as an admin would drive them. A password typed
 * into Admin's opening dialog reveals the node list, and tapping a node opens Admin2 with its
 * children numbered from 1 as "n : value". User rows lead on to Admin3 and Admin4. The helpers act
 * on ShadowAlertDialog's latest dialog, so each confirm applies to whichever dialog the previous
 * step opened, and each open logs in again through a new Admin.
 */
package com.tellevio.paytopia

import android.app.Activity
import android.graphics.Color
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class AdminTest : AppTestBase() {
    /**
     * The expected node list in display order; the tests tap index 2 as Tokenmining.
     */
    private val nodes = listOf("ReferralCodelist", "Shortlinks", "Tokenmining", "Users", "Watch2earn",
        "Withdrawalrequests", "shortlinkdestn", "visitearndestn", "Payout History")

    /**
     * Each call looks up the latest dialog again, so it follows any dialog opened since the last
     * call.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    /** Types into the latest dialog's etsetvalue and presses its updatevalue. */
    private fun confirm(text: String) {
        dialog().findViewById<EditText>(R.id.etsetvalue).setText(text)
        click(dialog().findViewById(R.id.updatevalue))
    }

    /**
     * The password goes into the dialog Admin shows on start.
     */
    private fun login(password: String = "<ADMIN_PASSWORD>") = start(Admin::class.java).also { confirm(password) }

    private fun Activity.rows(id: Int): List<TextView> {
        val lv = findViewById<ListView>(id)
        // Rows are built straight from the adapter with no recycled view, so they all exist
        // without a layout pass; each row must be a lone TextView.
        return List(lv.adapter.count) { lv.adapter.getView(it, null, lv) as TextView }
    }

    private fun Activity.texts(id: Int) = rows(id).map { it.text.toString() }

    /** Logs in and taps the node's row: the Admin2 that shows it. */
    private fun open(node: String): Activity {
        val admin = login()
        // first throws NoSuchElementException if no row shows that node.
        click(admin.rows(R.id.listview).first { it.text == node })
        return next(admin)
    }

    @Test fun loginListsNodesAndTapLoadsOne() {
        write("Tokenmining", mapOf("0" to "http://t0", "1" to "http://t1"))
        val admin = login()
        assertFalse(dialog().isShowing)
        assertEquals(nodes, admin.texts(R.id.listview))
        click(admin.rows(R.id.listview)[2])
        val admin2 = next(admin)
        assertTrue(admin2 is Admin2)
        // Keys 0 and 1 appear as rows 1 and 2, because numbering follows position, not key.
        assertEquals(listOf("1 : http://t0", "2 : http://t1"), admin2.texts(R.id.listdialog))
    }

    @Test fun deniedNodeReadEndsTheWait() {
        // The failed read must close the loading dialog and show the failure toast.
        FirebaseDatabase.denyReadsForTests("Tokenmining")
        val admin = login()
        click(admin.rows(R.id.listview)[2])
        assertFalse(dialog().isShowing)
        assertEquals("Data loading Failed", ShadowToast.getTextOfLatestToast())
    }

    @Test fun addAndEditLinks() {
        write("Shortlinks", mapOf("0" to "http://a", "1" to "http://b"))
        val admin2 = open("Shortlinks")
        assertEquals(listOf("1 : http://a", "2 : http://b"), admin2.texts(R.id.listdialog))
        click(admin2.findViewById(R.id.addnewlinkbtn))
        confirm("http://c")
        // A new link goes under the next key after the last one, here 2.
        assertEquals("http://c", read("Shortlinks/2"))
        // In this zero-keyed node, row 1 is key 1, so only that value changes.
        click(admin2.rows(R.id.listdialog)[1])
        confirm("http://b2")
        assertEquals(mapOf("0" to "http://a", "1" to "http://b2", "2" to "http://c"), read("Shortlinks"))
        // shortlinkdestn is keyed from 1: row 0 edits entry "1".
        write("shortlinkdestn", mapOf("1" to "http://d1", "2" to "http://d2"))
        // open logs in once more, through a new Admin.
        val dest = open("shortlinkdestn")
        click(dest.rows(R.id.listdialog)[0])
        confirm("http://d1new")
        assertEquals(mapOf("1" to "http://d1new", "2" to "http://d2"), read("shortlinkdestn"))
    }

    @Test fun userDetailsAndWithdrawalHistory() {
        val history = listOf(listOf("01/01/2025", "Paytm", "Success"), listOf("02/01/2025", "PayPal", "Pending"),
            listOf("03/01/2025", "Bitcoin", "Success"))
        write("Users/uid1", mapOf("Email" to "ann@example.com", "Name" to "Annabel", "Points" to 1200,
            "Referralcode" to "Annauid1", "Referredby" to "Bobbuid2", "Taskcounter" to 4, "currentdate" to "05/01/2025",
            "shortlinkwalltaskposition" to 2, "watchtoearntaskposition" to 3,
            "Withdrawalhistory" to history.withIndex().associate { (i, h) ->
                "${i + 1}" to mapOf("Date" to h[0], "Paymentmethod" to h[1], "Status" to h[2]) }))
        val admin2 = open("Users")
        assertEquals(listOf("1 : uid1"), admin2.texts(R.id.listdialog))
        click(admin2.rows(R.id.listdialog)[0])
        val admin3 = next(admin2)
        // The rows are compared as a set, so their order is free; Withdrawalhistory is shown by
        // its entry count, 3.
        assertEquals(setOf("Email : ann@example.com", "Name : Annabel", "Points : 1200", "Referralcode : Annauid1",
            "Referredby : Bobbuid2", "Taskcounter : 4", "currentdate : 05/01/2025", "Withdrawalhistory : 3",
            "shortlinkwalltaskposition : 2", "watchtoearntaskposition : 3"), admin3.texts(R.id.listdialog).toSet())
        click(admin3.rows(R.id.listdialog)[0])
        val admin4 = next(admin3)
        val lv = admin4.findViewById<ListView>(R.id.listdialog)
        assertEquals(3, lv.adapter.count)
        val shown = List(3) { i ->
            val row = lv.adapter.getView(i, null, lv)
            val status = row.findViewById<TextView>(R.id.tvstatuswh)
            // Pending shows in red and every other status in green.
            assertEquals(if (status.text == "Pending") Color.RED else Color.GREEN, status.currentTextColor)
            listOf(R.id.tvdatewh, R.id.tv_paymentmethodwh, R.id.tvstatuswh).map { row.findViewById<TextView>(it).text.toString() }
        }
        // Each of the three rows must be one of the entries, in any order.
        assertTrue("third row: ${shown[2]}", shown[2] in history)
        assertEquals(history.toSet(), shown.toSet())
    }

    @Test fun payOutAWithdrawalRequest() {
        // Two request dates a second apart; the requests are keyed by these strings, and the test
        // pays the later one.
        val older = "Jan 5, 2025 10:00:00 AM"
        val date = "Jan 5, 2025 10:00:01 AM"
        write("Users/uid2/Withdrawalhistory", mapOf("1" to mapOf("Date" to older, "Paymentmethod" to "Paytm", "Status" to "Pending"),
            "2" to mapOf("Date" to date, "Paymentmethod" to "Dogecoin", "Status" to "Pending")))
        write("Withdrawalrequests/uid2", mapOf(older to mapOf("Paytm" to "9876543210"), date to mapOf("Dogecoin" to "D7abc")))
        val admin2 = open("Withdrawalrequests")
        assertEquals(listOf("1 : uid2"), admin2.texts(R.id.listdialog))
        click(admin2.rows(R.id.listdialog)[0])
        val requests = next(admin2)
        // whchild must be set while one user's requests are listed.
        assertTrue(whchild)
        assertEquals(listOf("1 : $older", "2 : $date"), requests.texts(R.id.listdialog))
        val row = requests.rows(R.id.listdialog)[1]
        click(row) // binds the listener
        click(row) // fetches the request and shows it
        assertTrue(dialog().isShowing)
        // The dialog shows the request's date followed by its method-to-account map.
        assertEquals("$date {Dogecoin=D7abc}", dialog().findViewById<TextView>(R.id.tvrequest).text.toString())
        click(dialog().findViewById(R.id.updatevalue))
        // Paying marks only the matching history entry Success, files the request in Payout
        // History under 1 and deletes the request.
        assertEquals("Success", read("Users/uid2/Withdrawalhistory/2/Status"))
        assertEquals("Pending", read("Users/uid2/Withdrawalhistory/1/Status"))
        assertEquals("{Dogecoin=D7abc}", read("Payout History/1"))
        assertNull(read("Withdrawalrequests/uid2/$date"))
        requests.onBackPressed() // leaves the second level, as the admin would
        // Back clears whchild and returns to the user list.
        assertFalse(whchild)
        assertEquals(listOf("1 : uid2"), admin2.texts(R.id.listdialog))
    }

    @Test fun readOnlyLists() {
        write("ReferralCodelist", mapOf("Annauid1" to "uid1", "Bobbuid2" to "uid2"))
        write("Payout History", mapOf("1" to "{Paytm=111}", "2" to "{PayPal=b@x.com}"))
        // Read-only nodes list their values, not their keys.
        assertEquals(listOf("1 : uid1", "2 : uid2"), open("ReferralCodelist").texts(R.id.listdialog))
        assertEquals(listOf("1 : {Paytm=111}", "2 : {PayPal=b@x.com}"), open("Payout History").texts(R.id.listdialog))
    }

    @Test fun wrongPasswordAndShortInputChangeNothing() {
        val admin = login("wrong")
        assertEquals("Please Enter correct password.", ShadowToast.getTextOfLatestToast())
        // A wrong password leaves the password dialog up and shows no list.
        assertNull(admin.findViewById<ListView>(R.id.listview))
        assertTrue(dialog().isShowing)

        write("Tokenmining", mapOf("0" to "http://t0"))
        val admin2 = open("Tokenmining")
        click(admin2.rows(R.id.listdialog)[0])
        // One-letter and empty input are both refused: the dialog stays and the node is unchanged.
        confirm("x")
        assertTrue(dialog().isShowing)
        confirm("")
        assertEquals(mapOf("0" to "http://t0"), read("Tokenmining"))
    }
}
