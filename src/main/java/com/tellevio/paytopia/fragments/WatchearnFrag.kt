/*
 * Fills the fragment with the shared task list from inflatelist, showing WatchearnFragAdapter's
 * card; each onCreateView makes a new adapter, so none is kept across views.
 */
package com.tellevio.paytopia.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.tellevio.paytopia.adapters.WatchearnFragAdapter

/**
 * The card of WatchearnFragAdapter, which opens the user's next task.
 */
class WatchearnFrag : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflatelist(inflater, container, WatchearnFragAdapter())
    }
}
