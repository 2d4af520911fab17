/*
 * Shows the page at webviewurl in a WebView and, once a qualifying page finishes loading, starts
 * one delayed reward for whichever of the shared flags watch2earntask, unlimitedtoken or
 * shortlinktask is set. A live listener keeps a local copy of the user's Points from the Firebase
 * Realtime Database, and each reward writes that copy plus a fixed amount back to the same node.
 * The rewardtimer field lets only one timer start per screen, and taskrunningstatus lets a firing
 * timer pay only while the user is still here. Leaving the screen clears the task flags, and
 * onDestroy also cancels the timer and detaches the listener.
 */
package com.tellevio.paytopia

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.tellevio.paytopia.adapters.shortlinktask
import com.tellevio.paytopia.adapters.shortlinkwalltaskposition
import com.tellevio.paytopia.adapters.watch2earntask
import com.tellevio.paytopia.adapters.watchtoearntaskposition
import com.tellevio.paytopia.fragments.unlimitedtoken

import java.util.Timer

import kotlin.concurrent.schedule

/**
 * Holds the per-visit state shared by the WebViewClient callbacks, the timer tasks and the
 * lifecycle methods; none of it outlives this activity instance.
 */
class Webview : AppCompatActivity() {

    /**
     * Checked by every reward timer just before it pays. It is set true in onCreate and false in
     * onPause, onBackPressed and onDestroy, so a timer that fires after the user left does
     * nothing.
     */
    var taskrunningstatus = true
    // The reward timer of this visit: one per visit, cancelled when the screen is destroyed
    var rewardtimer: Timer? = null
    /**
     * Kept together with pointsref so that onDestroy can remove the exact listener added in
     * onCreate; a Firebase listener stays attached until it is removed.
     */
    var pointslistener: ValueEventListener? = null
    lateinit var pointsref: DatabaseReference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        // Tapping the URL label copies its text to the clipboard; the label is filled and made
        // visible only on the visit-and-earn path below.
        findViewById<TextView>(R.id.copy_link).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                var clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                var text = findViewById<TextView>(R.id.copy_link)
                clipboard.setText(text.text.toString())
                Snackbar.make(p0!!, "Link Copied Successfully", Snackbar.LENGTH_LONG).show()
            }
        })

        var database = FirebaseDatabase.getInstance()
        // Re-armed on each creation; the lifecycle methods below only ever clear it.
        taskrunningstatus = true
        // -1 until the balance has been read; no reward is paid before then
        var points = -1
        // The Points node is expected to hold an integer, read back from its string form.
        pointsref = database.getReference("Users").child(FirebaseAuth.getInstance().uid!!).child("Points")
        pointslistener = pointsref
            .addValueEventListener(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {
                    Toast.makeText(
                        this@Webview,
                        "Unable to load wallet balance",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // Fires once with the current value and again on every change, so points also
                // follows the writes made by this screen's own rewards.
                override fun onDataChange(p0: DataSnapshot) {
                    points = p0.value.toString().toInt()
                }
            })

        val webview = findViewById<WebView>(R.id.wview)
        webview.settings.javaScriptEnabled = true
        webview.settings.builtInZoomControls = true
        val progressDialog = ProgressDialog(this)
        progressDialog.setTitle("Message")
        progressDialog.setMessage("Please wait page is loading...")
        progressDialog.setCancelable(false)

        // Suppress all JavaScript dialogs from loaded pages
        findViewById<WebView>(R.id.wview).webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView,
                url: String,
                message: String,
                result: JsResult
            ): Boolean {
                // cancel() tells the page the dialog was dismissed, and returning true keeps
                // WebView from showing a dialog of its own.
                result.cancel()
                return true
            }

            override fun onJsConfirm(
                view: WebView,
                url: String,
                message: String,
                result: JsResult
            ): Boolean {
                result.cancel()
                return true
            }

            override fun onJsPrompt(
                view: WebView,
                url: String,
                message: String,
                defaultValue: String,
                result: JsPromptResult
            ): Boolean {
                result.cancel()
                return true
            }
        }

        webview.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

            }

            // Each of the three branches requires rewardtimer to be null, so once any branch has
            // started a timer, no later page load in this visit starts another.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                if (watch2earntask && rewardtimer == null) {
                    // The current URL must begin with one of the first five entries of
                    // visitearndestination; other pages start nothing and the check runs again on
                    // the next load.
                    if (view!!.url.toString()
                            .startsWith(visitearndestination[0]) || view!!.url.toString()
                            .startsWith(visitearndestination[1]) || view!!.url.toString()
                            .startsWith(visitearndestination[2]) || view!!.url.toString()
                            .startsWith(visitearndestination[3]) || view!!.url.toString()
                            .startsWith(visitearndestination[4])
                    ) {

                        // A random wait of 40, 50, 60 or 70 seconds, each equally likely; the
                        // chain below turns it into the label in the toast, for example 60000 ms
                        // gives "1 min".
                        var delay = arrayOf(
                            (40 * 1000).toLong(),
                            (50 * 1000).toLong(),
                            (60 * 1000).toLong(),
                            (70 * 1000).toLong()
                        ).random()

                        findViewById<TextView>(R.id.copy_link).text = view.url.toString()

                        var time = ""

                        // Compares exact millisecond values; the array above holds only these
                        // four, so time is always set.
                        if (delay == (40 * 1000).toLong()) {
                            time = "40 sec"
                        } else if (delay == (50 * 1000).toLong()) {
                            time = "50 sec"
                        } else if (delay == (60 * 1000).toLong()) {
                            time = "1 min"
                        } else if (delay == (70 * 1000).toLong()) {
                            time = "1 min 10 sec"
                        }
                        findViewById<TextView>(R.id.copy_link).visibility = View.VISIBLE
                        Toast.makeText(
                            this@Webview,
                            "Browse for $time to get your reward.",
                            Toast.LENGTH_LONG
                        ).show()

                        // Built now but shown only when the timer fires. Both buttons pay the same
                        // 4 points, and only No also returns to Home and closes this screen.
                        var builder = AlertDialog.Builder(this@Webview)
                        builder.setMessage("Continue Reading")
                        builder.setPositiveButton(
                            "Yes",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(p0: DialogInterface?, p1: Int) {
                                    // Writes the cached balance plus 4, for example 120 becomes
                                    // 124. The follow-up writes run only after this write
                                    // succeeds.
                                    database.getReference("Users")
                                        .child(FirebaseAuth.getInstance().uid!!).child("Points")
                                        .setValue(points + 4).onSuccessTask(object : SuccessContinuation<Void?, Void?>{
                                            // The position write is started without waiting for
                                            // it, while the returned Taskcounter task carries the
                                            // success toast.
                                            override fun then(p0: Void?): Task<Void?> {
                                                database.getReference("Users")
                                                    .child(FirebaseAuth.getInstance().uid!!)
                                                    .child("watchtoearntaskposition")
                                                    .setValue(watchtoearntaskposition + 1)
                                                return database.getReference("Users")
                                                    .child(FirebaseAuth.getInstance().uid!!)
                                                    .child("Taskcounter").setValue(taskcounter + 1).addOnSuccessListener(object : OnSuccessListener<Void> {
                                                        override fun onSuccess(p0: Void?) {
                                                            Toast.makeText(
                                                                this@Webview,
                                                                "You have been rewarded.",
                                                                Toast.LENGTH_LONG
                                                            ).show()
                                                            // Yes only clears the shared flag and leaves the
                                                            // user on this page.
                                                            watch2earntask = false
                                                        }
                                                    })
                                            }

                                        })
                                }

                            })
                        builder.setNegativeButton("No", object : DialogInterface.OnClickListener {
                            override fun onClick(p0: DialogInterface?, p1: Int) {
                                database.getReference("Users")
                                    .child(FirebaseAuth.getInstance().uid!!).child("Points")
                                    .setValue(points + 4).onSuccessTask(object : SuccessContinuation<Void?, Void?>{
                                        override fun then(p0: Void?): Task<Void?> {
                                            database.getReference("Users")
                                                .child(FirebaseAuth.getInstance().uid!!)
                                                .child("watchtoearntaskposition")
                                                .setValue(watchtoearntaskposition + 1)

                                            return database.getReference("Users")
                                                .child(FirebaseAuth.getInstance().uid!!)
                                                .child("Taskcounter").setValue(taskcounter + 1).addOnSuccessListener(object : OnSuccessListener<Void> {
                                                    override fun onSuccess(p0: Void?) {
                                                        Toast.makeText(
                                                            this@Webview,
                                                            "You have been rewarded.",
                                                            Toast.LENGTH_LONG
                                                        ).show()
                                                        watch2earntask = false
                                                        // After the reward, No leaves for Home and closes
                                                        // this screen.
                                                        startActivity(
                                                            Intent(
                                                                this@Webview,
                                                                Home::class.java
                                                            )
                                                        )
                                                        finish()
                                                    }
                                                })
                                        }

                                    })
                            }
                        })
                        // Not cancelable, so the user must pick Yes or No, and either choice
                        // writes the reward.
                        builder.setCancelable(false)

                        // Assigned before scheduling, so any later onPageFinished call, even one
                        // before the delay ends, sees a non-null timer and starts nothing.
                        rewardtimer = Timer()
                        rewardtimer!!.schedule(delay) {
                            // TimerTask runs on a background thread, so the dialog is shown from
                            // the UI thread. It is skipped if the user has left or the balance
                            // listener has not yet delivered a value.
                            this@Webview.runOnUiThread {
                                if (taskrunningstatus && points >= 0) {
                                    builder.show()
                                }
                            }
                        }
                    }
                }

                // Unlike the other modes, any finished page counts here, so the first load after
                // opening starts the 30-second timer.
                if (unlimitedtoken && rewardtimer == null) {

                    Toast.makeText(
                        this@Webview,
                        "Browse for 30 sec to get your reward.",
                        Toast.LENGTH_LONG
                    ).show()

                    rewardtimer = Timer()
                    rewardtimer!!.schedule((30 * 1000).toLong()) {

                        // This check and the write run directly on the Timer thread, not through
                        // runOnUiThread. On success the balance rises by 1, for example 50 to 51,
                        // and the screen returns to Home.
                        if (taskrunningstatus && points >= 0) {
                            database.getReference("Users").child(FirebaseAuth.getInstance().uid!!)
                                .child("Points").setValue(points + 1)
                                .addOnSuccessListener(object : OnSuccessListener<Void> {
                                    override fun onSuccess(p0: Void?) {
                                        Toast.makeText(
                                            this@Webview,
                                            "Received reward : 1 token.",
                                            Toast.LENGTH_LONG
                                        ).show()
                                        unlimitedtoken = false
                                        startActivity(Intent(this@Webview, Home::class.java))
                                        finish()
                                    }
                                })
                        }
                    }
                }

                // Only the first two entries of shortlinkdestination count as reward pages,
                // matched as URL prefixes.
                if (shortlinktask && rewardtimer == null) {
                    if (view!!.url.toString().startsWith(shortlinkdestination[0]) || view!!.url.toString().startsWith(shortlinkdestination[1])) {
                        Snackbar.make(findViewById(R.id.wview), "Browse for 10 sec to get your reward.",Snackbar.LENGTH_LONG).show()
                        rewardtimer = Timer()
                        // After a 10-second wait this runs the same chain as the Yes and No
                        // handlers, but it pays 7 points and bumps shortlinkwalltaskposition
                        // instead of watchtoearntaskposition.
                        rewardtimer!!.schedule((10 * 1000).toLong()){

                            if(taskrunningstatus && points >= 0) {

                                // No dialog here: the write happens straight from the Timer
                                // thread, and a balance of 30 becomes 37.
                                database.getReference("Users")
                                    .child(FirebaseAuth.getInstance().uid!!).child("Points")
                                    .setValue(points + 7).onSuccessTask(object : SuccessContinuation<Void?, Void?>{
                                        override fun then(p0: Void?): Task<Void?> {
                                            database.getReference("Users")
                                                .child(FirebaseAuth.getInstance().uid!!)
                                                .child("shortlinkwalltaskposition")
                                                .setValue(shortlinkwalltaskposition + 1)
                                            return database.getReference("Users")
                                                .child(FirebaseAuth.getInstance().uid!!)
                                                .child("Taskcounter").setValue(taskcounter + 1).addOnSuccessListener(
                                                    object : OnSuccessListener<Void> {
                                                        override fun onSuccess(p0: Void?) {
                                                            Toast.makeText(
                                                                this@Webview,
                                                                "You have been rewarded.",
                                                                Toast.LENGTH_LONG
                                                            ).show()
                                                            shortlinktask = false
                                                            startActivity(
                                                                Intent(
                                                                    this@Webview,
                                                                    Home::class.java
                                                                )
                                                            )
                                                            finish()
                                                        }
                                                    }
                                                )
                                        }
                                    })
                            }
                        }
                    }
                }
            }

            // Returning the default keeps every navigation inside this WebView, so redirected
            // pages also reach onPageFinished above.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }
        }


        // Loaded last, so both clients are attached before the first page starts.
        findViewById<WebView>(R.id.wview).loadUrl(webviewurl)

    }

    /**
     * super.onBackPressed() finishes this activity, but the lines after it still run: they clear
     * the gate and all three shared flags so a pending timer cannot pay, then open Home.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        if(findViewById<TextView>(R.id.copy_link).isShown){
            findViewById<TextView>(R.id.copy_link).visibility = View.GONE
        }

        taskrunningstatus = false

        unlimitedtoken = false
        shortlinktask = false
        watch2earntask = false

        startActivity(Intent(this, Home::class.java))
        finish()

    }

    /**
     * Ends the task for this visit. The timer keeps running, but taskrunningstatus makes it do
     * nothing when it fires. Nothing sets the gate back on resume, so leaving even briefly
     * forfeits this visit's reward.
     */
    override fun onPause() {
        super.onPause()

        if(findViewById<TextView>(R.id.copy_link).isShown){
            findViewById<TextView>(R.id.copy_link).visibility = View.GONE
        }

        taskrunningstatus = false
        unlimitedtoken = false
        shortlinktask = false
        watch2earntask = false
    }

    /**
     * Final cleanup repeats the flag clearing and removes the Points listener through the
     * reference kept in pointslistener, so it stops updating this instance's balance.
     */
    override fun onDestroy() {
        super.onDestroy()

        if(findViewById<TextView>(R.id.copy_link).isShown){
            findViewById<TextView>(R.id.copy_link).visibility = View.GONE
        }
        taskrunningstatus = false
        unlimitedtoken = false
        shortlinktask = false
        watch2earntask = false
        rewardtimer?.cancel()
        pointslistener?.let { pointsref.removeEventListener(it) }

    }

    /**
     * Only hides the URL label; it clears no flags, because onPause always runs before onStop and
     * has already done so.
     */
    override fun onStop() {
        super.onStop()
        if(findViewById<TextView>(R.id.copy_link).isShown){
            findViewById<TextView>(R.id.copy_link).visibility = View.GONE
        }
    }
}
