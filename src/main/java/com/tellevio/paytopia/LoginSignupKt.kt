package com.tellevio.paytopia

var cmiliseconds: String =""
var firebasedate: String = ""
