/*
 * Drives a home list of four task cards from two top-level collections, an image array and a label
 * list, matched by index. The RecyclerView takes its item count from the image array and inflates
 * the same card layout for every row. Binding loads each image through Glide and sets the label
 * for that position. A tap on a card's image either swaps a fragment into the frame container
 * through the activity's fragment manager or starts the scratch card activity. The host context
 * must be an AppCompatActivity, or the cast made on tap fails.
 */
package com.tellevio.paytopia.adapters

import android.content.Context
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.tellevio.paytopia.R
import com.tellevio.paytopia.Scretchcard
import com.tellevio.paytopia.fragments.ShortlinkFrag
import com.tellevio.paytopia.fragments.Unlimitedtoken
import com.tellevio.paytopia.fragments.WatchearnFrag
import com.tellevio.paytopia.holders.HomeFragHolder

/**
 * Both collections are top-level and mutable, and listtext needs at least as many entries as
 * listimage, or binding a position past its end throws.
 */
var listimage = arrayOf(R.drawable.task1, R.drawable.task2, R.drawable.task3, R.drawable.task4)
var listtext = arrayListOf("Shortlink Wall", "Visit & Earn", "Scratch & Earn", "Unlimited Token")

/**
 * Shows one card per entry in listimage, using the label at the same index.
 */
class HomeFragAdapter : RecyclerView.Adapter<HomeFragHolder>()
{
    // Overwritten on each bind with the context of the holder being bound.
    lateinit var contextcustom:Context
    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): HomeFragHolder
    {
        val c:Context = p0.getContext()
        val li: LayoutInflater = LayoutInflater.from(c)
        val view:View = li.inflate(R.layout.card_view_homelayout,p0,false)
        return HomeFragHolder(view)
    }

    override fun getItemCount(): Int
    {
        return listimage.size
    }

    override fun onBindViewHolder(holder: HomeFragHolder, position: Int)
    {
        contextcustom = holder.itemView.context
        // Glide takes the drawable resource id directly and fills the image view asynchronously.
        Glide.with(contextcustom).load(listimage[position]).into(holder.iview)
        holder.tview.text = listtext[position]

        // Each card opens its task: shortlinks, visit & earn, scratch card, unlimited token
        holder.iview.setOnClickListener {
            val context =  holder.itemView.context as AppCompatActivity
            val transaction = context.supportFragmentManager.beginTransaction()
            // Called before the branch, so the fragment branches that commit can be undone with
            // Back, returning to the previous fragment.
            transaction.addToBackStack("true")

            // Positions follow the order of listimage and listtext, so reordering those arrays
            // changes where each card leads.
            if (position == 0)
            {
                transaction.replace(R.id.frame, ShortlinkFrag())
                transaction.commit()
            }

            if (position == 1)
            {
                transaction.replace(R.id.frame, WatchearnFrag())
                transaction.commit()
            }

            if (position == 2)
            {
                holder.itemView.context.startActivity(Intent(holder.itemView.context,Scretchcard::class.java))
            }

            if (position == 3)
            {
                transaction.replace(R.id.frame, Unlimitedtoken())
                transaction.commit()
            }

        }
    }
}
