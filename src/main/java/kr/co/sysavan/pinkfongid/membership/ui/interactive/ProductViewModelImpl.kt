/*
 * Drives a product purchase screen for interactive products, turning results from ProductUseCase
 * into values on the base view model's observable fields: the product list, banner, notices,
 * progress, messages, errors and dialog triggers. Loading calls (refreshPage, sync,
 * refreshAndPurchase) fetch a ProductPage on ioDispatcher and pass its products through
 * handleProduct, which sorts them and wraps them in bundles. purchaseWithCheck asks caseHandler
 * whether a chosen bundle may be bought against the current list and routes the answer to a
 * purchase, a dialog or a message. Each network call raises the progress flag first and clears it
 * on both result branches.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.app.Activity
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInOtherId
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.domain.OwnedItemDeletable
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel

/**
 * ioDispatcher defaults to Dispatchers.IO and can be replaced, for example by a test dispatcher,
 * so that use-case calls run where the caller chooses.
 */
class ProductViewModelImpl(
    private val useCase: ProductUseCase,
    private val caseHandler: ProductCaseHandler<Product.Interactive>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ProductViewModel<Product.Interactive>(useCase) {

    override fun purchaseWithCheck(bundle: ProductBundle<Product.Interactive>, bundleList: List<ProductBundle<Product.Interactive>>) {
        // With an empty list the case handler is never consulted and only the unavailable message
        // is shown.
        if (bundleList.isEmpty()) {
            _resMessage.value = R.string.membership_item_unavailable
            return
        }

        val products = bundleList.map { it.product }
        // The handler sees the plain products, not the bundles, so it judges by product data and
        // not by the login flag held in each bundle.
        when (val answer = caseHandler.check(bundle, products)) {
            is ProductCaseHandler.Answer.Possible -> {
                // 그냥 바로 결제하게
                _purchase.value = bundle.product
            }
            is ProductCaseHandler.Answer.Warning -> {
                val product = bundle.product
                // The answer's status is written onto the shared product object before it is
                // emitted, so the dialog observer reads the status that caused it.
                product.purchaseStatus = answer.purchaseStatus
                _purchasableDialog.value = product
            }
            is ProductCaseHandler.Answer.Impossible -> {
                val product = bundle.product
                product.purchaseStatus = answer.purchaseStatus
                _unPurchasableDialog.value = product
            }
            is ProductCaseHandler.Answer.Error -> {
                _resMessage.value = R.string.membership_item_unavailable
            }
        }
    }

    override fun purchase(request: PurchaseRequest) {
        // Progress is raised synchronously, before the coroutine starts, so the indicator shows at
        // once.
        _progress.value = true

        viewModelScope.launch {
            // The purchase runs on ioDispatcher, while the result is handled back on the
            // viewModelScope dispatcher where the fields are set.
            when (val result = withContext(ioDispatcher) { useCase.purchase(request) }) {
                is Result.Success -> {
                    _progress.value = false

                    if (result.state == null) {
                        // A successful purchase with no state carries a fresh page that replaces
                        // the product list through handleProduct. A non-null state goes to the
                        // error stream instead, and the list is left as it was.
                        require(result.data is ProductPage.Interactive)
                        val products = result.data.products
                        handleProduct(products)
                    } else {
                        _error.value = result.state
                    }
                }
                is Result.Error -> {
                    _progress.value = false
                    _error.value = result.error
                }
            }
        }
    }

    override fun loginAndPurchase(product: Product) {
        // The cast throws ClassCastException for any product that is not Product.Interactive.
        _purchaseAfterLogin.value = product as Product.Interactive
    }

    /**
     * Runs a full sync and then, if a product whose inApp sku equals sku is found in the refreshed
     * list, starts the purchase check for it.
     */
    override fun refreshAndPurchase(sku: String) {
        viewModelScope.launch {
            _progress.value = true

            when (val result = withContext(ioDispatcher) { useCase.sync() }) {
                is Result.Success -> {
                    _progress.value = false

                    require(result.data is ProductPage.Interactive)
                    val data = result.data
                    _banner.value = data.header
                    handleProduct(data.products)
                    handleNotice(data.notices ?: emptyList())

                    // Both early returns end silently with no message: a missing list, or no
                    // product matching the sku (or a null inApp).
                    val products = productList.value ?: return@launch
                    val product = products.map { it.product }.firstOrNull { it.inApp?.sku == sku } ?: return@launch
                    // The bundle is rebuilt with the current login state, and the whole refreshed
                    // list is passed so that caseHandler compares against fresh data.
                    purchaseWithCheck(ProductBundle.Interactive(product, useCase.isLoggedIn()), products)
                }
                is Result.Error -> {
                    _progress.value = false

                    // On failure the banner, products and notices are all cleared rather than left
                    // stale; handleProduct(null) yields an empty list.
                    _banner.value = null
                    handleProduct(null)
                    handleNotice(emptyList())
                }
            }
        }
    }

    /**
     * Unlike sync, this path sets no progress flag and shows no failure message.
     */
    override fun refreshPage() {
        viewModelScope.launch {
            when (val result = withContext(ioDispatcher) { useCase.getPage() }) {
                is Result.Success -> {
                    require(result.data is ProductPage.Interactive)
                    val data = result.data
                    _banner.value = data.header
                    handleProduct(data.products)
                    handleNotice(data.notices ?: emptyList())

                    val products = productList.value?.map { it.product }
                    if (products.hasTotalSubsInOtherId()) {
                        _resMessage.value = R.string.require_login_when_has_total_subs
                    }
                }
                is Result.Error -> {
                    _banner.value = null
                    handleProduct(null)
                    handleNotice(emptyList())
                }
            }
        }
    }

    /**
     * Null and empty input both give an empty list. Otherwise products are sorted ascending by
     * order, so orders 3, 1, 2 come out as 1, 2, 3, and isLoggedIn is read once so every bundle
     * carries the same login flag.
     */
    private fun handleProduct(products: List<Product.Interactive>?) {
        _productList.value = if (products.isNullOrEmpty()) {
            listOf()
        } else {
            val isLogin = useCase.isLoggedIn()
            products.sortedBy { it.order }.map { ProductBundle.Interactive(it, isLogin) }
        }
    }

    private fun handleNotice(notices: List<Notice>) {
        _noticeList.value = notices
    }

    override fun sync() {
        viewModelScope.launch {
            _progress.value = true

            when (val result = withContext(ioDispatcher) { useCase.sync() }) {
                is Result.Success -> {
                    _progress.value = false
                    handleSyncWhenSuccess(result)
                }
                is Result.Error -> {
                    _progress.value = false
                    _resMessage.value = R.string.restore_all_fail
                }
            }
        }
    }

    /**
     * tryCount must be at least 1, or require throws before anything is launched.
     */
    override fun sync(tryCount: Int) {
        require(tryCount > 0) { "value must be greater than 1." }

        viewModelScope.launch {
            _progress.value = true
            when (val result = withContext(ioDispatcher) { useCase.sync() }) {
                is Result.Success -> {
                    _progress.value = false
                    handleSyncWhenSuccess(result)
                }
                is Result.Error -> {
                    _progress.value = false

                    // The count is compared before it is incremented: a failure at tryCount 4
                    // emits the error paired with 5, and a failure at 5 reaches MAX_RETRY and
                    // emits on _retryOver instead.
                    if (tryCount >= MAX_RETRY) {
                        _retryOver.value = null
                    } else {
                        _restoreError.value = result.error to tryCount + 1
                    }
                }
            }
        }
    }

    /**
     * Shared by both sync overloads; require throws IllegalArgumentException if the page is not
     * the interactive kind.
     */
    private fun handleSyncWhenSuccess(result: Result.Success<ProductPage>) {
        // 성공한 경우
        require(result.data is ProductPage.Interactive)
        val data = result.data
        _banner.value = data.header
        handleProduct(data.products)
        handleNotice(data.notices ?: emptyList())

        val products = productList.value?.map { it.product }
        // The total-subscription notice takes priority, so the restore-success message is shown
        // only when that check is false.
        if (products.hasTotalSubsInOtherId()) {
            _resMessage.value = R.string.require_login_when_has_total_subs
        } else {
            _resMessage.value = R.string.restore_all_success
        }
    }

    override fun login(activity: Activity, requestCode: Int) {
        // The login call is made on the viewModelScope dispatcher, not ioDispatcher, and its
        // result is not used here.
        viewModelScope.launch {
            useCase.login(LoginRequest(activity, requestCode))
        }
    }

    fun deleteOwnedItemsWithConsume(sku: String) {
        // The is-check smart-casts useCase, and this works because it is a private val; only the
        // Google variant offers consuming deletion.
        if (useCase is OwnedItemDeletable.Google) {
            _progress.value = true
            viewModelScope.launch {
                when (val result = withContext(ioDispatcher) { useCase.deleteOwnedItemsWithConsume(sku) }) {
                    is Result.Success -> {
                        _progress.value = false
                        _message.value = "성공했어용\n " + result.data
                    }
                    is Result.Error -> {
                        _progress.value = false
                        _message.value = "삭제실패했어용 " + result.error
                    }
                }
            }
        } else {
            _message.value = "아마존은 지원안해여 ㅎㅎ"
        }
    }

    fun deleteOwnedItems() {
        // Any OwnedItemDeletable variant is accepted here, unlike the Google-only check above, and
        // every other use case gets a fixed text message with no progress change.
        if (useCase is OwnedItemDeletable) {
            _progress.value = true
            viewModelScope.launch {
                when (val result = withContext(ioDispatcher) { useCase.deleteOwnedItems() }) {
                    is Result.Success -> {
                        _progress.value = false
                        _message.value = "성공했어용\n " + result.data
                    }
                    is Result.Error -> {
                        _progress.value = false
                        _message.value = "삭제실패했어용 " + result.error
                    }
                }
            }
        } else {
            _message.value = "개발자 잘못이에여. 개발자에게 제보해주세여"
        }
    }

    companion object {
        /**
         * Upper bound of tries for sync(tryCount); reaching it stops the restore-error cycle.
         */
        private const val MAX_RETRY = 5
    }
}
