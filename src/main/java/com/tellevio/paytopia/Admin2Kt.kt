package com.tellevio.paytopia

var admin2pos:Int=0
var list3= mutableListOf<String>()
var listchildpos:Int=0
var withdrawalcount:Int=0
var whchild:Boolean=false
var postemp:Int=0
