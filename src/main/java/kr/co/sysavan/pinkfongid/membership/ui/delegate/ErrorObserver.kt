package kr.co.sysavan.pinkfongid.membership.ui.delegate

import androidx.lifecycle.Observer

import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.ui.dialog.StateDialogFactory

/**
 * Shows the state dialog for an error; Retry restarts sync through ErrorCaseHandler.
 */
internal class ErrorObserver(private val helper: MembershipActivityLiveDataHelperImpl<*>) : Observer<State> {
    override fun onChanged(state: State?) {
        // LiveData can deliver null, and nothing is shown then.
        state ?: return
        // A new handler is made per error, bound to this helper's activity.
        StateDialogFactory.show(StateDialogFactory.Params(helper.activity, state, ErrorCaseHandler(helper)))
    }
}
