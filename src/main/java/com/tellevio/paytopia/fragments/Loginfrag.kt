/*
 * Signs a user in with the email and password from the login form, and links to the signup
 * fragment. The button handler checks the fields locally before calling Firebase Authentication.
 * The result arrives asynchronously through the success and failure listeners, which run after the
 * click handler has returned.
 */
package com.tellevio.paytopia.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.tellevio.paytopia.LoginSignup
import com.tellevio.paytopia.R

class Loginfrag:Fragment() {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_login,container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val btn = requireView().findViewById<Button>(R.id.btn_login)
        btn.setOnClickListener {
            val text = requireView().findViewById<EditText>(R.id.et_login_email).text
            // A blank or whitespace-only email ends the click here, with no message shown.
            if (text.trim().toString().length > 0) {
                val pass = requireView().findViewById<EditText>(R.id.et_login_password).text
                // Six characters is the minimum checked. A five-character password, for example,
                // returns silently without contacting Firebase.
                if (pass.toString().length >= 6) {
                    val auth = FirebaseAuth.getInstance()
                    val et_email = requireView().findViewById<EditText>(R.id.et_login_email).text.toString()
                    val et_pass = requireView().findViewById<EditText>(R.id.et_login_password).text.toString()
                    // Success relaunches LoginSignup and finishes this activity so Back cannot
                    // return to the login form; a failure says why and leaves the form.
                    auth.signInWithEmailAndPassword(et_email, et_pass)
                            .addOnSuccessListener {
                                startActivity(Intent(activity!!, LoginSignup::class.java))
                                activity!!.finish()
                            }
                            .addOnFailureListener {
                                // it is the exception from the failed task, and its message is
                                // appended after "Login Failed: ".
                                Toast.makeText(activity!!, "Login Failed: " + it.message, Toast.LENGTH_LONG).show()
                            }
                }
            }
        }
        val txt = requireView().findViewById<TextView>(R.id.createaccount)
        txt.setOnClickListener(View.OnClickListener {
            // Unlike LoginSignupfrag.openFragment, this replacement is not added to the back
            // stack, so Back cannot undo this swap.
            val transaction = activity!!.supportFragmentManager.beginTransaction()
            transaction.replace(R.id.loginsignupframe, Signupfrag())
            transaction.commit()
        })
    }
}
