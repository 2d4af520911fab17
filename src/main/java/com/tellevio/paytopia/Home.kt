/*
 * Hosts the main screen: it swaps content fragments from the bottom navigation and toolbar, keeps
 * a rewarded video ad loaded and shows it whenever the package-level playreward flag is true, and
 * mirrors several Realtime Database values into package-level variables and the toolbar wallet
 * badge. Every database listener is registered through listen, which records it so onDestroy can
 * detach it along with the polling timer. The ad callbacks each reload a fresh ad after a close,
 * an error or a finished video, so the next poll finds one ready. Database reads are set up only
 * when a user id is present.
 */
package com.tellevio.paytopia

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.menu.MenuBuilder
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import com.appnext.ads.fullscreen.RewardedVideo
import com.appnext.base.Appnext
import com.appnext.core.callbacks.OnAdClicked
import com.appnext.core.callbacks.OnAdClosed
import com.appnext.core.callbacks.OnAdError
import com.appnext.core.callbacks.OnAdLoaded
import com.appnext.core.callbacks.OnAdOpened
import com.appnext.core.callbacks.OnVideoEnded
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.tellevio.paytopia.fragments.FaqFrag
import com.tellevio.paytopia.fragments.HomeFrag
import com.tellevio.paytopia.fragments.ProfileFrag
import com.tellevio.paytopia.fragments.WalletFrag
import java.util.Timer
import java.util.TimerTask

/**
 * These are package-level, so any code in the package can read and change them and they outlive a
 * single Home instance; the database listeners and the ad poll below overwrite them.
 */
var delay:Long = 0
var referralcode: String = ""
var taskcounter: Int = 0
var webviewurl: String = ""
var shortlinkdestination: MutableList<String> = mutableListOf()
var visitearndestination: MutableList<String> = mutableListOf()
/**
 * playreward starts true, so the first poll after the ad loads shows it; the poll then clears it
 * and firsttime, and playreward must be set back to true before another ad is shown.
 */
var playreward = true
var firsttime = true

class Home : AppCompatActivity(){

    /**
     * Holds the last wallet balance read from Users/<uid>/Points in onCreateOptionsMenu.
     */
    var totalpoints = 0
    lateinit var timer: Timer
    // The database listeners of this screen, taken off in onDestroy
    val listeners = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()

