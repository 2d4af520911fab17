/*
 * Signs up a new account with Firebase Authentication, records a starting profile in the Realtime
 * Database and links the account to whoever owns the referral code that was entered. A button
 * click first marks invalid fields, then runs a nested chain of checks, and only if all of them
 * pass does it start a sequence of asynchronous calls: create the user, sign in, write the
 * profile, publish the user's own referral code and append that code to the referrer's list. Each
 * step starts from the success listener of the step before it. A single progress dialog is shared
 * across the whole chain, and the signup text fields are read again inside each callback.
 */
package com.tellevio.paytopia.fragments

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.tellevio.paytopia.LoginSignup
import com.tellevio.paytopia.R

/**
 * Holds no fields of its own; all state lives in the inflated view and in locals captured by the
 * listeners built in onViewCreated.
 */
class Signupfrag : Fragment(){


    /**
     * The view is inflated with attachToRoot false because the fragment manager attaches it to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_signup,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Built once per view and captured by every callback below, so any of them can close it;
        // activity!! throws if the fragment is not attached at this point.
        val mProgressDialog = ProgressDialog(activity!!)
        mProgressDialog.setTitle("Signup Process")
        mProgressDialog.setMessage("Creating your account...")
        // Not cancelable, so the back button cannot close it and only the callbacks' dismiss or
        // cancel calls remove it.
        mProgressDialog.setCancelable(false)
        // Captured and changed by the referrer-list listener, which sets it to the list's child
        // count plus one before reading it, so the starting value 1 is never used.
        var referralindex=1

        // Every check and network call runs inside this one click handler, and each step looks up
        // its views through requireView().
        requireView().findViewById<Button>(R.id.btn_signup)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Errors left from an earlier click are cleared first, so only the current
                        // problems stay marked; the email field is not reset here.
                        requireView().findViewById<EditText>(R.id.et_signup_name)
                                .setError(null)
                        requireView().findViewById<EditText>(R.id.referral_code_signup)
                                .setError(null)
                        requireView().findViewById<EditText>(R.id.et_signup_password)
                                .setError(null)
                        requireView().findViewById<EditText>(R.id.et_signup_confirmpassword)
                                .setError(null)

                        // Whitespace is stripped everywhere, not just trimmed, so "Al Bo" counts
                        // as 4 characters and is rejected.
                        if (requireView().findViewById<EditText>(R.id.et_signup_name).text.trim()
                                        .toString()
                                        .replace("\\s".toRegex(), "").length < 5
                        ) {
                            requireView().findViewById<EditText>(R.id.et_signup_name).error =
                                    "Name is too short"
                            Toast.makeText(activity!!, "Your Name is Too Short.", Toast.LENGTH_LONG)
                                    .show()
                        }

                        // Only the length of the trimmed code is checked, so any 8 characters
                        // pass; codes generated below are also 8 characters long (4 from the name
                        // plus 4 from the uid).
                        if (requireView().findViewById<EditText>(R.id.referral_code_signup).text.trim()
                                        .toString()
                                        .length != 8
                        ) {
                            requireView().findViewById<EditText>(R.id.referral_code_signup).error =
                                    "Enter 8 digit referral code."
                            Toast.makeText(
                                    activity!!,
                                    "Enter 8 digit referral code.",
                                    Toast.LENGTH_LONG
                            ).show()

                        }

                        // Flags a trimmed password shorter than 5 characters; like the other
                        // warnings in this group it only marks the field, and the nested chain
                        // below decides whether signup goes ahead.
                        if (requireView().findViewById<EditText>(R.id.et_signup_password).text.trim()
                                        .toString()
                                        .length < 5
                        ) {
                            requireView().findViewById<EditText>(R.id.et_signup_password).error =
                                    "Minimum 6 character."
                            Toast.makeText(
                                    activity!!,
                                    "Password should be greater than 6 character.",
                                    Toast.LENGTH_LONG
                            ).show()
                        }

                        // Compares the raw untrimmed texts, so "abc12" and "abc12 " count as
                        // different.
                        if (requireView().findViewById<EditText>(R.id.et_signup_password).text.toString() !=
                                requireView().findViewById<EditText>(R.id.et_signup_confirmpassword).text.toString()
                        ) {
                            requireView().findViewById<EditText>(R.id.et_signup_confirmpassword).error =
                                    "Password doesn't match"
                            Toast.makeText(
                                    activity!!,
                                    "Password should be greater than 6 character.",
                                    Toast.LENGTH_LONG
                            ).show()
                        }


                        // Signup proceeds only if every nested condition holds; if any fails,
                        // nothing further happens beyond the warnings already shown.
                        if (requireView().findViewById<EditText>(R.id.et_signup_name).text.trim()
                                        .toString()
                                        .replace("\\s".toRegex(), "").length >= 5
                        ) {
                            if (requireView().findViewById<EditText>(R.id.referral_code_signup).text.trim()
                                            .toString().length == 8) {
                                // An empty email stops the chain here without setting an error on
                                // the email field.
                                if (requireView().findViewById<EditText>(R.id.et_signup_email).text.trim()
                                                .toString().length > 0) {
                                    if (requireView().findViewById<EditText>(R.id.et_signup_name).text.toString().replace("\\s".toRegex(), "").length >= 5) {
                                        // Only non-emptiness is required at this level, so the
                                        // length rule above does not gate the network calls.
                                        if (requireView().findViewById<EditText>(R.id.et_signup_password).text.toString().length > 0) {
                                            if (requireView().findViewById<EditText>(R.id.et_signup_confirmpassword).text.toString().length > 0) {
                                                // The two fields are equal past this point, so
                                                // either one can serve as the password in the calls
                                                // below.
                                                if (requireView().findViewById<EditText>(R.id.et_signup_password).text
                                                                .toString() ==
                                                        requireView().findViewById<EditText>(R.id.et_signup_confirmpassword)
                                                                .text.toString()) {

                                                    // Shown before the first asynchronous call and
                                                    // expected to be closed by whichever callback
                                                    // finishes the chain or fails.
                                                    mProgressDialog.show()

                                                    // Creates the account with the confirm-password
                                                    // text, which equals the password text because of
                                                    // the check above.
                                                    FirebaseAuth.getInstance()
                                                            .createUserWithEmailAndPassword(
                                                                    requireView().findViewById<EditText>(R.id.et_signup_email).text.toString(),
                                                                    requireView().findViewById<EditText>(R.id.et_signup_confirmpassword).text.toString()
                                                            )
                                                            .addOnFailureListener(object :
                                                                    OnFailureListener {
                                                                // Closes the dialog and shows the exception message,
                                                                // for example a malformed email or an address that
                                                                // is already registered.
                                                                override fun onFailure(e: Exception) {
                                                                    mProgressDialog.dismiss()
                                                                    Toast.makeText(activity!!, "Signup Failed: " + e.message, Toast.LENGTH_LONG).show()
                                                                }
                                                            })
                                                            .addOnSuccessListener(object :
                                                                    OnSuccessListener<AuthResult> {
                                                                override fun onSuccess(authResult: AuthResult) {
                                                                    // With a null user nothing in this block runs and
                                                                    // the dialog is left open.
                                                                    if (authResult.user != null) {
                                                                        // The fields are read again after the asynchronous
                                                                        // call returns, so this compares whatever they hold
                                                                        // now rather than what was sent.
                                                                        if (requireView().findViewById<EditText>(R.id.et_signup_password).text.toString() !=
                                                                                requireView().findViewById<EditText>(
                                                                                        R.id.et_signup_confirmpassword
                                                                                ).text.toString()
                                                                        ) {

                                                                            // The early return skips sign-in and all database
                                                                            // writes for this attempt.
                                                                            mProgressDialog.cancel()
                                                                            Toast.makeText(
                                                                                    activity!!,
                                                                                    "Signup Failed",
                                                                                    Toast.LENGTH_SHORT
                                                                            ).show()
                                                                            return
                                                                        }
                                                                    // Signs in with the same email and password so that
                                                                    // FirebaseAuth.getInstance().uid refers to the new
                                                                    // account for the writes below.
                                                                    FirebaseAuth.getInstance()
                                                                            .signInWithEmailAndPassword(
                                                                                    requireView().findViewById<EditText>(
                                                                                            R.id.et_signup_email
                                                                                    ).text.toString(),
                                                                                    requireView().findViewById<EditText>(
                                                                                            R.id.et_signup_confirmpassword
                                                                                    ).text.toString()
                                                                            )
                                                                            .addOnFailureListener(object :
                                                                                    OnFailureListener {
                                                                                // Same handling as the create-user failure: close
                                                                                // the dialog and show the message.
                                                                                override fun onFailure(e: Exception) {
                                                                                    mProgressDialog.dismiss()
                                                                                    Toast.makeText(activity!!, "Signup Failed: " + e.message, Toast.LENGTH_LONG).show()
                                                                                }
                                                                            })
                                                                            .addOnSuccessListener(object :
                                                                                    OnSuccessListener<AuthResult> {
                                                                                override fun onSuccess(
                                                                                        authResult: AuthResult
                                                                                ) {
                                                                                    // Each profile value goes under Users/<uid> as a
                                                                                    // separate setValue; none of them has a listener, so
                                                                                    // a failed write is not reported.
                                                                                    FirebaseDatabase.getInstance()
                                                                                            .getReference(
                                                                                                    "Users"
                                                                                            )
                                                                                            .child(
                                                                                                    FirebaseAuth.getInstance().uid.toString()
                                                                                            )
                                                                                            .also {
                                                                                                // New accounts start with 50 points and a task
                                                                                                // counter of 0.
                                                                                                it.child(
                                                                                                        "Points"
                                                                                                )
                                                                                                        .setValue(
                                                                                                                50
                                                                                                        )
                                                                                                it.child(
                                                                                                        "Taskcounter"
                                                                                                )
                                                                                                        .setValue(
                                                                                                                0
                                                                                                        )

                                                                                                // Email and Name are stored untrimmed, exactly as
                                                                                                // typed.
                                                                                                it.child(
                                                                                                        "Email"
                                                                                                )
                                                                                                        .setValue(
                                                                                                                requireView().findViewById<EditText>(
                                                                                                                        R.id.et_signup_email
                                                                                                                ).text.toString()
                                                                                                        )
                                                                                                it.child(
                                                                                                        "Name"
                                                                                                )
                                                                                                        .setValue(
                                                                                                                requireView().findViewById<EditText>(
                                                                                                                        R.id.et_signup_name
                                                                                                                ).text.toString()
                                                                                                        )
                                                                                                // Stores the referral text as typed, without
                                                                                                // trimming, even though validation trimmed it.
                                                                                                it.child(
                                                                                                        "Referredby"
                                                                                                )
                                                                                                        .setValue(
                                                                                                                requireView().findViewById<EditText>(
                                                                                                                        R.id.referral_code_signup
                                                                                                                ).text.toString()
                                                                                                        )

                                                                                                // Both task positions start at 0 for a new user.
                                                                                                it.child("shortlinkwalltaskposition").setValue(0)
                                                                                                it.child("watchtoearntaskposition").setValue(0)
                                                                                            }

                                                                                    // Own referral code: first 4 name characters (no whitespace) followed by first 4 uid characters
                                                                                    val uidpart = FirebaseAuth.getInstance().uid.toString().substring(0, 4)
                                                                                    // The whitespace-free name has at least 5 characters
                                                                                    // because of the checks above, so substring(0, 4)
                                                                                    // cannot run past the end; for example "Jo Ann"
                                                                                    // becomes "JoAnn" and yields "JoAn".
                                                                                    var namepart=requireView().findViewById<EditText>(
                                                                                            R.id.et_signup_name
                                                                                    ).text.toString().replace("\\s".toRegex(), "").substring(0, 4)

                                                                                    // Saves the generated code on the user's own record;
                                                                                    // with a uid starting "Xy12", the name above gives
                                                                                    // "JoAnXy12".
                                                                                    FirebaseDatabase.getInstance().getReference("Users").child(
                                                                                            FirebaseAuth.getInstance().uid.toString()).child("Referralcode").setValue(namepart+uidpart)

                                                                                    // Kept in a variable because the referral-list write
                                                                                    // and the ReferralCodelist entry below both need it.
                                                                                    var code=namepart+uidpart
                                                                                    // Stays empty when no listed code matches, and the
                                                                                    // length guard further down depends on that.
                                                                                    var referreruid=""
                                                                                    // Reads the whole code-to-uid map once; this runs
                                                                                    // independently of the ReferralCodelist write below,
                                                                                    // which is started right after this listener is
                                                                                    // registered.
                                                                                    FirebaseDatabase.getInstance().getReference("ReferralCodelist").addListenerForSingleValueEvent(object:
                                                                                        ValueEventListener{
                                                                                        override fun onDataChange(p0: DataSnapshot) {
                                                                                            // Compares each key with the untrimmed referral
                                                                                            // text; the keys under one node are unique, so at
                                                                                            // most one entry matches.
                                                                                            for (i in p0.children){
                                                                                                if(i.key==requireView().findViewById<EditText>(
                                                                                                        R.id.referral_code_signup
                                                                                                ).text.toString()){
                                                                                                    // The stored value is the referrer's uid, written
                                                                                                    // when that user signed up through the same
                                                                                                    // ReferralCodelist write below.
                                                                                                    referreruid= i.value.toString()
                                                                                                }
                                                                                            }
                                                                                            // Reads the referrer's list once to learn how many
                                                                                            // entries it already has; when referreruid is empty
                                                                                            // this reference is built from an empty child name.
                                                                                            FirebaseDatabase.getInstance().getReference("Users").child(referreruid).child("Refferlist").addListenerForSingleValueEvent(object :ValueEventListener{
                                                                                                override fun onDataChange(p0: DataSnapshot) {
                                                                                                   // The list uses keys 1, 2, 3 and so on, so a
                                                                                                   // referrer with 3 entries gets the new code under
                                                                                                   // key "4".
                                                                                                   referralindex=p0.childrenCount.toInt()+1
                                                                                                    // The uid length test skips the write when no code
                                                                                                    // matched and referreruid is still empty.
                                                                                                    if(referreruid.length>5){
                                                                                                        FirebaseDatabase.getInstance().getReference("Users").child(referreruid).child("Refferlist").child(referralindex.toString()).setValue(code)
                                                                                                    }
                                                                                                }

                                                                                                // A cancelled read is ignored, so the referral entry
                                                                                                // is simply not added.
                                                                                                override fun onCancelled(p0: DatabaseError) {

                                                                                                }

                                                                                            })
                                                                                        }

                                                                                        // If the code list cannot be read, the referrer link
                                                                                        // is skipped with no message.
                                                                                        override fun onCancelled(p0: DatabaseError) {

                                                                                        }


                                                                                    })


                                                                                    // Publishes the new code as a key mapped to this
                                                                                    // uid, which makes it findable by later signups
                                                                                    // through the lookup above; uid!! throws if no user
                                                                                    // is signed in.
                                                                                    FirebaseDatabase.getInstance().getReference("ReferralCodelist")
                                                                                            .child(code).setValue(
                                                                                                    FirebaseAuth.getInstance().uid!!
                                                                                            ).addOnSuccessListener(object :
                                                                                                    OnSuccessListener<Void> {
                                                                                                // Only this write's success ends the flow with
                                                                                                // navigation; a failure here has no listener.
                                                                                                override fun onSuccess(aVoid: Void?) {
                                                                                                    mProgressDialog.cancel()
                                                                                                    Toast.makeText(
                                                                                                            activity!!,
                                                                                                            "Signup Success",
                                                                                                            Toast.LENGTH_LONG
                                                                                                    ).show()
                                                                                                    // Opens LoginSignup and finishes the host activity,
                                                                                                    // so the back button does not return to this form.
                                                                                                    val intent = Intent(
                                                                                                            activity!!,
                                                                                                            LoginSignup::class.java
                                                                                                    )
                                                                                                    startActivity(intent)
                                                                                                    activity!!.finish()

                                                                                                }
                                                                                            })
                                                                                    // Runs as soon as the writes and reads above are
                                                                                    // queued, without waiting for them, so the dialog
                                                                                    // closes before the success listener fires; cancel
                                                                                    // on an already closed dialog has no further effect.
                                                                                    mProgressDialog.cancel()
                                                                                }
                                                                            })
                                                                    }
                                                                }
                                                            })
                                                }

                                            }
                                        }

                                    }
                                }


                            }
                        }
                    }
                })


    }



}
