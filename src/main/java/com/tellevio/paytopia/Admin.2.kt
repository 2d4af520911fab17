package com.tellevio.paytopia

var itemposition: Int = 0
/**
 * Top-level lists shared across the package; Admin4.updatelistview clears and refills list2.
 */
var list1 = mutableListOf<String>()
var list2 = mutableListOf<String>()
var listwhchild = mutableListOf<String>()
