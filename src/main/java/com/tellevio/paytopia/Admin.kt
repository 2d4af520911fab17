/*
 * Gates the admin screen behind a password dialog, then lists fixed database root names and loads
 * the chosen node into shared top-level lists before opening Admin2. onCreate shows a dialog that
 * cannot be cancelled. A matching password swaps the layout to activity_admin and fills list1 with
 * nine node names, which the row adapter reads by position. Tapping a row records its index in
 * itemposition and calls updatelistview. That method reads the node once from Firebase, rebuilds
 * list2 and listwhchild, and only then starts Admin2. Admin3 later reuses list1, itemposition and
 * list2 to build its own database paths.
 */
package com.tellevio.paytopia

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Index of the list1 row last tapped; Admin3 reads list1 at this index to pick its database root,
 * so it must be set before that screen opens.
 */
var itemposition: Int = 0
/**
 * Top-level lists shared across the package; Admin4.updatelistview clears and refills list2.
 */
var list1 = mutableListOf<String>()
var list2 = mutableListOf<String>()
/**
 * Filled by updatelistview in the same order and with the same entries as list2, so the two stay
 * index-aligned.
 */
var listwhchild = mutableListOf<String>()
class Admin:AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val builder=AlertDialog.Builder(this)
        val view1=layoutInflater.inflate(R.layout.editvaluedialog,null)
        setContentView(R.layout.admin_login)
        builder.setView(view1)
        val dialog=builder.create()
        builder.setCancelable(false)
        dialog.show()
        // The dialog itself is made non-cancellable, so back presses or outside taps cannot close
        // it; only a correct password does.
        dialog.setCancelable(false)
        view1.findViewById<Button>(R.id.updatevalue).setText("Login")
            view1.findViewById<Button>(R.id.updatevalue).setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val value = view1.findViewById<EditText>(R.id.etsetvalue)
                    // The typed text must match this fixed string exactly; any other input,
                    // including empty text, leaves the dialog open and shows a toast.
                    if (value.text.toString().equals("<ADMIN_PASSWORD>")) {
                        setContentView(R.layout.activity_admin)
                        dialog.cancel()
                        // list1 is top-level and outlives this activity, so it is emptied first;
                        // otherwise a second login in the same process would append nine more
                        // names.
                        list1.removeAll(list1)
                        // Order matters: updatelistview treats index 3 (Users) and index 5
                        // (Withdrawalrequests) specially, and Admin3 looks the name up again by
                        // the tapped index.
                        list1.add(0,"ReferralCodelist")
                        list1.add(1,"Shortlinks")
                        list1.add(2,"Tokenmining")
                        list1.add(3,"Users")
                        list1.add(4,"Watch2earn")
                        list1.add(5,"Withdrawalrequests")
                        list1.add(6,"shortlinkdestn")
                        list1.add(7,"visitearndestn")
                        list1.add(8,"Payout History")
                        // A new row view is inflated for every position; getItem and getItemId
                        // return 0 for every row, because rows read list1 directly.
                        val adapter=object:BaseAdapter(){
                            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                                val view2=LayoutInflater.from(this@Admin).inflate(R.layout.indiviewlistmain,null)
                                val tv=view2.findViewById<TextView>(R.id.tvitemtext)
                                tv.setText(list1.get(position))
                                view2.findViewById<TextView>(R.id.tvitemtext).setOnClickListener(object:View.OnClickListener{
                                    override fun onClick(v: View?) {
                                       // Stored before the load so that later screens know which
                                       // root node was chosen.
                                       itemposition=position
                                       updatelistview(position,list1.get(position))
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
                                return list1.size
                            }

                        }
                        val lv=findViewById<ListView>(R.id.listview)
                        lv.setAdapter(adapter)
                    }
                    else{
                        Toast.makeText(this@Admin,"Please Enter correct password.",Toast.LENGTH_LONG).show()
                    }
                }
            })
        }
  // position selects how children are turned into text; ref is the root node name read from
  // Firebase.
  fun updatelistview(position: Int, ref:String){
      val pdlog=ProgressDialog(this)
      pdlog.setMessage("Loading please wait....")
      pdlog.setCancelable(false)
      // The progress dialog cannot be cancelled and is dismissed in both callbacks, so the screen
      // stays blocked until the read succeeds or fails.
      pdlog.show()
      val database = FirebaseDatabase.getInstance().getReference(ref)
      database.addListenerForSingleValueEvent(object: ValueEventListener {
          override fun onDataChange(p0: DataSnapshot) {
          // Both shared lists are cleared on each successful read, so they hold only the node just
          // loaded.
          list2.removeAll(list2)
              listwhchild.removeAll(listwhchild)
              val iterator=p0.children
              var x= p0.childrenCount.toInt()
          if(position==3||position==5){
          // These nodes are listed by their child keys, adding a key only when it differs from the previous one
          val list= arrayListOf<String>()
                  var i2=0
              // For each child the inner loop runs x+1 times. At k == 0 the key is appended at the
              // end of list2 and listwhchild. Each later step inserts the same key into list at k
              // and compares it with the copy just placed at k-1, so they match and nothing more
              // is appended. With 3 children, list2 ends with the three keys in snapshot order.
              for(i in iterator) {
                  var k = 0
                  while (k <= x) {
                      if(k==0) {
                          i2=list2.size
                          list.add(k,i.key.toString())
                          list2.add(i2,i.key.toString())
                          listwhchild.add(i2,i.key.toString())
                          k++
                      }
                      else{
                          list.add(k,i.key.toString())
                          if(!list.get(k).equals(list.get(k-1))){
                              i2++
                              list2.add(i2,i.key.toString())
                              listwhchild.add(i2,i.key.toString())
                              k++
                          }
                          else{
                              k++
                          }
                      }
                  }
              }
          }


              else {
              // Other nodes are listed by each child's value as text, in snapshot order, so
              // list2[i] and listwhchild[i] both hold the i-th child's value.
              var i2:Int=0
              for (i in iterator) {
                  list2.add(i2, i.value.toString())
                  listwhchild.add(i2,i.value.toString())
                  i2++
              }

          }
              pdlog.dismiss()
              // Admin2 is started inside the callback, after the lists are rebuilt, because the
              // read completes asynchronously.
              startActivity(Intent(this@Admin,Admin2::class.java))
          }

          // On failure the lists keep their previous contents and no screen is started.
          override fun onCancelled(error: DatabaseError) {
              pdlog.dismiss()
              Toast.makeText(this@Admin,"Data loading Failed",Toast.LENGTH_LONG).show()
          }
      })
  }

}
