package kr.co.sysavan.pinkfongid.membership.ui.delegate

import androidx.lifecycle.Observer

import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.ui.dialog.StateDialogFactory

/**
 * Shows the state dialog for a failed restore; Retry syncs again with the pair's try count.
 */
internal class RestoreErrorObserver(private val helper: MembershipActivityLiveDataHelperImpl<*>) :
    Observer<Pair<State, Int>> {
    override fun onChanged(error: Pair<State, Int>?) {
        // A null pair shows nothing. tryCount goes to the handler unchanged.
        val (state, tryCount) = error ?: return
        StateDialogFactory.show(
            StateDialogFactory.Params(helper.activity, state, RestoreErrorCaseHandler(helper, tryCount))
        )
    }
}
