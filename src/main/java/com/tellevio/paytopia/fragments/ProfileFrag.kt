/*
 * Shows the signed-in user's profile from the Realtime Database under Users/<uid>: email, name,
 * referral count and referral code, each kept live by a value listener. Every listener goes
 * through the listen extension, which records it in listeners so onDestroyView can detach all of
 * them together. After that, no callback can reach the destroyed view. The fragment also offers a
 * share intent for inviting others and a logout that signs out and restarts LoginSignup.
 */
package com.tellevio.paytopia.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.tellevio.paytopia.LoginSignup
import com.tellevio.paytopia.R
import com.tellevio.paytopia.referralcode

class ProfileFrag:Fragment(){
    // The database listeners of this view, taken off in onDestroyView
    val listeners = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()

    /**
     * Registers the listener on this reference and stores the reference/listener pair, because
     * removal needs both. addValueEventListener returns the same listener it was given.
     */
    fun DatabaseReference.listen(listener: ValueEventListener) {
        listeners.add(this to addValueEventListener(listener))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.profile_frag,null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val email = requireView().findViewById<TextView>(R.id.tv_user_email)
        loadfirebasedata("Email", email)
        val name = requireView().findViewById<TextView>(R.id.tv_name)
        loadfirebasedata("Name", name)

        /////total refferal count//////
        val myRef = FirebaseDatabase.getInstance().getReference("Users")
        val auth = FirebaseAuth.getInstance()
        val total = requireView().findViewById<TextView>(R.id.tv_user_total_reffer)
        myRef.child(auth.uid.toString()).child("Refferlist").listen(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // childrenCount counts the direct children of Refferlist. Three entries show
                // "Total Referrals :3", and a missing node shows 0.
                val count = dataSnapshot.childrenCount
                total.setText("Total Referrals :" + count)
            }

            override fun onCancelled(error: DatabaseError) {}
        })

        ///////Reffercode/////

        myRef.child(auth.uid.toString()).child("Referralcode").listen(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A missing code gives a null value, which the string template renders as "Reffer
                // Code: null".
                val code = dataSnapshot.value
                // requireView() throws when no view exists. onDestroyView removes this listener
                // first, so it gets no further calls after that.
                requireView().findViewById<TextView>(R.id.tv_refercode).text =
                    "Reffer Code: $code"
            }

            override fun onCancelled(error: DatabaseError) {}
        })

        val invitebtn = requireView().findViewById<Button>(R.id.btn_invite)
        invitebtn.setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "Install this cash earning application and earn unlimited real cash. Use the referral code " + referralcode
                        + " and earn 50 bonus. https://play.google.com/store/apps/details?id=com.tellevio.paytopia"
            )
            sendIntent.type = "text/plain"
            startActivity(sendIntent)
        }

        val logout = requireView().findViewById<Button>(R.id.btn_logout)
        logout.setOnClickListener {
            // Sign-out happens before the relaunch so the new LoginSignup activity starts with no
            // user. finish() keeps Back from returning to this profile.
            FirebaseAuth.getInstance().signOut()
            startActivity(Intent(activity!!, LoginSignup::class.java))
            activity!!.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching here stops callbacks that would call requireView() or write to released
        // TextViews. Clearing keeps a recreated view from removing the same pairs a second time.
        listeners.forEach { it.first.removeEventListener(it.second) }
        listeners.clear()
    }
    /**
     * Binds Users/<uid>/<data> to tv; the listener keeps updating tv on every later change, not
     * once, until the view is destroyed.
     */
    fun loadfirebasedata(data: String, tv: TextView) {
        val firebaseDatabase = FirebaseDatabase.getInstance()
        val databaseReference = firebaseDatabase.getReference("Users")
        val currentUserId = FirebaseAuth.getInstance().uid

        // currentUserId!! throws if no user is signed in, so this method needs a signed-in user.
        databaseReference.child(currentUserId!!).child(data).listen(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {

                // Called when the read is refused or fails. The text view keeps whatever it showed
                // before.
                Toast.makeText(requireView().context, "Failed to load UserData.", Toast.LENGTH_SHORT).show()
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                val value = snapshot.getValue()
                // A missing field yields null, which is shown as the text "null".
                tv.setText(value.toString())
            }
        })
    }
}
