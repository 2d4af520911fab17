/*
 * Keeps the image and task-counter text views of one short-link row, found once at creation so
 * each later bind reuses them.
 */
package com.tellevio.paytopia.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.tellevio.paytopia.R

class ShortlinkFragHolder(v: View) : RecyclerView.ViewHolder(v) {
    public var tview: TextView
    public var iview1: ImageView

       init {
           iview1 = itemView.findViewById(R.id.imageview_shortlink)
           tview = itemView.findViewById(R.id.tvtaskcounter)
    }
}
