/*
 * Holds one card's text view and image view, looked up once when the holder is created so an
 * adapter can bind them without searching again.
 */
package com.tellevio.paytopia.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.tellevio.paytopia.R

public class HomeFragHolder(v: View) : RecyclerView.ViewHolder(v) {

    public var tview: TextView
    public var iview:ImageView

    init {
        tview = itemView.findViewById(R.id.tv_cardview)
         iview = itemView.findViewById(R.id.imageview)

    }

}
