package com.tellevio.paytopia.adapters

import com.tellevio.paytopia.R

/**
 * Index order ties each image to its label and click target.
 */
var list = arrayOf(R.drawable.task1, R.drawable.task2, R.drawable.task3, R.drawable.task4)
var listtext = arrayListOf("Shortlink Wall", "Visit & Earn", "Scratch & Earn", "Unlimited Token")
