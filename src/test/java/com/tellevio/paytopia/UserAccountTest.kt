/*
 * Robolectric tests of the LoginSignup screen: signed-out and signed-in starts, sign-up and
 * log-in. Tests set up state through AppTestBase helpers and the in-memory FirebaseAuth stub,
 * drive the activity's views by id, then check fragments, field errors, toasts, dialogs, the next
 * started activity and the stored tree. The time tests clear the shared cmiliseconds and steer
 * SntpResponder first, so only an answer to this start can fill it. signUp builds on loginForm,
 * which waits for the login fragment before any sign-up field is touched.
 */
package com.tellevio.paytopia

import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.tellevio.paytopia.fragments.LoginSignupfrag
import com.tellevio.paytopia.fragments.Loginfrag
import com.tellevio.paytopia.fragments.Signupfrag
import com.tellevio.paytopia.stubs.SntpResponder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class UserAccountTest : AppTestBase() {

    private fun LoginSignup.shown() = supportFragmentManager.findFragmentById(R.id.loginsignupframe)

    /** LoginSignup as a signed-out user finds it: the login form, once the time has arrived. */
    private fun loginForm(): LoginSignup {
        val activity = start(LoginSignup::class.java)
        waitUntil { activity.shown() is Loginfrag }
        return activity
    }

    /** Fills in the sign-up form, opened from the login form's "create account", and sends it. */
    private fun signUp(name: String, email: String, code: String, password: String, confirm: String): LoginSignup {
        val activity = loginForm()
        // Opens the sign-up fragment first; the et_signup_* fields typed into below exist only
        // once it shows.
        click(activity.findViewById(R.id.createaccount))
        activity.type(R.id.et_signup_name, name)
        activity.type(R.id.et_signup_email, email)
        activity.type(R.id.referral_code_signup, code)
        activity.type(R.id.et_signup_password, password)
        activity.type(R.id.et_signup_confirmpassword, confirm)
        click(activity.findViewById(R.id.btn_signup))
        return activity
    }

    private fun account(email: String = "bob@example.com") {
        // The stub runs the creation as a posted task that also signs the new user in, so idle
        // must come before signOut; in the other order the posted task would sign the user back
        // in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret12")
        idle()
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun signedOutStartAsksTheTimeServerThenShowsLoginFormOverFirstPage() {
        // Cleared so the check below proves this start stored a time; left empty, toLong would
        // throw NumberFormatException and fail the test.
        cmiliseconds = ""
        val activity = loginForm()
        assertTrue(cmiliseconds.toLong() > 0)
        activity.onBackPressed()
        idle()
        assertTrue(activity.shown() is LoginSignupfrag)
        click(activity.findViewById(R.id.btn_signup_firstpage))
        assertTrue(activity.shown() is Signupfrag)
    }

    @Test
    fun startWithoutTheTimeClosesTheDialogAndSaysWhy() {
        cmiliseconds = ""
        SntpResponder.refuseForTests()
        start(LoginSignup::class.java)
        // Awaited rather than read at once, since the refusal reaches the app asynchronously; the
        // dialog must be gone afterwards.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Unable to get the time. Check your connection.", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun startLeftBeforeTheTimeArrivesStopsWaitingForIt() {
        cmiliseconds = ""
        SntpResponder.holdForTests(true)
        // setup() then destroy() at once ends the activity while the held time request is still
        // unanswered.
        Robolectric.buildActivity(LoginSignup::class.java).setup().destroy()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        SntpResponder.holdForTests(false)
        waitUntil { cmiliseconds.length > 1 }
        // Gives work started by the late answer 300 ms of wall time to schedule itself before idle
        // runs what is due.
        Thread.sleep(300)
        idle() // a timer still running would now open the login form on the destroyed activity
    }

    @Test
    fun signedInNewDayResetsTaskPositionsThenOpensHome() {
        val uid = signedInUser()
        // A date long past, so it differs from today() and the start counts as a new day;
        // positions 5 and 3 are non-zero so each reset shows.
        write("Users/$uid/currentdate", "01/01/2000")
        write("Users/$uid/shortlinkwalltaskposition", 5)
        write("Users/$uid/watchtoearntaskposition", 3)
        val activity = start(LoginSignup::class.java)
        assertNull(activity.findViewById(R.id.btn_login_firstpage))
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Home::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Read back as Long, since the database stub stores whole numbers as Long.
        assertEquals(0L, read("Users/$uid/shortlinkwalltaskposition"))
        assertEquals(0L, read("Users/$uid/watchtoearntaskposition"))
        assertEquals(today(), read("Users/$uid/currentdate"))
    }

    @Test
    fun signedInSameDayKeepsTaskPositions() {
        val uid = signedInUser()
        write("Users/$uid/shortlinkwalltaskposition", 5)
        val activity = start(LoginSignup::class.java)
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Home::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(5L, read("Users/$uid/shortlinkwalltaskposition"))
    }

    @Test
    fun signUpWritesTheUserTheReferralCodeAndTheReferrersList() {
        // A 28-character uid like those the auth stub makes; its Refferlist already holds key 1,
        // so the new code is expected under key 2.
        val referrer = "R".repeat(28)
        write("ReferralCodelist/Refe1234", referrer)
        write("Users/$referrer/Refferlist/1", "Eddy1234")
        val activity = signUp("Maria Lopez", "maria@example.com", "Refe1234", "secret12", "secret12")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Signup Success" }
        val uid = FirebaseAuth.getInstance().uid!!
        // First four letters of the name plus the first four of the uid, e.g. "Mari" + "aB3x"
        // gives the 8-character "MariaB3x".
        val code = "Mari" + uid.substring(0, 4)
        assertEquals(mapOf("Points" to 50L, "Taskcounter" to 0L, "Email" to "maria@example.com", "Name" to "Maria Lopez",
            "Referredby" to "Refe1234", "Referralcode" to code, "shortlinkwalltaskposition" to 0L,
            "watchtoearntaskposition" to 0L), read("Users/$uid"))
        assertEquals(uid, read("ReferralCodelist/$code"))
        assertEquals(mapOf("1" to "Eddy1234", "2" to code), read("Users/$referrer/Refferlist"))
        assertEquals(LoginSignup::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun signUpShowsAnErrorOnEachWrongFieldAndCreatesNoAccount() {
        // Each field breaks one rule: "Ann" is 3 letters, referral "abc" is not 8 characters,
        // password "abc" is under 6 and "abd" differs from it; the email is valid.
        val activity = signUp("Ann", "ann@example.com", "abc", "abc", "abd")
        assertEquals("Name is too short", activity.findViewById<EditText>(R.id.et_signup_name).error)
        assertEquals("Enter 8 digit referral code.", activity.findViewById<EditText>(R.id.referral_code_signup).error)
        assertEquals("Minimum 6 character.", activity.findViewById<EditText>(R.id.et_signup_password).error)
        assertEquals("Password doesn't match", activity.findViewById<EditText>(R.id.et_signup_confirmpassword).error)
        assertNull(FirebaseAuth.getInstance().uid)
    }

    @Test
    fun signUpThatFailsClosesTheDialogAndSaysWhy() {
        account()
        val activity = signUp("Maria Lopez", "bob@example.com", "Refe1234", "secret12", "secret12")
        assertEquals("Signup Failed: The email address is already in use.", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The stub consumes this flag only in signInWithEmailAndPassword; a fresh address is typed
        // so the duplicate-email error cannot show instead.
        FirebaseAuth.failNextSignInForTests()
        activity.type(R.id.et_signup_email, "maria@example.com")
        click(activity.findViewById(R.id.btn_signup))
        assertEquals("Signup Failed: A network error has occurred.", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun logInSignsInAndRestartsLoginSignup() {
        account()
        val activity = loginForm()
        activity.type(R.id.et_login_email, "bob@example.com")
        activity.type(R.id.et_login_password, "secret12")
        click(activity.findViewById(R.id.btn_login))
        assertTrue(FirebaseAuth.getInstance().uid!!.length == 28)
        assertEquals(LoginSignup::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun logInWithTooShortOrWrongPasswordLeavesTheForm() {
        account()
        val activity = loginForm()
        activity.type(R.id.et_login_email, "bob@example.com")
        // "secr" has 4 characters and "wrongpass" is not the account's secret12; each must leave
        // nobody signed in, no started activity and the login form showing.
        for (password in listOf("secr", "wrongpass")) {
            activity.type(R.id.et_login_password, password)
            click(activity.findViewById(R.id.btn_login))
            assertNull(FirebaseAuth.getInstance().uid)
            assertNull(shadowOf(activity).nextStartedActivity)
            assertTrue(activity.shown() is Loginfrag)
        }
    }
}
