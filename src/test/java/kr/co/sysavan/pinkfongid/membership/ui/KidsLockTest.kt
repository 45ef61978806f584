/*
 * Drives the kids lock dialog as a user would, and checks that MembershipManager.showKidsLock
 * reports a right answer as success and a wrong answer or Cancel as failure. The answering helper
 * is shared with the product page tests, which reach purchases and terms links only through this
 * lock.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.TestEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Answers the kids lock on screen: the product of the two numbers in its question, or a wrong number. */
internal fun answerKidsLock(right: Boolean) {
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    assertTrue("kids lock shown", dialog.isShowing)
    // Takes the first two numbers in the dialog's message as the factors; for a question showing 7
    // and 8, a right answer writes 56 and a wrong one 57. Destructuring throws if the message
    // holds fewer than two numbers.
    val (a, b) = Regex("\\d+").findAll(shadowOf(dialog).message).map { it.value.toInt() }.toList()
    dialog.findViewById<EditText>(R.id.kidslock_answer).setText((a * b + if (right) 0 else 1).toString())
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Idling runs the dialog's dismissal and the chosen callback before the closed check.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue("kids lock closed", !dialog.isShowing)
}

@RunWith(RobolectricTestRunner::class)
class KidsLockTest {
    @Test
    fun rightAnswerRunsOnSuccessWrongOneOnFailure() {
        val host = TestEnv.host()
        val calls = mutableListOf<String>()
        MembershipManager.showKidsLock(host, { calls += "success" }, { calls += "failure" })
        answerKidsLock(right = true)
        MembershipManager.showKidsLock(host, { calls += "success" }, { calls += "failure" })
        answerKidsLock(right = false)
        // Cancel counts as a failure too.
        MembershipManager.showKidsLock(host, { calls += "success" }, { calls += "failure" })
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Each of the three calls reports exactly once, in the order they were shown.
        assertEquals(listOf("success", "failure", "failure"), calls)
    }
}
