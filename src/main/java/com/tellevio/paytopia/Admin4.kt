/*
 * Shows list4 as rows of three entries (date, payment method, status) and colors the status red
 * for "Pending", green otherwise. The adapter reads list4 each time a row is drawn, so list4 must
 * hold complete triples. updatelistview separately reads one Firebase node once and replaces list2
 * with its child values as strings.
 */
package com.tellevio.paytopia

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Top-level, so every file in the package shares it; getView overwrites it with the first list4
 * index of the row being drawn.
 */
var postmp = 0
class Admin4 : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin2)
        val getdata = object: BaseAdapter(){
            override fun getCount(): Int {
                // Integer division drops an incomplete trailing triple: 7 entries give 2 rows, and
                // entry 6 is never shown.
                return list4.size/3
            }
            override fun getItem(position: Int): Any {
                return 0
            }
            override fun getItemId(position: Int): Long {
                return 0
            }
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // Row 2 maps to list4 indices 6, 7 and 8.
                postmp = position * 3
                val viwl = LayoutInflater.from(this@Admin4).inflate(R.layout.withdrawhistoryview, null)
                viwl.findViewById<TextView>(R.id.tvdatewh).text = list4[postmp]
                viwl.findViewById<TextView>(R.id.tv_paymentmethodwh).text = list4[postmp + 1]
                viwl.findViewById<TextView>(R.id.tvstatuswh).text = list4[postmp + 2]
                // Only the exact string "Pending" turns red; any other status, including an empty
                // one, is green.
                if (list4[postmp + 2] == "Pending"){
                    viwl.findViewById<TextView>(R.id.tvstatuswh).setTextColor(Color.RED)
                }
                else{
                    viwl.findViewById<TextView>(R.id.tvstatuswh).setTextColor(Color.GREEN)
                }
                return viwl
            }
        }
        findViewById<ListView>(R.id.listdialog).adapter = getdata
    }

    fun updatelistview(position: Int, ref: String, child: String){
        val database = FirebaseDatabase.getInstance().getReference(ref).child(child)
        database.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {
                // Clearing first makes each read replace the contents of list2 instead of
                // appending to them.
                list2.removeAll(list2)
                val snapshot = p0.children
                // every child value is added once, in snapshot order
                for (snap in snapshot) {
                    list2.add(snap.value.toString())
                }
            }

            override fun onCancelled(p0: DatabaseError) {
            }
        })

    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

}
