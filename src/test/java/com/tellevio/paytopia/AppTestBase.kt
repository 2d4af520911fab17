/*
 * Shared Robolectric setup for the app tests, which resets sign-in and database state and starts
 * the time responder before each test. It supplies helpers that write, read and click. Each helper
 * runs the main looper afterwards, so the database and UI callbacks queued by a step have run
 * before the test asserts.
 */
package com.tellevio.paytopia

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.tellevio.paytopia.stubs.SntpResponder
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Each test starts from an empty database with nobody signed in, and the time server answering.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @Before
    fun cleanState() {
        FirebaseAuth.resetForTests()
        FirebaseDatabase.resetForTests()
        SntpResponder.start()
    }

    /**
     * Runs every task queued on the main looper, where the database and click callbacks land.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets real time pass for the app's Timers, running the main looper, until done() holds. */
    fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            // Throws IllegalStateException once the real-time deadline passes; for example, 10
            // seconds is 10000 ms.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
            idle()
        }
    }

    fun write(path: String, value: Any?) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value)
        idle()
    }

    fun read(path: String): Any? {
        var value: Any? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            // value stays null when the node is missing or the read is cancelled, since
            // onCancelled does nothing.
            override fun onDataChange(p0: DataSnapshot) { value = p0.value }
            override fun onCancelled(p0: DatabaseError) {}
        })
        idle()
        return value
    }

    /**
     * Uses the default locale and time zone.
     */
    fun today(): String = SimpleDateFormat("dd/MM/yyyy").format(Date())

    /** An account, signed in, with the user record that sign-up writes; returns its uid. */
    fun signedInUser(points: Int = 50, taskcounter: Int = 0): String {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret12")
        idle()
        // The !! fails if sign-up left nobody signed in.
        val uid = FirebaseAuth.getInstance().uid!!
        write("Users/$uid", mapOf("Points" to points, "Taskcounter" to taskcounter, "Email" to "ann@example.com",
            "Name" to "Annabel", "Referredby" to "", "Referralcode" to "Anna" + uid.substring(0, 4),
            "shortlinkwalltaskposition" to 0, "watchtoearntaskposition" to 0, "currentdate" to today()))
        return uid
    }

    fun <T : Activity> start(activity: Class<T>): T = Robolectric.buildActivity(activity).setup().get()

    /** The activity that from started last, started as Android would. */
    fun next(from: Activity): Activity {
        // nextStartedActivity consumes the record, so each start can be taken only once; !! throws
        // if nothing was started.
        val intent = shadowOf(from).nextStartedActivity!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // The same intent is passed in so the new activity gets its extras.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun click(view: View) {
        view.performClick()
        idle()
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
}