    /**
     * addValueEventListener returns the same listener it was given, so the stored pair is exactly
     * what onDestroy needs to detach it from this reference.
     */
    fun DatabaseReference.listen(listener: ValueEventListener) {
        listeners.add(this to addValueEventListener(listener))
    }

    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home)
        Appnext.init(this)
        val rewardedVideo = RewardedVideo(this, "YOUR_APPNEXT_PLACEMENT_ID")

        rewardedVideo.loadAd()

        // Polls for a pending reward request and shows the video once it is loaded
        timer = Timer()
        // java.util.Timer runs this task on its own background thread, not on the main thread.
        val timerTask = object : TimerTask() {
            override fun run() {
                if(playreward && rewardedVideo.isAdLoaded) {
                    // Show full screen video
                    rewardedVideo.showAd()
                    firsttime = false
                    playreward = false
                    delay = 0
                }
            }
        }
        // The first check runs after 100 ms and then every 100 ms until onDestroy cancels the
        // timer.
        timer.schedule(timerTask, 100, 100)

        // Set rewarded video callbacks
        rewardedVideo.setOnAdLoadedCallback(object : OnAdLoaded {
            override fun adLoaded(p0: String?) {
            }
        })
        // called when the ad opens for user interaction
        rewardedVideo.setOnAdOpenedCallback(object : OnAdOpened {
            override fun adOpened() {
            }
        })
        // called when the user clicked the ad
        rewardedVideo.setOnAdClickedCallback(object : OnAdClicked {
            override fun adClicked() {
            }
        })
        // called when the ad is closed
        rewardedVideo.setOnAdClosedCallback(object : OnAdClosed {
            override fun onAdClosed() {
                // Reloading here keeps an ad ready for the next time playreward is set; the error
                // and video-end callbacks do the same.
                rewardedVideo.loadAd()
            }
        })
        // called when an ad has an error and can not be displayed
        rewardedVideo.setOnAdErrorCallback(object : OnAdError {
            override fun adError(p0: String?) {
                rewardedVideo.loadAd()
            }
        })
        // called when the video has ended
        rewardedVideo.setOnVideoEndedCallback(object : OnVideoEnded {
            override fun videoEnded() {
                rewardedVideo.loadAd()
            }
        })

        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Loading please wait....")
        progressDialog.setCancelable(false)
        openFragment(HomeFrag())
        val auth = FirebaseAuth.getInstance()
        // A missing uid becomes the string "null", which is four characters long, so this test
        // passes only when a real user id exists.
        if (auth.uid.toString().length > 5) {
            progressDialog.show()
            var ref = FirebaseDatabase.getInstance().getReference("shortlinkdestn")
        ref.listen(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The child keyed "1" is inserted at index 0 and "2" at index 1; add(index) shifts
                // later entries and throws if the index exceeds the current size, so "1" must
                // arrive before "2", which matches Firebase's key ordering. Entries are inserted,
                // not replaced, so each later change inserts new values ahead of the earlier ones.
                dataSnapshot.children.forEach {
                    when(it.key) {
                        "1" -> {
                            shortlinkdestination.add(0,it.value.toString())
                            println(shortlinkdestination[0])
                        }
                        "2" -> {
                            shortlinkdestination.add(1,it.value.toString())
                            println(shortlinkdestination[1])
                        }
                    }
                }
            }
            override fun onCancelled(databaseError: DatabaseError) { }
        })

        var ref3 = FirebaseDatabase.getInstance().getReference("visitearndestn")
        ref3.listen(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // This uses the same insertion scheme as the short-link list, with keys "1"
                // through "5" going to indexes 0 to 4.
                dataSnapshot.children.forEach {
                    when(it.key) {
                        "1" -> {
                            visitearndestination.add(0,it.value.toString())
                            println(visitearndestination[0])
                        }
                        "2" -> {
                            visitearndestination.add(1,it.value.toString())
                            println(visitearndestination[1])
                        }
                        "3" -> {
                            visitearndestination.add(2,it.value.toString())
                            println(visitearndestination[2])
                        }
                        "4" -> {
                            visitearndestination.add(3,it.value.toString())
                            println(visitearndestination[3])
                        }
                        "5" -> {
                            visitearndestination.add(4,it.value.toString())
                            println(visitearndestination[4])
                        }
                    }
                }
            }
            override fun onCancelled(databaseError: DatabaseError) { }
        })

        var database = FirebaseDatabase.getInstance().getReference("Users")
        database.child(auth.uid.toString()).child("Referralcode")
            .listen(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // If the node is missing, this stores the text "null".
                    referralcode = snapshot.value.toString()
                }
                override fun onCancelled(error: DatabaseError) {
                }
            })

        database.child(auth.uid!!).child("Taskcounter")
            .listen(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // toInt throws NumberFormatException if the node is missing or is not a whole
                    // number.
                    taskcounter = snapshot.value.toString().toInt()
                }
                override fun onCancelled(error: DatabaseError) {
                }
            })

        // The listeners above deliver their data asynchronously, so this line runs right after
        // they are registered.
        progressDialog.dismiss()
    }

        // Installs the toolbar as the action bar, so the options menu is built into it, and routes
        // bottom-navigation taps to the listener declared below.
        setSupportActionBar(findViewById(R.id.mainToolbar))
        val navView : BottomNavigationView = findViewById(R.id.bottomnavigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops the ad poll; each recorded listener is then detached so none
        // keeps writing state after the activity is gone.
        timer.cancel()
        listeners.forEach { it.first.removeEventListener(it.second) }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // item!! throws if null is passed; ids other than the two below fall straight through to
        // the superclass.
        when(item!!.itemId) {

            R.id.action_faq -> {
                openFragment(FaqFrag())
            }

            R.id.action_share -> {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    // The message includes whatever referral code the listener last stored, or the
                    // empty initial value if none has arrived yet.
                    putExtra(Intent.EXTRA_TEXT, "Install this cash earning application and earn unlimited real cash. Use the referral code $referralcode and earn 50 bonus." +
                            " https://play.google.com/store/apps/details?id=com.tellevio.paytopia")
                    type = "text/plain"
                }
                startActivity(sendIntent)
            }
        }

        // Handled items still return the superclass result rather than true.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.customaction_bar,menu)

        var auth = FirebaseAuth.getInstance()
        if ((auth.uid.toString().length > 5)) {
            var database = FirebaseDatabase.getInstance().getReference("Users")
            database.child(auth.uid!!).child("Points")
                .listen(object : ValueEventListener {
                    override fun onCancelled(error: DatabaseError) {
                        Toast.makeText(
                            this@Home, "Unable to load wallet balance", Toast.LENGTH_SHORT
                        ).show()
                    }

                    override fun onDataChange(snapshot: DataSnapshot) {
                        // This expects the first item of customaction_bar to carry an action view
                        // that contains the walletbalance TextView.
                        var myMenuItem = menu!!.getItem(0)
                        var counterTextView = myMenuItem.actionView.findViewById<TextView>(R.id.walletbalance)

                        var points : String = snapshot.value.toString()

                        // toInt throws if Points is missing or is not a whole number, and in that
                        // case the badge text is not updated.
                        totalpoints  = points.toInt()
                        counterTextView.text = points
                    }
                })
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            if (menu is MenuBuilder) {
                // Force menu icons to be shown in the overflow menu
                try {
                    // The private flag is set by reflection; if the field is absent or cannot be
                    // accessed, the exception is swallowed and the menu shows without icons.
                    val m = menu.javaClass.getDeclaredField("mOptionalIconsVisible")
                    m.isAccessible = true
                    m.setBoolean(menu, true)
                } catch (e: Exception) {
                }

            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Returning true marks the tapped item as selected; any other id returns false and leaves the
     * selection unchanged.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.action_home -> {
                val fragment = HomeFrag()
                openFragment(fragment)
                return@OnNavigationItemSelectedListener true
            }
            R.id.action_profile -> {
                val fragment = ProfileFrag()
                openFragment(fragment)
                return@OnNavigationItemSelectedListener true
            }
            R.id.action_wallet -> {
                val fragment = WalletFrag()
                openFragment(fragment)
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    fun openFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frame, fragment)
        // Every switch adds a back-stack entry, so Back returns to the previous fragment instead
        // of leaving the activity; the first fragment adds none, so Back there leaves.
        if (supportFragmentManager.findFragmentById(R.id.frame) != null) transaction.addToBackStack("true")
        // commit schedules the transaction to run later on the main thread rather than right away.
        transaction.commit()
    }

    fun setUpToolbar() {
        // The !! throws if no action bar has been set.
        supportActionBar!!.hide()
    }
}
