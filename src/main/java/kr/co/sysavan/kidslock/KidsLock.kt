package kr.co.sysavan.kidslock

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import androidx.annotation.VisibleForTesting
import kotlin.random.Random
import kr.co.sysavan.pinkfongid.membership.R

/**
 * Parental gate: asks a multiplication a young child can't work out (a new one on every show).
 * The right answer runs [onSuccess]; a wrong answer, Cancel, Back or an outside tap runs
 * [onFailure]. Either way the dialog closes first, and the callback runs once it is dismissed.
 */
class KidsLock @JvmOverloads constructor(
    private val context: Context,
    private val onSuccess: (() -> Unit)?,
    private val onFailure: (() -> Unit)? = null
) {
    /** The expected answer of the question last shown. */
    @VisibleForTesting
    internal var answer = 0
        private set

    fun show() {
        // left is 12..39 and right 3..9, since upper bounds are exclusive. So the answer lies in
        // 36..351, e.g. 17 × 6 = 102.
        val left = Random.nextInt(12, 40)
        val right = Random.nextInt(3, 10)
        answer = left * right
        // The dialog compares against this local copy, so a later show() that changes answer
        // leaves an open dialog unchanged.
        val expected = answer
        var solved = false

        val input = EditText(context).apply {
            id = R.id.kidslock_answer
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        AlertDialog.Builder(context)
            .setTitle(R.string.kidslock_title)
            .setMessage(context.getString(R.string.kidslock_question, left, right))
            .setView(input)
            .setPositiveButton(R.string.kidslock_ok) { _, _ ->
                solved = input.text.toString().trim() == expected.toString()
            }
            .setNegativeButton(R.string.kidslock_cancel, null)
            .setOnDismissListener {
                // Dismiss comes after the positive button's listener, so solved is already set.
                // Every other way of closing leaves it false.
                if (solved) onSuccess?.invoke() else onFailure?.invoke()
            }
            .show()
    }
}
