/*
 * Looks up the same image and task-counter view ids as the short-link holder, caching them once
 * for each watch-and-earn row.
 */
package com.tellevio.paytopia.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.tellevio.paytopia.R

class WatchearnFragHolder(v: View) : RecyclerView.ViewHolder(v) {
    public var tview: TextView
    public var iview1: ImageView

       init {
           iview1 = itemView.findViewById(R.id.imageview_shortlink)
           tview = itemView.findViewById(R.id.tvtaskcounter)
    }
}
