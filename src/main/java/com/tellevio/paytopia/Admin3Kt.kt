package com.tellevio.paytopia

var list4= mutableListOf<String>()
var empty= mutableListOf<String>()
