/*
 * Shows a single shortlink-wall card that reports the user's progress and, on tap, opens the next
 * shortlink in a webview activity. On bind it starts two independent one-shot Firebase reads: the
 * number of children under Shortlinks, and the user's stored position under Users/uid. Whichever
 * read arrives second writes the final progress text. Progress is cached in the top-level
 * shortlinkwalltaskposition. A tap shows an Appnext interstitial when one has loaded and calls
 * opennexttask once it closes. opennexttask reads the position again, fetches the URL stored at
 * that index into webviewurl, and sets shortlinktask before launching the activity.
 */
package com.tellevio.paytopia.adapters

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.appnext.ads.interstitial.Interstitial
import com.appnext.core.callbacks.OnAdClosed
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.tellevio.paytopia.R
import com.tellevio.paytopia.Webview
import com.tellevio.paytopia.holders.ShortlinkFragHolder
import com.tellevio.paytopia.webviewurl

class ShortlinkFragAdapter : RecyclerView.Adapter<ShortlinkFragHolder>()
{
    lateinit var contextcustom:Context
    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): ShortlinkFragHolder
    {
        val c:Context = p0.getContext()
        val li: LayoutInflater = LayoutInflater.from(c)
        val view:View = li.inflate(R.layout.card_view_shortlinklayout,p0,false)
        return ShortlinkFragHolder(view)
    }

    override fun getItemCount(): Int
    {
        // Always one card; the links are walked one at a time through the stored position instead
        // of being listed.
        return 1
    }

    override fun onBindViewHolder(holder: ShortlinkFragHolder, position: Int)
    {
        contextcustom = holder.itemView.context

        // A new interstitial is created and loaded on every bind.
        var interstitial:Interstitial = Interstitial(contextcustom, "YOUR_APPNEXT_PLACEMENT_ID")

        // Local to this bind but captured by both listeners and the click handler, so it stays 0
        // until the count read returns; a tap before then takes the "try again tomorrow" branch.
        var totallinks = 0
        val ref = FirebaseDatabase.getInstance().getReference("Shortlinks")
        // Read once per bind; the count, when it arrives, refreshes the text.
        ref.addListenerForSingleValueEvent(object : ValueEventListener
        {
            override fun onDataChange(p0: DataSnapshot)
            {
                totallinks = p0.childrenCount.toInt()
                holder.tview.text = "You have completed " + shortlinkwalltaskposition + " tasks out of " + totallinks
            }

            override fun onCancelled(p0: DatabaseError) {
                Toast.makeText(contextcustom, "Data loading Failed", Toast.LENGTH_SHORT).show()
            }
        })


        var reference: DatabaseReference = FirebaseDatabase.getInstance().getReference("Users")
        // The non-null assertion throws if no user is signed in when the card binds.
        val uid: String = FirebaseAuth.getInstance().uid!!
        reference.child(uid).child("shortlinkwalltaskposition").addListenerForSingleValueEvent(object : ValueEventListener
        {
            override fun onCancelled(p0: DatabaseError)
            {
                Toast.makeText(contextcustom, "Data loading Failed", Toast.LENGTH_SHORT).show()
            }
            override fun onDataChange(p0: DataSnapshot)
            {
                // The value is turned into text and parsed, so a stored 3 gives 3, while a missing
                // node becomes the text "null" and toInt throws NumberFormatException.
                val position = p0.value.toString().toInt()
                shortlinkwalltaskposition = position
                // totallinks may still be 0 here if this read returns before the count does; the
                // count then refreshes the text when it arrives.
                holder.tview.text = "You have completed " + position + " tasks out of " + totallinks
            }
        })


        // Asks Glide for a 512 by 512 pixel image.
        Glide.with(contextcustom).load(R.drawable.claim7token).override(512,512).into(holder.iview1)

        // Loading starts at bind time so an ad may be ready by the time of a tap.
        interstitial.loadAd();



        holder.iview1.setOnClickListener {

            // Uses the cached position only as a gate; opennexttask reads it again before opening
            // anything.
            if (shortlinkwalltaskposition < totallinks)
            {
                // Without a loaded ad, the task opens at once.
                if (interstitial.isAdLoaded())
                {
                    interstitial.showAd();
                    // The close callback is the only path to opennexttask when an ad is shown.
                    interstitial.setOnAdClosedCallback(OnAdClosed {
                        opennexttask();
                    })
                }
                else
                {
                    opennexttask();
                }
            }
            else
            {
                Toast.makeText(contextcustom, "Try again tomorrow to get more task.", Toast.LENGTH_LONG).show()
            }
        }

    }

    // Reads the user's task position, then opens the shortlink at that position in the webview
    fun opennexttask()
    {
        var reference: DatabaseReference = FirebaseDatabase.getInstance().getReference("Users")
        val uid: String = FirebaseAuth.getInstance().uid!!
        reference.child(uid).child("shortlinkwalltaskposition").addListenerForSingleValueEvent(object : ValueEventListener
        {
            override fun onCancelled(p0: DatabaseError)
            {
                Toast.makeText(contextcustom, "Data loading Failed", Toast.LENGTH_SHORT).show()
            }
            override fun onDataChange(p0: DataSnapshot)
            {
                shortlinkwalltaskposition = p0.value.toString().toInt()
                val position = p0.value.toString().toInt()
                // Only positions 0 to 19 open a link, whatever the child count of Shortlinks; at
                // 20 or more the read ends with no link and no message.
                if (position < 20)
                {
                    // Links are keyed by the position as decimal text, such as child "0" for the
                    // first task.
                    FirebaseDatabase.getInstance().getReference("Shortlinks").child(position.toString()).addListenerForSingleValueEvent(object :ValueEventListener {
                        override fun onCancelled(p0: DatabaseError) {
                            Toast.makeText(contextcustom, "Data loading Failed",Toast.LENGTH_SHORT).show()
                        }

                        override fun onDataChange(p0: DataSnapshot) {
                            // The URL travels to the activity through the top-level webviewurl,
                            // not through the intent.
                            webviewurl = p0.value.toString()

                            // This adapter sets the flag to true and does not reset it.
                            shortlinktask = true
                            contextcustom.startActivity(Intent(contextcustom, Webview::class.java))
                        }
                    })

                }

            }
        })
    }
}

/**
 * Top-level state shared beyond this adapter, set to true here just before a shortlink is opened.
 */
var shortlinktask:Boolean = false

/**
 * Cached copy of the user's stored task position, starting at 0 and overwritten by each position
 * read.
 */
var shortlinkwalltaskposition:Int = 0
