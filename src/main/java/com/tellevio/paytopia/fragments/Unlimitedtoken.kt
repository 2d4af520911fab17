/*
 * Shows the token mining screen, where tapping either of two images opens a link read from the
 * Firebase "Tokenmining" node, under child "0" for the first image and "1" for the second. An
 * interstitial is loaded when the view is created. If it is loaded when an image is tapped, it is
 * shown before the link is fetched. getchild reads the child once, stores the value in the shared
 * webviewurl and sets unlimitedtoken, then starts the Webview activity.
 */
package com.tellevio.paytopia.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import com.appnext.ads.interstitial.Interstitial
import com.appnext.banners.BannerAdRequest
import com.appnext.banners.BannerSize
import com.appnext.banners.BannerView
import com.appnext.core.callbacks.OnAdClosed
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.tellevio.paytopia.R
import com.tellevio.paytopia.Webview
import com.tellevio.paytopia.webviewurl

// Set when the Webview is opened from the token mining screen
var unlimitedtoken: Boolean = false

class Unlimitedtoken : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this fragment instance across configuration changes such as rotation, so it is not
        // rebuilt along with its activity.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?{
        return inflater.inflate(R.layout.tokenmining_frag, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // activity!! throws if the fragment is detached, but onViewCreated runs only while it is
        // attached.
        val interstitial = Interstitial(activity!!, "YOUR_INTERSTITIAL_PLACEMENT_ID")

        val bannerView = BannerView(activity!!)
        bannerView.placementId = "YOUR_BANNER_PLACEMENT_ID"
        bannerView.bannerSize = BannerSize.BANNER
        view.findViewById<BannerView>(R.id.banner4).loadAd(BannerAdRequest())

        // Loading starts here, so isAdLoaded can already be true by the time an image is tapped.
        interstitial.loadAd()

        view.findViewById<ImageView>(R.id.ivtokenmining1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // With an ad loaded, key "0" is opened from the ad-closed callback registered
                // below rather than straight away.
                if (interstitial.isAdLoaded)
                {
                    interstitial.showAd()
                    if (interstitial.isAdLoaded)
                    {
                        interstitial.showAd()

                        interstitial.setOnAdClosedCallback(object : OnAdClosed {

                            override fun onAdClosed() {
                                getchild("0")
                            }
                        })

                    }
                } else {
                    // No ad is ready, so the link is fetched at once.
                    getchild("0")
                }

            }
        })

        // Follows the same ad-then-open flow as the first image, but for key "1".
        view.findViewById<ImageView>(R.id.ivtokenmining2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                if (interstitial.isAdLoaded)
                {
                    interstitial.showAd()
                    if (interstitial.isAdLoaded)
                    {
                        interstitial.showAd()

                        interstitial.setOnAdClosedCallback(object : OnAdClosed {

                            override fun onAdClosed() {

                                getchild("1")

                            }
                        })

                    }
                } else {
                    getchild("1")
                }

            }
        })

    }


    /**
     * Reads Tokenmining/<childKey> a single time, for example getchild("1") reads Tokenmining/1.
     * The listener fires one callback and is then removed.
     */
    fun getchild(childKey: String){
        FirebaseDatabase.getInstance().getReference("Tokenmining").child(childKey).addListenerForSingleValueEvent(object :
            ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
                // The toast is shown only while an activity is attached to give it a context.
                activity?.let { Toast.makeText(it, "Data loading Failed", Toast.LENGTH_SHORT).show() }
            }

            override fun onDataChange(p0: DataSnapshot) {
                // Nothing opens once the fragment has left its activity
                if (activity == null) return
                // If the child does not exist, getValue() returns null, and Kotlin's toString()
                // then turns it into the text "null".
                webviewurl = p0.getValue().toString()
                // Both globals are written before startActivity, so they hold this key's values
                // when the Webview starts.
                unlimitedtoken = true

                startActivity(Intent(activity!!, Webview::class.java))

            }
        })

    }

}
