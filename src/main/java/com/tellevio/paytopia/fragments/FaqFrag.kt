/*
 * Shows the static FAQ layout, inflated without attaching to the container, since the fragment
 * manager attaches the returned view itself.
 */
package com.tellevio.paytopia.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.tellevio.paytopia.R

/**
 * The app's rules as plain text.
 */
class FaqFrag : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.faq_frag, container, false)
    }
}
