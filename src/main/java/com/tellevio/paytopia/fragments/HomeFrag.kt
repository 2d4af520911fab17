package com.tellevio.paytopia.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.tellevio.paytopia.R
import com.tellevio.paytopia.adapters.HomeFragAdapter

/**
 * The four task cards of HomeFragAdapter.
 */
class HomeFrag : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflatelist(inflater, container, HomeFragAdapter())
    }
}

/**
 * Inflates the task list layout, a RecyclerView that shows the cards of adapter one below another.
 */
fun inflatelist(inflater: LayoutInflater, container: ViewGroup?, adapter: RecyclerView.Adapter<*>): View {
    val recyclerView = inflater.inflate(R.layout.list_frag, container, false) as RecyclerView
    recyclerView.layoutManager = LinearLayoutManager(inflater.context)
    recyclerView.adapter = adapter
    return recyclerView
}
