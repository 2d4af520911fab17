/*
 * Provides an admin screen that lists the strings in list2 and edits Firebase Realtime Database
 * nodes according to the section number held in the global itemposition. Row taps open a value
 * dialog that writes to a child keyed by the row index, and sections 1 and 4 also append entries
 * through a shared add button. Section 3 gathers one user's fields into list3 through a batch of
 * reads and then opens Admin3. Section 5 reloads the activity with one user's withdrawal requests
 * and lets a request be approved. Instances share state only through top-level variables, so a new
 * Admin2 relies on list2, whchild and listchildpos as set by the previous one.
 */
package com.tellevio.paytopia

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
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
 * Filled by updatelistview with "field : value" lines for one user, one entry per completed read,
 * and emptied before each new batch starts.
 */
var list3= arrayListOf<String>()
/**
 * True once updatelistview1 has replaced list2 with a second-level list and restarted the
 * activity. While it is true, section 5 taps open a request instead of loading children.
 * onBackPressed clears it.
 */
var whchild=false
/**
 * Number of Withdrawalhistory children of the last user read by updatelistview, stored as a count
 * rather than the entries themselves.
 */
var withdrawalcount=0
/**
 * Set to the tapped row index in the Users list.
 */
var admin2pos=-1
/**
 * Serves both as the insert index into list3 and as batch state: 0 means no batch is pending, each
 * read result increments it, and the last field resets it to 0.
 */
var postemp=0
/**
 * Set when a first-level section 5 row is tapped, and read again by the restarted instance to
 * build the paths Withdrawalrequests/<key> and Users/<key>.
 */
var listchildpos=0// index of the selected Withdrawalrequests child
/**
 * Each instance shows whatever list2 holds. Drilling down starts another instance instead of
 * refreshing this adapter, and Back returns to the earlier one.
 */
