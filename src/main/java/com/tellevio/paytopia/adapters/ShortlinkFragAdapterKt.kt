package com.tellevio.paytopia.adapters

/**
 * Top-level and shared; set true just before a shortlink opens.
 */
var shortlinktask:Boolean = false

/**
 * Cached copy of the user's stored position; 0 until first read.
 */
var shortlinkwalltaskposition:Int = 0
