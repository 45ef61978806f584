/*
 * Delivers each set value at most once: setValue raises a pending flag, and the wrapping observer
 * consumes it with compareAndSet before forwarding.
 */
package kr.co.sysavan.pinkfongid.membership.util

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveEvent<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (hasActiveObservers()) {
            // This only logs; registration still goes ahead. Because the first wrapper to run
            // clears the flag, later observers miss that value.
            Common.log("Multiple observers registered but only one will be notified of changes.")
        }

        super.observe(owner, object : Observer<T> {
            override fun onChanged(t: T?) {
                // Re-observing after a lifecycle restart replays the last value, but the flag is
                // already false, so the value is not delivered again.
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t)
                }
            }
        })
    }

    override fun setValue(t: T?) {
        pending.set(true)
        super.setValue(t)
    }

    @MainThread
    fun call() {
        // Fires the event with no payload, so observers receive null.
        setValue(null)
    }

    companion object {
        private val TAG = "SingleLiveEvent"
    }
}
