/*
 * Shows the entries of list3. When one is tapped, it reads the withdrawal history of the selected
 * entry from Firebase into list4 and then opens Admin4. The database path comes from state left by
 * earlier screens: list1 at itemposition gives the root, list2 at admin2pos gives the child, and
 * withdrawalcount bounds the history indices read. Each history entry is fetched by its own
 * single-value listener. The callback for the last index opens Admin4 once its Status field
 * arrives. updatelistview replaces list2 with the values under a given root and child.
 */
package com.tellevio.paytopia

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Receives the Date, Status and Paymentmethod values of the history entries; it is cleared on
 * create and on each tap.
 */
var list4= mutableListOf<String>()
var empty= mutableListOf<String>()
 class Admin3 : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin2)
        // Cleared on entry so that values left from an earlier visit are not carried into the next
        // load.
        list4.removeAll(list4)
        val adapter1=object:BaseAdapter(){
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view3=LayoutInflater.from(this@Admin3).inflate(R.layout.indiviewlistmain,null)
                val tv=view3.findViewById<TextView>(R.id.tvitemtext)
                    tv.setText(list3.get(position))
                   return view3
            }

            override fun getItem(position: Int): Any {
             return 0
            }

            override fun getItemId(position: Int): Long {
               return 0
            }

            override fun getCount(): Int {
               return list3.size
            }

        }
        // This adapter is the one attached to the list. Rows show list3 text at size 15, and each
        // row gets its own click listener.
        val adapter=object:BaseAdapter(){
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view2=LayoutInflater.from(this@Admin3).inflate(R.layout.indiviewlistmain,null)
                val tv=view2.findViewById<TextView>(R.id.tvitemtext)
                tv.setText(list3.get(position))
                view2.findViewById<TextView>(R.id.tvitemtext).setTextSize(15.0F)
                view2.findViewById<TextView>(R.id.tvitemtext).setOnClickListener(object :View.OnClickListener{
                    override fun onClick(v: View?) {
                        // Emptied before the reads start, since every callback inserts into it.
                        list4.removeAll(list4)
                        if(list3.get(position).equals(list3.get(position))){
                            var i=0
                            // The bound is inclusive, so withdrawalcount + 1 entries are
                            // requested: with withdrawalcount = 2, children 0, 1 and 2 under
                            // Withdrawalhistory are read.
                            while(i<=withdrawalcount) {
                                // The listener captures this val copy rather than the changing
                                // loop variable, so each callback compares its own index with
                                // withdrawalcount.
                                val temp=i
                                FirebaseDatabase.getInstance().getReference(list1.get(itemposition))
                                    .child(list2.get(admin2pos)).child("Withdrawalhistory").child(i.toString())
                                    .addListenerForSingleValueEvent(object : ValueEventListener {
                                        override fun onDataChange(p0: DataSnapshot) {
                                            // index restarts at 0 in each callback and values are
                                            // inserted rather than appended. Each snapshot's
                                            // fields therefore go to the front of list4, ahead of
                                            // fields from snapshots that arrived earlier.
                                            var index=0
                                            val iterator=p0.children
                                            for(i in iterator){
                                                // Only these three keys are copied; any other field
                                                // in the entry is skipped without advancing index.
                                                when(i.key){
                                                    "Date"->{
                                                        list4.add(index,i.value.toString())
                                                        System.out.println(list4.get(index))
                                                        index++
                                                    }
                                                    "Status"->{
                                                        list4.add(index,i.value.toString())
                                                        System.out.println(list4.get(index))
                                                        // The last withdrawal entry opens the details screen
                                                        if(temp==withdrawalcount){
                                                            startActivity(Intent(this@Admin3,Admin4::class.java))
                                                        }
                                                        index++
                                                    }
                                                    "Paymentmethod"->{
                                                        list4.add(index,i.value.toString())
                                                        System.out.println(list4.get(index))
                                                        index++
                                                    }
                                                }
                                            }

                                        }

                                        override fun onCancelled(error: DatabaseError) {
                                            // Only a failure at the last index shows a toast, so a
                                            // failed read of an earlier entry gives no message.
                                            if(temp==withdrawalcount){
                                                Toast.makeText(this@Admin3,"Data loading Failed",Toast.LENGTH_LONG).show()
                                            }
                                        }

                                    })
                                i++
                            }
                        }

                    }

                })
                return view2
            }

            override fun getItem(position: Int): Any {
                return 0
            }

            override fun getItemId(position: Int): Long {
               return 0
            }

            override fun getCount(): Int {
                return list3.size
            }

        }
        val lv=findViewById<ListView>(R.id.listdialog)
        lv.setAdapter(adapter)
    }
    // Reads ref/child once and replaces list2 with the child values as text, in snapshot order; a
    // failed read leaves list2 unchanged.
    fun updatelistview(position: Int,ref:String,child:String,){
        val database = FirebaseDatabase.getInstance().getReference(ref).child(child)
        database.addListenerForSingleValueEvent(object: ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                list2.removeAll(list2)
                val iterator=p0.children
                    var k = 0
                    for(i in iterator) {
                                list2.add(k,i.value.toString())
                               k++
                        }
                    }


            override fun onCancelled(error: DatabaseError) {
            }
        })
    }
     // finish() ends this activity, and the default back handling then runs as well.
     override fun onBackPressed() {
         finish()
         super.onBackPressed()
     }
}
