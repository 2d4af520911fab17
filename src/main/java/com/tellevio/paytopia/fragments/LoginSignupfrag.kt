/*
 * Shows the sign-in/sign-up entry screen when no user is signed in and a splash layout otherwise.
 * onCreateView picks the layout, and onViewCreated wires the two buttons only in the signed-out
 * case. Each button swaps its fragment into the shared loginsignupframe container.
 */
package com.tellevio.paytopia.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.firebase.auth.FirebaseAuth
import com.tellevio.paytopia.R

class LoginSignupfrag:Fragment(){
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.activity_login_signup, container, false)
        val auth= FirebaseAuth.getInstance()
        // With no user, uid is null and toString() gives "null", which has four characters, so
        // flag stays true and the entry layout is returned.
        val uid=auth.uid.toString()
        var flag=true
        if (uid.length>5){
            flag=false
        }
        if(flag){return view}
        else {
            return inflater.inflate(R.layout.activity_splash, container, false)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val auth= FirebaseAuth.getInstance()
        val uid=auth.uid.toString()
        // The same "null" check as above, so the buttons are looked up only when the entry layout
        // was inflated.
        if (uid.length<5){
            val btn_signup= requireView().findViewById<Button>(R.id.btn_signup_firstpage)
            btn_signup.setOnClickListener {
                openFragment(Signupfrag())
            }
            val btn_login= requireView().findViewById<Button>(R.id.btn_login_firstpage)
            btn_login.setOnClickListener {
                openFragment(Loginfrag())
            }
        }
    }

    /**
     * The replacement is added to the back stack so Back returns to this chooser. activity!!
     * throws if the fragment is not attached.
     */
    fun openFragment(fragment: Fragment) {
        val transaction = activity!!.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.loginsignupframe, fragment)
        transaction.addToBackStack("true")
        transaction.commit()
    }
}
