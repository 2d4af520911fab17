/*
 * Runs a wallet screen where the signed-in user picks a payment method, enters a payout
 * destination and asks to withdraw, and where past withdrawal entries can be listed. onViewCreated
 * starts Firebase Realtime Database reads that fill local variables: the referral code, the
 * referrer uid, the point balance and the next history index. The click handlers of the withdraw
 * and history buttons read these variables later. Persistent listeners go through the listen
 * extension so that onDestroyView can detach them. A withdrawal first lowers the user's Points by
 * 1000, and on success it writes a history entry, a request record and possibly a referrer bonus
 * of 100.
 */
package com.tellevio.paytopia.fragments

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.tellevio.paytopia.POJO.Withdrawhistory
import com.tellevio.paytopia.R

import java.text.DateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class WalletFrag : Fragment() {
    // The database listeners of this view, taken off in onDestroyView
    val listeners = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()

    /**
     * addValueEventListener returns the listener it was given, so the stored pair holds exactly
     * the reference and listener that removeEventListener needs later.
     */
    fun DatabaseReference.listen(listener: ValueEventListener) {
        listeners.add(this to addValueEventListener(listener))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating with a null root means the layout params of wallet_frag's root are not
        // resolved against container.
        return inflater.inflate(R.layout.wallet_frag, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // These locals are captured by the callbacks and click lambdas below, and each callback
        // overwrites them. A handler therefore sees the value that last arrived, or the empty or
        // zero start value if nothing has arrived yet.
        var referredby = ""
        var referuid = ""
        FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().uid!!).child("Referredby").addListenerForSingleValueEvent(object: ValueEventListener{
            override fun onCancelled(p0: DatabaseError) {
                Toast.makeText(view.context, "Failed to load UserData.", Toast.LENGTH_SHORT).show()
            }

            override fun onDataChange(p0: DataSnapshot) {
                // The code is kept in its string form and used as the child key for the lookup
                // below.
                referredby = p0.value.toString()
                // The referrer's uid is looked up once the code is known
                FirebaseDatabase.getInstance().getReference("ReferralCodelist").child(referredby).addListenerForSingleValueEvent(object : ValueEventListener{
                    override fun onDataChange(p0: DataSnapshot) {
                        // The snapshot's key is the name passed to child(), so this check holds
                        // for any reply to this query; referuid stays "" until the reply arrives.
                        if (p0.key == referredby) {
                            referuid = p0.value.toString()
                        }
                    }

                    override fun onCancelled(p0: DatabaseError) {
                    }

                })
            }

        })
        var totalpoints = 0
        // This listener stays attached, so totalpoints follows the stored balance, including the
        // value the withdraw click writes. toInt throws if the stored value is not an integer
        // string.
        FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().uid!!).child("Points").listen(object : ValueEventListener{
            override fun onCancelled(p0: DatabaseError) {
                Toast.makeText(view.context, "Unable to load wallet balance", Toast.LENGTH_SHORT).show()
            }

            override fun onDataChange(p0: DataSnapshot) {
                totalpoints =  p0.value.toString().toInt()
            }

        })
        val withdrawhistoryRef = FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().uid!!).child("Withdrawalhistory")
        // nextindex stays 0 until the history listener fires, and the withdraw check below refuses
        // to write while it is 0.
        var nextindex = 0
        super.onViewCreated(view, savedInstanceState)
        // The two arrays are parallel, and the spinner position indexes both. Position 0 is the
        // placeholder in each.
        val paymentmethods = arrayOf("Select", "Paytm", "Dogecoin", "Facuethub(Bitcoin)", "Coinbase(Bitcoin)")
        val wallethints = arrayOf("Select Payment Method First", "Enter Paytm Number", "Enter Dogecoin wallet", "Enter Facucethub linked bitcoin address", "Enter Coinbase Email")
        view.findViewById<Spinner>(R.id.spinner_wallet_select).adapter = object : BaseAdapter() {
            override fun getCount(): Int {
                return paymentmethods.size
            }

            override fun getItem(p0: Int): Any {
                // getItem and getItemId return constants; getView builds each row from
                // paymentmethods by position.
                return 0
            }

            override fun getItemId(p0: Int): Long {
                return 0
            }

            override fun getView(p0: Int, view: View?, parent: ViewGroup?): View {
                // A new row is inflated on every call, and the recycled view argument is not
                // reused.
                val myview = LayoutInflater.from(activity!!).inflate(R.layout.payment_options, null)
                myview.findViewById<TextView>(R.id.tv_wallet_type).text = paymentmethods[p0]
                return myview
            }
        }
        view.findViewById<Spinner>(R.id.spinner_wallet_select).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The EditText is looked up through the fragment's view because the view parameter
                // here is the selected spinner row. For example, position 2 sets the hint "Enter
                // Dogecoin wallet".
                this@WalletFrag.view!!.findViewById<EditText>(R.id.et_wallet_id).hint = wallethints[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        // Index under which the next withdrawal request is stored
        withdrawhistoryRef.listen(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                // Entries are keyed "1" to "n", so with 3 children the next entry goes under "4".
                // The value comes from a child count, so it matches the highest key only while the
                // keys stay contiguous.
                nextindex = p0.childrenCount.toInt() + 1
            }

            override fun onCancelled(p0: DatabaseError) {
            }
        })
        view.findViewById<TextView>(R.id.btn_withdraw).setOnClickListener {
            // For example, a balance of 1500 passes this check, and the write below sets the
            // balance to 500.
            if (totalpoints >= 1000) {
                // The US-locale timestamp becomes both the history Date and a child key under
                // Withdrawalrequests.
                val currentDateTimeString = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US).format(Date())
                // This needs a real method (not "Select") and a loaded history count; otherwise
                // the click does nothing and shows no message.
                if (this@WalletFrag.view!!.findViewById<Spinner>(R.id.spinner_wallet_select).selectedItemPosition >= 1 && nextindex >= 1) {
                    // The destination must have at least 3 characters after trimming.
                    if (this@WalletFrag.view!!.findViewById<EditText>(R.id.et_wallet_id).text.trim().toString().length > 2) {
                        // -1 until the referrer's points have been read
                        var referrerpoints = -1
                        // A uid of 5 characters or fewer after trimming counts as no referrer,
                        // which covers the "" start value.
                        if (referuid.trim().length > 5) {
                            // This read is asynchronous. The bonus below is given only if this
                            // read has completed before the balance write succeeds.
                            FirebaseDatabase.getInstance().getReference("Users").child(referuid).child("Points").addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onCancelled(p0: DatabaseError) {
                                    Toast.makeText(view.context, "Unable to load wallet balance", Toast.LENGTH_SHORT).show()
                                }

                                override fun onDataChange(p0: DataSnapshot) {
                                    referrerpoints = p0.value.toString().toInt()
                                }
                            })
                        }
                        // The new balance is computed from the cached totalpoints. The history
                        // entry and the request record are written only once this write succeeds.
                        FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().uid.toString()).child("Points").setValue(totalpoints - 1000).addOnSuccessListener {
                            val historyentry = withdrawhistoryRef.child(nextindex.toString())
                            historyentry.child("Date").setValue(currentDateTimeString)
                            historyentry.child("Paymentmethod").setValue(paymentmethods[this@WalletFrag.view!!.findViewById<Spinner>(R.id.spinner_wallet_select).selectedItemPosition])
                            historyentry.child("Status").setValue("Pending")
                            // The request is stored at
                            // Withdrawalrequests/<uid>/<timestamp>/<method name>, with the
                            // untrimmed destination text as its value.
                            FirebaseDatabase.getInstance().getReference("Withdrawalrequests").child(FirebaseAuth.getInstance().uid.toString()).child(currentDateTimeString)
                                    .child(paymentmethods[this@WalletFrag.view!!.findViewById<Spinner>(R.id.spinner_wallet_select).selectedItemPosition])
                                    .setValue(this@WalletFrag.view!!.findViewById<EditText>(R.id.et_wallet_id).text.toString())
                            // Referral bonus for the inviting user
                            if (referuid.trim().length > 5 && referrerpoints >= 0) {
                                // The bonus adds 100 to the referrer balance that was read at
                                // click time.
                                FirebaseDatabase.getInstance().getReference("Users").child(referuid).child("Points").setValue(referrerpoints + 100)
                            }
                        }
                    }
                }
            } else {
                Toast.makeText(activity!!, "You don't have enough token.", Toast.LENGTH_LONG).show()
            }
        }
        view.findViewById<TextView>(R.id.btn_withdraw_history).setOnClickListener {
            // One single-value read per entry fills this list, so the list order follows arrival
            // order, not index order.
            val wh: MutableList<Withdrawhistory> = ArrayList()
            // With nextindex 4 this reads "1", "2" and "3". With nextindex 0 or 1 the range is
            // empty and nothing loads.
            for (i in 1..nextindex - 1) {
                withdrawhistoryRef.child(i.toString()).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(p0: DataSnapshot) {
                        val withdrawhistory = Withdrawhistory()
                        p0.children.forEach {
                            when (it.key) {
                                // The request date is shown in the amount column
                                "Date" -> withdrawhistory.date = it.value.toString()
                                "Paymentmethod" -> withdrawhistory.paymentmethod = it.value.toString()
                                "Status" -> withdrawhistory.status = it.value.toString()
                            }
                        }
                        wh.add(withdrawhistory)
                    }

                    override fun onCancelled(p0: DatabaseError) {
                    }
                })
            }
            // Poll until the history entries have loaded, then show them; the poll ends then, or
            // once the fragment has left its activity
            val timer = Timer()
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // Once the fragment is detached, activity is null and the elvis branch cancels
                    // the timer.
                    activity?.runOnUiThread {
                        var count = 0
                        // count starts at 0 on every tick, so this test amounts to wh being
                        // non-empty. A new adapter is set on each tick until the poll stops.
                        if (wh.size >= 1 && wh.size != count) {
                            this@WalletFrag.view?.findViewById<ListView>(R.id.lv_withdrawhistory)?.adapter = object : BaseAdapter() {
                                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                                    // count tracks the rows this tick's adapter has built, and the
                                    // timer is cancelled when count reaches the current size of
                                    // wh.
                                    count++
                                    if (count == wh.size) {
                                        count = wh.size
                                        timer.cancel()
                                    }
                                    val v = LayoutInflater.from(activity!!).inflate(R.layout.withdrawalhistorytitleindiview, null)
                                    v.findViewById<TextView>(R.id.tv_paymentmethod).text = wh[position].paymentmethod
                                    v.findViewById<TextView>(R.id.tv_amount).text = wh[position].date
                                    // Only "Pending" and "Success" set the status text; any other
                                    // status leaves tv_time as the layout defines it.
                                    if (wh[position].status == "Pending") {
                                        v.findViewById<TextView>(R.id.tv_time).setTextColor(Color.RED)
                                        v.findViewById<TextView>(R.id.tv_time).text = wh[position].status
                                    }
                                    if (wh[position].status == "Success") {
                                        v.findViewById<TextView>(R.id.tv_time).setTextColor(Color.parseColor("#008000"))
                                        v.findViewById<TextView>(R.id.tv_time).text = wh[position].status
                                    }
                                    notifyDataSetChanged()
                                    return v
                                }

                                override fun getItem(position: Int): Any {
                                    return 0
                                }

                                override fun getCount(): Int {
                                    // At most 10 rows are shown, even if more entries have loaded.
                                    if (wh.size > 10) {
                                        return 10
                                    }
                                    return wh.size
                                }

                                override fun getItemId(position: Int): Long {
                                    return 0
                                }
                            }
                        }
                        // All requested entries have arrived: with nextindex 4, three entries end
                        // the poll. A cancelled read adds nothing, so in that case this condition
                        // is not met.
                        if (wh.size == nextindex - 1) {
                            timer.cancel()
                        }
                    } ?: timer.cancel()
                }
            }, 100, 100)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only listeners registered through listen are detached here; the single-value reads
        // complete on their own.
        listeners.forEach { it.first.removeEventListener(it.second) }
        listeners.clear()
    }
}
