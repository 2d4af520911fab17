package com.tellevio.paytopia.fragments

import android.support.v4.app.Fragment
import android.view.View

/**
 * Fragment.requireView() of later support libraries, which 28.0.0 lacks: the view from onCreateView.
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view.")
