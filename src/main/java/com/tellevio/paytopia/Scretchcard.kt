/*
 * Shows a scratch card that pays a random token reward, and shows a rewarded video ad once the ad
 * loads. The ad is polled every 100 ms on a Timer, which stops when the ad is shown or on an ad
 * error. When taskcounter is at least 15, a live listener tracks the user's Points. The first
 * scratch past half the card writes the balance plus the reward and sets Taskcounter to
 * taskcounter minus 15. Otherwise the completemoretask layout is shown. onDestroy stops the Timer
 * and removes the listener.
 */
package com.tellevio.paytopia

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.appnext.ads.fullscreen.RewardedVideo
import com.appnext.base.Appnext
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import `in`.myinnos.androidscratchcard.ScratchCard
import java.util.Timer
import java.util.TimerTask

class Scretchcard : AppCompatActivity() {

    // The ad poll and the balance listener live until the screen is destroyed
    private val timer = Timer()
    /**
     * Kept as fields so onDestroy can detach the listener; both are set only on the taskcounter
     * branch.
     */
    private lateinit var pointsref: DatabaseReference
    private var pointslistener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scretchcard)

        Appnext.init(this)

        val ad = RewardedVideo(this, "YOUR_APPNEXT_PLACEMENT_ID")
        ad.loadAd()
        // An ad that fails to load ends the poll, so the screen carries on without the ad.
        ad.setOnAdErrorCallback { timer.cancel() }
        // If the ad is not ready yet, the poll below shows it once it is.
        if (ad.isAdLoaded()) {
            ad.showAd()
        } else {

            // Checks every 100 ms, starting after 100 ms, on the Timer's own thread; cancel stops
            // it after the first show.
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    if (ad.isAdLoaded()) {
                        ad.showAd()
                        timer.cancel()
                    }
                }
            }, 100, 100)

        }


        if (taskcounter >= 15) {
            // -1 until the balance has been read
            var totalpoints = -1
            pointsref = FirebaseDatabase.getInstance().getReference("Users").child("${FirebaseAuth.getInstance().uid}").child("Points")
            // A live listener, so totalpoints follows the balance as it changes until onDestroy
            // removes it.
            pointslistener = pointsref.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(p0: DataSnapshot) {
                    // Keeps the latest balance, which the scratch reward is added to.
                    totalpoints = "${p0.value}".toInt()
                }

                override fun onCancelled(p0: DatabaseError) {
                    Toast.makeText(this@Scretchcard, "Unable to load wallet balance", Toast.LENGTH_SHORT).show()
                }

            })
            val mScratchCard = findViewById<ScratchCard>(R.id.scratchCard)
            mScratchCard.setOnScratchListener { scratchCard, visiblePercent ->

                // The card is hidden once it pays, so the rest of the swipe pays nothing more; it
                // pays only once the balance is known
                if (visiblePercent > 0.5 && mScratchCard.visibility == View.VISIBLE && totalpoints >= 0) {
                    // The reward is 20 to 40 inclusive; for example, 27 on a balance of 100 stores
                    // 127.
                    val reward = arrayOf(20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40).random()
                    mScratchCard.visibility = View.GONE
                    pointsref.setValue(totalpoints + reward)
                    var rewardtext = findViewById<TextView>(R.id.textView)
                    rewardtext.setText("${reward} Token")
                    // Uses taskcounter as it was when the screen opened; for example, 18 becomes
                    // 3.
                    FirebaseDatabase.getInstance().getReference("Users").child("${FirebaseAuth.getInstance().uid}").child("Taskcounter").setValue(taskcounter - 15)
                }


            }
        } else {
            // Too few tasks: the scratch layout is replaced and no listener is attached.
            setContentView(R.layout.completemoretask)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
        // pointsref is initialised only when pointslistener is set, so the let also guards
        // pointsref.
        pointslistener?.let { pointsref.removeEventListener(it) }
    }
}
