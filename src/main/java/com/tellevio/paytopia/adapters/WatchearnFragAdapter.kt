/*
 * Shows one card that lets the signed-in user open their next watch-to-earn task and tracks
 * progress against the number of entries under the Watch2earn node. Binding reads the task count
 * and the user's stored position, fills the progress text, and loads an Appnext interstitial.
 * Tapping the image either shows the ad first or goes straight to opennexttask. That method
 * re-reads the position, fetches the URL stored under Watch2earn at that index into the imported
 * webviewurl, and starts the Webview activity.
 */
package com.tellevio.paytopia.adapters

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import com.appnext.ads.interstitial.Interstitial
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.tellevio.paytopia.R
import com.tellevio.paytopia.Webview
import com.tellevio.paytopia.holders.WatchearnFragHolder
import com.tellevio.paytopia.webviewurl

class WatchearnFragAdapter : RecyclerView.Adapter<WatchearnFragHolder>(){

    /**
     * Set on each bind from the item view and reused by the callbacks and opennexttask, so
     * opennexttask needs a bind to have run first or this lateinit access throws.
     */
    lateinit var contextcustom: Context
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WatchearnFragHolder {
        // Inflated without attaching; RecyclerView attaches the view itself.
        val v = LayoutInflater.from(parent?.context).inflate(R.layout.card_view_shortlinklayout,parent,false)
        return WatchearnFragHolder(v)

    }

    override fun onBindViewHolder(holder: WatchearnFragHolder, position: Int) {
        contextcustom = holder.itemView.context
        // A new interstitial is made on every bind, and the click listener below captures this
        // instance.
        var interstitial = Interstitial(contextcustom, "YOUR_APPNEXT_PLACEMENT_ID")
        var totalLinks = 0
        val ref = FirebaseDatabase.getInstance().getReference("Watch2earn")
        // Read once per bind. totalLinks is 0 until the result arrives, which then refreshes the
        // text.
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // childrenCount is a Long; a node with 12 children gives 12 tasks.
                totalLinks = dataSnapshot.childrenCount.toInt()
                holder.tview.text = "You have completed "+watchtoearntaskposition.toString()+" tasks out of "+totalLinks.toString()
            }

            override fun onCancelled(p0: DatabaseError) {
                Toast.makeText(contextcustom, "Data loading Failed", Toast.LENGTH_SHORT).show()
            }
        })
        val reference = FirebaseDatabase.getInstance().getReference("Users")
        // The !! throws if no user is signed in.
        val uid = FirebaseAuth.getInstance().uid!!
        reference.child(uid).child("watchtoearntaskposition").addListenerForSingleValueEvent(object :
            ValueEventListener {

            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(contextcustom, "Data loading Failed", Toast.LENGTH_SHORT).show()

            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The value is parsed from its string form, so a missing node yields the string
                // "null" and toInt throws NumberFormatException.
                watchtoearntaskposition = dataSnapshot.value.toString().toInt()
                // totalLinks is whatever count has arrived when this read returns; a count that
                // arrives later refreshes the text.
                holder.tview.text = "You have completed "+watchtoearntaskposition.toString()+" tasks out of "+totalLinks.toString()
            }
        })


        Glide.with(contextcustom)
            .load(R.drawable.claim4token)
            .override(512,512)
            .into(holder.iview1)

        interstitial.loadAd()
        holder.iview1.setOnClickListener(){
            // Uses whatever the reads have delivered so far; position 5 of 12 proceeds, 12 of 12
            // shows the toast, and before the count arrives totalLinks is 0 so every tap shows the
            // toast.
            if (watchtoearntaskposition<totalLinks) {
                // With an ad loaded, the task page opens once the ad is closed, and the next ad
                // is loaded.
                if (interstitial.isAdLoaded) {
                    interstitial.showAd()
                    // The close callback is attached after showAd on this same instance.
                    interstitial.setOnAdClosedCallback {
                        // What to do after user view the ad,
                        interstitial.loadAd()
                        opennexttask()
                    }
                } else {
                    opennexttask()
                }
            }
            else {
                Toast.makeText(contextcustom, "Try again tomorrow to get more task.", Toast.LENGTH_LONG).show()
            }

        }

    }

    fun opennexttask() {
        val reference = FirebaseDatabase.getInstance().getReference("Users")
        val uid = FirebaseAuth.getInstance().uid!!
        reference.child(uid).child("watchtoearntaskposition").addListenerForSingleValueEvent(object :
            ValueEventListener {

            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(contextcustom, "Data loading Failed", Toast.LENGTH_SHORT).show()
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                watchtoearntaskposition = dataSnapshot.value.toString().toInt()
                // The same value is parsed again into a local that picks the child key, so
                // position 7 reads Watch2earn/7.
                val position: Int = dataSnapshot.value.toString().toInt()
                // For a position of 40 or more nothing happens: no toast and no activity.
                if (position<40) {
                    val ref = FirebaseDatabase.getInstance().getReference("Watch2earn")
                    ref.child(position.toString()).addListenerForSingleValueEvent(object : ValueEventListener {

                        override fun onCancelled(databaseError: DatabaseError) {
                            Toast.makeText(contextcustom, "Data loading Failed", Toast.LENGTH_SHORT).show()

                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            // webviewurl is assigned before startActivity so the Webview activity
                            // can read it when it starts.
                            webviewurl = dataSnapshot.value.toString()
                            // Raised only here in this file and never cleared in this file.
                            watch2earntask=true
                            contextcustom.startActivity(Intent(contextcustom, Webview::class.java))
                        }
                    })

                }

            }
        })
    }

    override fun getItemCount(): Int {
       // The list always holds exactly one card.
       return 1
    }

}

/**
 * Top-level, so it is shared by every adapter instance; it holds the last value read from
 * Users/<uid>/watchtoearntaskposition and starts at 0.
 */
var watchtoearntaskposition = 0
var watch2earntask = false
