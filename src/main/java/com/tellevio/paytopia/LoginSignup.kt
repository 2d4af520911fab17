/*
 * Shows the login and signup screen, and sends the user on once a network time is known. gettime
 * fetches the time on a background thread and stores it as millisecond text in the top-level
 * cmiliseconds. onCreate shows a blocking progress dialog and polls every 100 ms on a Timer until
 * that text is filled. For a signed-in user the poll reads currentdate under Users/<uid> and
 * compares it with today's date from the network time, resetting the daily task positions when
 * they differ, then opens Home. With no signed-in user it swaps in Loginfrag.
 */
package com.tellevio.paytopia

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Toast
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.tellevio.paytopia.fragments.LoginSignupfrag
import com.tellevio.paytopia.fragments.Loginfrag
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * Holds the fetched network time as epoch milliseconds in text form; it stays empty until gettime
 * succeeds, which is why the poll tests its length instead of parsing it.
 */
var cmiliseconds: String =""
/**
 * Filled from the stored currentdate snapshot turned into text, then compared with today's date in
 * dd/MM/yyyy form.
 */
var firebasedate: String = ""
class LoginSignup : AppCompatActivity() {

    lateinit var progressBar: ProgressDialog
    lateinit var timer: Timer

    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.loginsignup)
        // Only on a fresh start, so a recreated activity keeps the fragment the manager restored
        // instead of stacking a second one.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(R.id.loginsignupframe, LoginSignupfrag()).commit()
        // Starts the time request before the dialog and poll exist; the poll below is what waits
        // for its result.
        gettime()


        progressBar = ProgressDialog(this)
        progressBar.setTitle("Setting up things....")
        progressBar.setMessage("Please wait page is loading....")
        // Not cancelable, so the user stays on the wait until the poll or an error dismisses the
        // dialog.
        progressBar.setCancelable(false)
        progressBar.show()
        timer = Timer()
        // Poll until the network time has been fetched by gettime()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // The check runs on the UI thread because it touches the dialog and fragments and
                // starts activities.
                runOnUiThread {
                    // cancel() is true only once, so runs already queued on the UI thread go no further
                    if (cmiliseconds.length > 1 && !isDestroyed && cancel()) {
                        // Also stops the Timer, so no further runs are scheduled once the check
                        // has passed.
                        timer.cancel()
                        if (FirebaseAuth.getInstance().uid != null) {

                            // A single read: the listener fires once with the stored date and is
                            // then dropped.
                            FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().uid!!).child("currentdate").addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onDataChange(p0: DataSnapshot) {
                                    firebasedate = "${p0.value}"
                                    // Re-checks the user because sign-in state can change between
                                    // asking for the read and getting its result.
                                    if (FirebaseAuth.getInstance().uid != null && firebasedate.length > 2) {
                                        var c = Calendar.getInstance()
                                        var sdf = SimpleDateFormat("dd/MM/yyyy")
                                        // Example: for 86400000, one day after the epoch, today is
                                        // 02/01/1970 in a time zone at or east of UTC, since the
                                        // default zone is used; the stored currentdate must use
                                        // this same form to match.
                                        c.timeInMillis = cmiliseconds.toLong()
                                        var today: String = sdf.format(c.time)
                                        if (today.length > 2 && "${FirebaseAuth.getInstance().uid}".length > 5) {
                                            // Same day: nothing to reset, so go straight to Home.
                                            if (today.equals(firebasedate)) {
                                                progressBar.dismiss()
                                                startActivity(Intent(this@LoginSignup, Home::class.java))
                                                finish()

                                            } else {
                                                // A new day: reset the daily task positions before storing today's date
                                                FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().uid!!).child("watchtoearntaskposition").setValue(0)
                                              // Only this second write is waited on, and the date
                                              // is stored after it succeeds. A failed reset
                                              // therefore keeps the old date, and the reset is
                                              // tried again on the next launch.
                                              FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().uid!!).child("shortlinkwalltaskposition").setValue(0)
                                                        .addOnSuccessListener(object : OnSuccessListener<Void> {
                                                            override fun onSuccess(p0: Void?) {
                                                                // Gives the same text as today, marking the reset as
                                                                // done for this date.
                                                                FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().uid!!).child("currentdate").setValue(sdf.format(c.time))
                                                                progressBar.dismiss()
                                                                startActivity(Intent(this@LoginSignup, Home::class.java))
                                                                finish()

                                                            }

                                                        })
                                            }

                                        }

                                    }


                                }

                                // A failed or denied read leaves the user on this screen with the
                                // error message.
                                override fun onCancelled(p0: DatabaseError) {
                                    progressBar.dismiss()
                                    Toast.makeText(this@LoginSignup, p0.message, Toast.LENGTH_LONG).show()
                                }

                            })

                        } else {
                            // No signed-in user: show the login form in place of the first
                            // fragment.
                            if (cmiliseconds.length > 1) {
                                progressBar.dismiss()
                                openFragment(Loginfrag())
                            }


                        }

                    }
                }
            }

        }, 0, 100)


    }

    /**
     * Stops the poll so no queued run acts on a destroyed activity, and dismisses the dialog so
     * its window does not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
        progressBar.dismiss()
    }

    /**
     * Replaces whatever fills the frame and records the change on the back stack, so Back returns
     * to the previous fragment.
     */
    fun openFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.loginsignupframe, fragment)
        transaction.addToBackStack("true")
        transaction.commit()
    }

    /**
     * Queries the time server on a new thread so the network call stays off the main thread. On
     * success it only sets cmiliseconds, and the poll in onCreate picks that up.
     */
    fun gettime() {
        Thread(Runnable {
            try {


                val sntpClient = SntpClient()

                val received = sntpClient.requestTime(
                    "time.google.com",
                    30000
                )

                if (received) {
                    val newTime = sntpClient.ntpTime
                    cmiliseconds = "$newTime"
                    Log.d("jdoe", "$newTime....newTime")
                    val cal = Calendar.getInstance()
                    try {
                        cal.timeInMillis = newTime
                        val format = GMTtoEST()
                        val output: String = format.ReturnMeEst(cal.time)
                    } catch (e: Exception) {
                    }
                } else runOnUiThread {
                    // Without the time nothing can go on: stop polling and say why
                    timer.cancel()
                    progressBar.dismiss()
                    Toast.makeText(this, "Unable to get the time. Check your connection.", Toast.LENGTH_LONG).show()
                }

            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }).start()


    }
}
