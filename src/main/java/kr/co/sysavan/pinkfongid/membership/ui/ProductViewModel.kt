/*
 * Abstract base view model for a membership product screen, generic over the product type it
 * sells. The pre-live flag and the rg token are not stored here but read from and written to the
 * ProductUseCase on each access. Each piece of screen data or signal is a pair: a mutable holder
 * that subclasses and helpers post into, and a read-only LiveData view of it that the UI observes.
 * Banner, products and notices use MutableLiveData, while progress, messages, purchase requests,
 * errors and dialogs use SingleLiveEvent.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Banner
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.util.SingleLiveEvent
import kr.co.sysavan.pinkfongid.membership.util.performActionWithFreshTokens

abstract class ProductViewModel<T : Product>(
    private val useCase: ProductUseCase
) : ViewModel(), MembershipPage<T> {

    /**
     * Getter and setter go straight to the use case, so the value lives wherever the use case
     * keeps it and survives this view model.
     */
    override var isPreLiveMode: Boolean
        get() = useCase.isPreLiveMode()
        set(value) {
            useCase.setPreLiveMode(value)
        }

    override val rgToken: String?
        get() = useCase.getRgToken()

    /**
     * Answers the signed-in user's fresh access token, or null when signed out or the refresh
     * fails.
     */
    fun accessToken(callback: (String?) -> Unit) {
        // viewModelScope runs on the main dispatcher, so the callback runs on the main thread. If
        // the view model is cleared before the refresh returns, the coroutine is cancelled and the
        // callback may never run.
        viewModelScope.launch {
            val result = MembershipManager.pinkfongId.performActionWithFreshTokens()
            // A failed refresh is reported as null, the same as being signed out, so callers
            // cannot tell the two apart.
            callback(if (result.success) result.accessToken else null)
        }
    }

    val _banner = MutableLiveData<Banner>()
    val banner: LiveData<Banner> = _banner

    val _productList = MutableLiveData<List<ProductBundle<T>>>()
    val productList: LiveData<List<ProductBundle<T>>> = _productList

    protected val _noticeList = MutableLiveData<List<Notice>>()
    val noticeList: LiveData<List<Notice>> = _noticeList

    val _progress = SingleLiveEvent<Boolean>()
    val progress: LiveData<Boolean> = _progress

    val _message = SingleLiveEvent<String>()
    val message: LiveData<String> = _message

    val _resMessage = SingleLiveEvent<Int>()
    val resMessage: LiveData<Int> = _resMessage

    protected val _purchase = SingleLiveEvent<@UnsafeVariance T>()
    val purchase: LiveData<@UnsafeVariance T> = _purchase

    protected val _purchaseAfterLogin = SingleLiveEvent<@UnsafeVariance T>()
    val purchaseAfterLogin: LiveData<@UnsafeVariance T> = _purchaseAfterLogin

    val _restoreError = SingleLiveEvent<Pair<State, Int>>()
    val restoreError: LiveData<Pair<State, Int>> = _restoreError

    val _retryOver = SingleLiveEvent<Any>()
    val retryOver: LiveData<Any> = _retryOver

    val _error = SingleLiveEvent<State>()
    val error: LiveData<State> = _error

    protected val _purchasableDialog = SingleLiveEvent<@UnsafeVariance T>()
    val purchasableDialog: LiveData<@UnsafeVariance T> = _purchasableDialog

    protected val _unPurchasableDialog = SingleLiveEvent<@UnsafeVariance T>()
    val unPurchasableDialog: LiveData<@UnsafeVariance T> = _unPurchasableDialog
}