class Admin2 : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin2)

        // getView inflates a fresh row each time, ignoring convertView, and reads the global
        // itemposition at bind time, so a row's click handlers depend on the section selected when
        // it was bound. getItem and getItemId return 0 for every position; only getCount and
        // getView drive the list.
        val adp=object:BaseAdapter(){
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val inflate1= LayoutInflater.from(this@Admin2)

                val v=inflate1.inflate(R.layout.indiviewlistmain,null)

                var tv=v.findViewById<TextView>(R.id.tvitemtext)

                   // Rows are numbered from 1 while database keys use the 0-based position, e.g.
                   // row "1 : x" edits child "0" in sections 1, 2 and 4.
                   tv.text=(position+1).toString()+" : "+ list2.get(position)
                 v.findViewById<TextView>(R.id.tvitemtext).textSize=15f

                // Section 1 edits Shortlinks. The add button belongs to the activity rather than
                // the row, so every getView call rebinds it, and the dialog it opens is the one
                // created for the most recently bound row.
                if (itemposition==1){

                    var addnewlinkbtn=findViewById<Button>(R.id.addnewlinkbtn)
                       addnewlinkbtn.visibility=View.VISIBLE
                    val builder=AlertDialog.Builder(this@Admin2)
                    val iflate1=layoutInflater.inflate(R.layout.editvaluedialog,null)
                    builder.setView(iflate1)
                    var processInfo=builder.create()
                    // Tapping add points the dialog's update button at the append path, while
                    // tapping a row points the same button at the edit path, so whichever was
                    // tapped last decides what update does.
                    findViewById<Button>(R.id.addnewlinkbtn).setOnClickListener(){
                        processInfo.show()
                        iflate1.findViewById<Button>(R.id.updatevalue).setOnClickListener(){

                            FirebaseDatabase.getInstance().getReference("Shortlinks").addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onCancelled(p0: DatabaseError) {

                                }

                                override fun onDataChange(p0: DataSnapshot) {
                                    // Appending uses the current child count as the new key, which
                                    // fits keys 0..n-1: with keys 0, 1 and 2 the count is 3 and
                                    // the value goes to "3". The appended text is not
                                    // length-checked like edits are. onCancelled does nothing, so
                                    // on a failed read the dialog stays open with no message.
                                    var child:Int = p0.childrenCount.toInt()
                                    FirebaseDatabase.getInstance().getReference("Shortlinks").child(child.toString()).setValue(iflate1.findViewById<EditText>(R.id.etsetvalue).text.toString()).addOnSuccessListener(){
                                        runOnUiThread(){
                                            Toast.makeText(this@Admin2,"Link Added Successfully.",Toast.LENGTH_LONG).show()
                                            processInfo.dismiss()
                                        }

                                    }
                                }
                            })

                        }

                    }
                    v.findViewById<TextView>(R.id.tvitemtext).setOnClickListener() {
                        iflate1.findViewById<Button>(R.id.updatevalue).setOnClickListener() {
                            // Values of 0 or 1 characters are ignored, and the dialog stays open
                            // for another try.
                            if (iflate1.findViewById<EditText>(R.id.etsetvalue).text.toString().length > 1) {
                                FirebaseDatabase.getInstance().getReference("Shortlinks").child((position).toString())
                                    .setValue(iflate1.findViewById<EditText>(R.id.etsetvalue).text.toString()).addOnSuccessListener(){
                                        runOnUiThread(){
                                            Toast.makeText(this@Admin2,"Update Success.",Toast.LENGTH_LONG).show()
                                        }

                                    }
                                // The dialog closes as soon as the write is started; only the
                                // success toast waits for the server.
                                processInfo.cancel()
                            }
                        }


                        processInfo.show()
                    }
                }//getitemposition1ends
                    // Section 2 edits Tokenmining/<position>. Here a new dialog and handler are
                    // built on every tap, so nothing from an earlier tap is reused.
                    if (itemposition==2){
                        v.findViewById<TextView>(R.id.tvitemtext).setOnClickListener() {
                            val builder = AlertDialog.Builder(this@Admin2)
                            val iflate2 = layoutInflater.inflate(R.layout.editvaluedialog, null)
                            builder.setView(iflate2)
                            var processInfo2 = builder.create()
                            iflate2.findViewById<Button>(R.id.updatevalue).setOnClickListener() {
                                if (iflate2.findViewById<EditText>(R.id.etsetvalue).text.toString().length > 1) {
                                    FirebaseDatabase.getInstance().getReference("Tokenmining").child((position).toString())
                                        .setValue(iflate2.findViewById<EditText>(R.id.etsetvalue).text.toString()).addOnSuccessListener(){
                                            runOnUiThread(){
                                                Toast.makeText(this@Admin2,"Update Success.",Toast.LENGTH_LONG).show()
                                            }

                                        }
                                    processInfo2.cancel()
                                }
                            }


                            processInfo2.show()
                        }

                }//getitemposition2ends
                // Section 3 loads one user's fields: list1[itemposition] names the root node and
                // list2[position] the user key.
                if (itemposition==3){
                    v.findViewById<TextView>(R.id.tvitemtext).setOnClickListener() {
                        admin2pos=position
                        // A count of exactly 1 is treated as an unfinished earlier batch, which is
                        // discarded before a new one begins below. Higher counts skip both
                        // branches, so taps do nothing until the pending batch ends.
                        if (postemp==1){
                            Toast.makeText(this@Admin2,"Try again....",Toast.LENGTH_LONG).show()
                            list3.removeAll(list3)
                            postemp=0
                        }

                        if (postemp==0){
                            postemp =0
                            list3.removeAll(list3)
                          // Ten single reads are started. Each result is inserted at index
                          // postemp, so list3 follows the order in which the callbacks run, and
                          // the batch ends when watchtoearntaskposition returns.
                          updatelistview(list1[itemposition],list2[position],"Email")
                            updatelistview(list1[itemposition],list2[position],"Name")
                            updatelistview(list1[itemposition],list2[position],"Points")
                            updatelistview(list1[itemposition],list2[position],"Referralcode")
                            updatelistview(list1[itemposition],list2[position],"Referredby")
                            updatelistview(list1[itemposition],list2[position],"Taskcounter")
                            updatelistview(list1[itemposition],list2[position],"currentdate")
                            updatelistview(list1[itemposition],list2[position],"Withdrawalhistory")
                            updatelistview(list1[itemposition],list2[position],"shortlinkwalltaskposition")
                            updatelistview(list1[itemposition],list2[position],"watchtoearntaskposition")
                        }
                    }
                }//getitemposition3ends

                // Section 4 mirrors section 1 on Watch2earn, with the same count-as-key append and
                // the same shared add button. Its append toast is shown straight from the success
                // listener.
                if (itemposition==4){

                    var addnewlinkbtn=findViewById<Button>(R.id.addnewlinkbtn)
                    addnewlinkbtn.visibility=View.VISIBLE
                    val builder=AlertDialog.Builder(this@Admin2)
                    val iflate1=layoutInflater.inflate(R.layout.editvaluedialog,null)
                    builder.setView(iflate1)
                    var processInfo=builder.create()
                    findViewById<Button>(R.id.addnewlinkbtn).setOnClickListener(){
                        processInfo.show()
                        iflate1.findViewById<Button>(R.id.updatevalue).setOnClickListener(){

                            FirebaseDatabase.getInstance().getReference("Watch2earn").addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onCancelled(p0: DatabaseError) {

                                }

                                override fun onDataChange(p0: DataSnapshot) {
                                    var child:Int = p0.childrenCount.toInt()
                                    FirebaseDatabase.getInstance().getReference("Watch2earn").child(child.toString()).setValue(iflate1.findViewById<EditText>(R.id.etsetvalue).text.toString()).addOnSuccessListener(){
                                        Toast.makeText(this@Admin2,"Link Added Successfully.",Toast.LENGTH_LONG).show()
                                        processInfo.dismiss()
                                    }
                                }
                            })

                        }

                    }
                    v.findViewById<TextView>(R.id.tvitemtext).setOnClickListener() {
                        iflate1.findViewById<Button>(R.id.updatevalue).setOnClickListener() {
                            if (iflate1.findViewById<EditText>(R.id.etsetvalue).text.toString().length > 1) {
                                FirebaseDatabase.getInstance().getReference("Watch2earn").child((position).toString())
                                    .setValue(iflate1.findViewById<EditText>(R.id.etsetvalue).text.toString()).addOnSuccessListener(){
                                        runOnUiThread(){
                                            Toast.makeText(this@Admin2,"Update Success.",Toast.LENGTH_LONG).show()
                                        }

                                    }
                                processInfo.cancel()
                            }
                        }


                        processInfo.show()
                    }
                }//getitemposition4ends
                // Section 5 has two levels. On the first level, a tap passes listwhchild[position]
                // as the Withdrawalrequests key, loads that user's request keys into list2 and
                // restarts the activity. The same key later addresses the user under Users.
                if (itemposition==5){
                    v.findViewById<TextView>(R.id.tvitemtext).setOnClickListener() {
                        if (whchild==false){
                            updatelistview1(itemposition,"Withdrawalrequests", listwhchild.get(position))
                            listchildpos=position
                        }else{

                            // On the second level, the first tap only builds the dialog and
                            // replaces this row's click listener, so the request opens on the next
                            // tap of the same row.
                            val iflate1=layoutInflater.inflate(R.layout.editvaluedialog,null)
                            val builder1=AlertDialog.Builder(this@Admin2)
                            builder1.setView(iflate1)
                            var paymentNumberAndMethod=""
                            val processinfo1=builder1.create()
                            builder1.setCancelable(true)
                            v.findViewById<TextView>(R.id.tvitemtext).setOnClickListener(){
                                // The request is read from Withdrawalrequests/<user>/<request
                                // key>. Its value is shown with its key in tvrequest and kept in
                                // paymentNumberAndMethod for the payout record.
                                FirebaseDatabase.getInstance().getReference("Withdrawalrequests").child(listwhchild.get(listchildpos)).child(list2.get(position)).addListenerForSingleValueEvent(object:ValueEventListener{
                                    override fun onCancelled(p0: DatabaseError) {
                                        Toast.makeText(this@Admin2,"Data loading Failed",Toast.LENGTH_LONG).show()
                                    }
                                    override fun onDataChange(p0: DataSnapshot) {
                                        iflate1.findViewById<TextView>(R.id.tvrequest).visibility=TextView.VISIBLE
                                        iflate1.findViewById<TextView>(R.id.tvrequest).text=p0.key.toString()+" "+p0.value.toString()
                                        paymentNumberAndMethod=p0.value.toString()
                                        runOnUiThread(){
                                            processinfo1.show()
                                        }

                                    }

                                })
                                // Approving runs a chain in which each step starts only after the
                                // previous write succeeds: mark the matching history entry, append
                                // to Payout History, then delete the request. If no history entry
                                // has a Date equal to the request key, nothing is written, yet the
                                // dialog still closes.
                                iflate1.findViewById<Button>(R.id.updatevalue).setOnClickListener(){
                                    iflate1.findViewById<EditText>(R.id.etsetvalue).setText("Success")
                                    // The request's key is the Date of its Withdrawalhistory entry. Status is
                                    // always written as "Success" because the field is overwritten just above.
                                    val history=FirebaseDatabase.getInstance().getReference("Users").child(listwhchild.get(listchildpos)).child("Withdrawalhistory")
                                    history.addListenerForSingleValueEvent(object:ValueEventListener{
                                        override fun onCancelled(p0: DatabaseError) {}
                                        override fun onDataChange(p0: DataSnapshot) {
                                    p0.children.firstOrNull { (it.value as? Map<*, *>)?.get("Date")==list2.get(position) }?.let { entry ->
                                    history.child(entry.key.toString()).child("Status").setValue(iflate1.findViewById<EditText>(R.id.etsetvalue).text.toString()).addOnSuccessListener {
                                        runOnUiThread(){
                                            FirebaseDatabase.getInstance().getReference("Payout History").addListenerForSingleValueEvent(object:ValueEventListener{
                                                override fun onCancelled(p0: DatabaseError) {

                                                }

                                                override fun onDataChange(p0: DataSnapshot) {
                                                    if (p0.toString().length>=0){
                                                        // The payout key is childrenCount+1, so with 4
                                                        // entries the new record goes to "5". Keys here
                                                        // therefore start at "1", unlike the 0-based append
                                                        // in sections 1 and 4.
                                                        FirebaseDatabase.getInstance().getReference("Payout History").child((p0.childrenCount+1).toString()).setValue(paymentNumberAndMethod).addOnSuccessListener(){

                                                            FirebaseDatabase.getInstance().getReference("Withdrawalrequests").child(listwhchild.get(listchildpos)).child(list2.get(position)).removeValue()
                                                        }

                                                    }
                                                }

                                            })


                                            // This toast confirms only the status write; the
                                            // payout append and the request removal are still
                                            // running and report nothing.
                                            Toast.makeText(this@Admin2,"Update Success.",Toast.LENGTH_LONG).show()
                                        }

                                    }
                                    }
                                        }
                                    })
                                    // Cancelling here closes the dialog before any of the reads or
                                    // writes above complete.
                                    processinfo1.cancel()
                                }

                            }


                        }

                    }
                }//getitemposition5ends
                // Section 6 edits shortlinkdestn, keyed one higher than the row index, so row 0
                // writes child "1". The dialog is built once per bound row and reused across taps.
                if (itemposition==6){
                    val builder=AlertDialog.Builder(this@Admin2)
                    val iflate3=layoutInflater.inflate(R.layout.editvaluedialog,null)
                    builder.setView(iflate3)
                    var processInfo3=builder.create()
                    v.findViewById<TextView>(R.id.tvitemtext).setOnClickListener() {
                        iflate3.findViewById<Button>(R.id.updatevalue).setOnClickListener() {
                            if (iflate3.findViewById<EditText>(R.id.etsetvalue).text.toString().length > 1) {
                                FirebaseDatabase.getInstance().getReference("shortlinkdestn").child((position+1).toString())
                                    .setValue(iflate3.findViewById<EditText>(R.id.etsetvalue).text.toString()).addOnSuccessListener(){
                                        runOnUiThread(){
                                            Toast.makeText(this@Admin2,"Update Success.",Toast.LENGTH_LONG).show()
                                        }

                                    }
                                processInfo3.cancel()
                            }
                        }


                        processInfo3.show()
                    }
                }

                // Section 7 does the same for visitearndestn with position+1 keys, but builds a
                // fresh dialog on each tap.
                if (itemposition==7){
                    v.findViewById<TextView>(R.id.tvitemtext).setOnClickListener() {

                        val builder=AlertDialog.Builder(this@Admin2)
                        val iflate1=layoutInflater.inflate(R.layout.editvaluedialog,null)
                        builder.setView(iflate1)
                        var processInfo=builder.create()
                        iflate1.findViewById<Button>(R.id.updatevalue).setOnClickListener() {
                            if (iflate1.findViewById<EditText>(R.id.etsetvalue).text.toString().length > 1) {
                                FirebaseDatabase.getInstance().getReference("visitearndestn").child((position+1).toString())
                                    .setValue(iflate1.findViewById<EditText>(R.id.etsetvalue).text.toString()).addOnSuccessListener(){
                                        runOnUiThread(){
                                            Toast.makeText(this@Admin2,"Update Success.",Toast.LENGTH_LONG).show()
                                        }

                                    }
                                processInfo.cancel()
                            }
                        }


                        processInfo.show()
                    }

                }



                // A section number outside 1 to 7 gives a plain numbered row with no click
                // handler.
                return v
            }
            override fun getItem(position: Int): Any {
                return 0
            }

            override fun getCount(): Int {

                return list2.size
            }

            override fun getItemId(position: Int): Long {
                return  0
            }

        }
        var listview=findViewById<ListView>(R.id.listdialog)
        listview.adapter=adp
    }

    /**
     * Reads one field, ref/child/childchild, once and adds it to list3 as "childchild : value".
     * Callers must request watchtoearntaskposition last, since only that result resets postemp and
     * opens Admin3.
     */
    fun updatelistview(ref:String,child: String,childchild:String){
        FirebaseDatabase.getInstance().getReference(ref).child(child).child(childchild).addListenerForSingleValueEvent(object:ValueEventListener{
            override fun onCancelled(p0: DatabaseError) {
                // A failed last field ends the batch too, so the next row tap starts a new one.
                if (childchild=="watchtoearntaskposition"){
                    postemp=0
                    Toast.makeText(this@Admin2,"Data loading Failed",Toast.LENGTH_LONG).show()
                }
            }

            override fun onDataChange(p0: DataSnapshot) {
                println(p0.value.toString())
                println(list3.size)
                // Withdrawalhistory is summarised by its entry count, so three entries give
                // "Withdrawalhistory : 3".
                if (childchild=="Withdrawalhistory"){
                    withdrawalcount=p0.childrenCount.toInt()
                    list3.add(postemp,childchild+" : "+p0.childrenCount.toString())
                    postemp++
                }else{
                    list3.add(postemp,childchild+" : "+p0.value.toString())
                    postemp++
                }
                // The batch ends here: the count returns to 0 so a later tap can start again, and
                // the detail screen is opened.
                if (childchild=="watchtoearntaskposition"){
                    postemp=0
                    startActivity(Intent(this@Admin2, Admin3::class.java))
                }

            }

        })
    }

    /**
     * Replaces list2 with the contents of ref/child, then restarts the activity to show them. The
     * progress dialog cannot be dismissed by the user. It is closed when the read ends.
     */
    fun updatelistview1(position: Int,ref:String,child: String){
       var pdlog1 = ProgressDialog(this)
        pdlog1.setMessage("Loading please wait....")
        pdlog1.setCancelable(false)
        pdlog1.show()
        FirebaseDatabase.getInstance().getReference(ref).child(child).addListenerForSingleValueEvent(object:ValueEventListener{
            override fun onCancelled(p0: DatabaseError) {
                pdlog1.dismiss()
                Toast.makeText(this@Admin2,"Data loading Failed",Toast.LENGTH_LONG).show()
            }
            override fun onDataChange(p0: DataSnapshot) {
                list2.removeAll(list2)
                var t=0
                var b=1
                var list4= mutableListOf<String>()


                val k=p0.children
                var childcount:Int=p0.childrenCount.toInt()
                // The position argument decides the listing. Other sections get the child values
                // in the order the snapshot returns them.
                if (position!=3&& position!=5){
                    for (i in k){
                        list2.add(t,i.value.toString())
                        t++
                    }
                }
                // For these sections the child keys are listed instead of their values
                if (position==3|| position==5){

                    // For each child the inner loop runs childcount+1 times, but only the z==0
                    // pass adds to list2. Later passes compare two copies of the same key in list4
                    // and add nothing. With child keys a and b, list2 becomes [a, b].
                    for (y in k){

                        if (childcount>=0){
                            for (z in 0..childcount){

                                if (z==0){
                                    b=list2.size+1
                                    list4.add(z,y.key.toString())
                                    list2.add(b-1,y.key.toString())

                                }else{

                                    list4.add(z,y.key.toString())
                                    if (list4.get(z)!=list4.get(z-1)){
                                        list2.add(b,y.key.toString())
                                        b++
                                    }

                                }

                            }
                        }

                    }

                }

                pdlog1.dismiss()

                // whchild is set on every successful call, so the restarted instance is treated as
                // second level whatever section it shows.
                whchild=true
                // The new instance reads the refreshed list2 through getCount and getView, while
                // this one stays beneath it on the back stack.
                startActivity(Intent(this@Admin2, Admin2::class.java))
            }

        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Clearing the flag makes taps in the earlier first-level list load a child again instead
        // of opening a request; list2 gets back the first-level keys that list shows.
        if (whchild==true){
            whchild=false
            list2.removeAll(list2)
            list2.addAll(listwhchild)
        }
    }

}
