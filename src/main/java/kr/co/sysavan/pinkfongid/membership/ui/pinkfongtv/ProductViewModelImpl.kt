/*
 * The view model for the Ptv product screen loads, syncs and buys products through the use case.
 * Each use case call runs on the IO dispatcher inside viewModelScope, and results go out through
 * the base class's observable fields. Page loads and syncs both pass through handleProduct and
 * handleNotice, which rebuild the bundle list and the notices. purchaseWithCheck reads that list
 * to route a chosen product to a direct purchase, a warning dialog, a blocking dialog or a
 * message. refreshAndPurchase chains these steps: it syncs, rebuilds the list, finds the product
 * by sku and runs the check.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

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
import kr.co.sysavan.pinkfongid.membership.data.hasAnySubsInOtherId
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel

/**
 * ioDispatcher defaults to Dispatchers.IO but is a constructor parameter, so callers can supply
 * another dispatcher for the blocking use case calls.
 */
class ProductViewModelImpl(
    private val useCase: ProductUseCase,
    private val caseHandler: ProductCaseHandler<Product.Ptv>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
): ProductViewModel<Product.Ptv>(useCase) {

    override fun purchaseWithCheck(
        bundle: ProductBundle<Product.Ptv>,
        bundleList: List<ProductBundle<Product.Ptv>>,
    ) {
        // With no bundles there is nothing to check against, so only a message is shown and no
        // purchase or dialog field is set.
        if(bundleList.isEmpty()){
            _resMessage.value = R.string.membership_item_unavailable
            return
        }
        val product = bundle.product
        val list = bundleList.map { it.product }
        // The handler gets the chosen bundle plus the plain products of every bundle, and exactly
        // one branch below publishes a result.
        val answer = caseHandler.check(bundle, list)
        when(answer){
            is ProductCaseHandler.Answer.Possible -> {
                _purchase.value = product
            }
            is ProductCaseHandler.Answer.Warning -> {
                // Warning and Impossible copy the handler's status onto the product object itself
                // before publishing it, so the dialog can read it; the same object is still
                // referenced from the bundle list.
                product.purchaseStatus = answer.purchaseStatus
                _purchasableDialog.value = product
            }
            is ProductCaseHandler.Answer.Impossible -> {
                product.purchaseStatus = answer.purchaseStatus
                _unPurchasableDialog.value = product
            }
            is ProductCaseHandler.Answer.Error -> {
                //error message
                _resMessage.value = R.string.membership_item_unavailable
            }
        }
    }

    override fun purchase(request: PurchaseRequest) {
        // Only Google subscription requests are accepted; any other type throws
        // IllegalArgumentException before a coroutine is launched.
        require(request is PurchaseRequest.Google.Subs)
        viewModelScope.launch {
            _progress.value = true
            val res: Result<ProductPage> = withContext(ioDispatcher){
                useCase.purchase(request)
            }
            // Progress is cleared before the result is examined, so it goes off on success and on
            // error alike.
            _progress.value = false
            when(res){
                is Result.Success -> {
                    val state = res.state
                    // A Success with a non-null state still counts as a failure and is published
                    // as an error; only a null state refreshes the list.
                    when(state){
                        //logic success status
                        null -> {
                            require(res.data is ProductPage.Ptv)
                            val pageData: ProductPage.Ptv = res.data
                            val isSignInStatus = useCase.isLoggedIn()
                            // Unlike handleProduct, this path does not sort by order and does not
                            // turn null products into an empty list, so the list can become null
                            // here.
                            _productList.value = pageData.products?.map {
                                ProductBundle.Ptv(it, isSignInStatus)
                            }
                        }
                        else -> {
                            _error.value = state
                        }
                    }
                }
                is Result.Error -> {
                    _error.value = res.error
                }
            }
        }
    }

    override fun loginAndPurchase(product: Product) {
        // Throws ClassCastException when the product is not a Ptv.
        _purchaseAfterLogin.value = product as Product.Ptv
    }

    override fun refreshAndPurchase(sku: String) {
        viewModelScope.launch {
            _progress.value = true
            val result = withContext(ioDispatcher){
                useCase.sync()
            }
            _progress.value = false
            when(result){
                is Result.Success -> {
                    require(result.data is ProductPage.Ptv)
                    val pageData: ProductPage.Ptv = result.data
                    _banner.value = pageData.header
                    handleProduct(pageData.products)
                    handleNotice(pageData.notices ?: emptyList())
                    // This reads back the list that handleProduct set just above, so the sku
                    // search runs on the freshly synced products.
                    val bundleList = productList.value ?: return@launch
                    // find the product with the requested sku
                    val productBundle = bundleList.firstOrNull {
                        // Products with no inApp never match, because null is never equal to the
                        // given sku.
                        it.product.inApp?.sku == sku
                    }
                    // An unknown sku ends the flow silently, with no message or dialog.
                    if(productBundle == null) return@launch
                    purchaseWithCheck(productBundle, bundleList)
                }
                is Result.Error -> {
                    // On failure the banner, products and notices are cleared rather than kept, so
                    // the screen shows an empty page.
                    _banner.value = null
                    handleProduct(null)
                    handleNotice(emptyList())
                }
            }
        }
    }

    override fun refreshPage() {
        viewModelScope.launch {
            val res = withContext(ioDispatcher){
                useCase.getPage()
            }
            when(res){
                is Result.Success -> {
                    require(res.data is ProductPage.Ptv)
                    val data: ProductPage.Ptv = res.data
                    _banner.value = data.header
                    handleProduct(data.products)
                    handleNotice(data.notices ?: emptyList())
                    val currentProducts = productList.value?.map { it.product }
                    // The login message depends on the list just rebuilt above; unlike
                    // handleSyncWhenSuccess, no success message is set here.
                    if(currentProducts.hasAnySubsInOtherId()){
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

    private fun handleProduct(products: List<Product.Ptv>?){
        // Null or empty input yields an empty list, never null. Otherwise the products are sorted
        // ascending by order, so orders 3, 1, 2 become 1, 2, 3. Each product is wrapped with a
        // login state read once for the whole list.
        _productList.value = if(products.isNullOrEmpty()) {
            emptyList()
        } else {
            val isSignIn = useCase.isLoggedIn()
            products.sortedBy { it.order }.map {
                ProductBundle.Ptv(it, isSignIn)
            }
        }
    }

    private fun handleNotice(notices: List<Notice>) {
        _noticeList.value = notices
    }

    override fun sync() {
        viewModelScope.launch {
            _progress.value = true
            val res = withContext(ioDispatcher){
                useCase.sync()
            }
            _progress.value = false
            when(res){
                is Result.Success -> {
                    handleSyncWhenSuccess(res)
                }
                is Result.Error -> {
                    // ignore detail error information
                    _resMessage.value = R.string.restore_all_fail
                }
            }
        }
    }

    override fun sync(tryCount: Int) {
        // Throws IllegalArgumentException when tryCount is zero or negative.
        require(tryCount > 0) { "value must be greater than 1." }
        viewModelScope.launch {
            _progress.value = true
            val res = withContext(ioDispatcher) {
                useCase.sync()
            }
            _progress.value = false
            when (res) {
                is Result.Success -> {
                    handleSyncWhenSuccess(res)
                }
                is Result.Error -> {
                    // With MAX_RETRY at 5, a failure at tryCount 4 publishes the error with 5 for
                    // the next attempt. A failure at tryCount 5 or more publishes retryOver
                    // instead.
                    when (tryCount >= MAX_RETRY) {
                        true -> {
                            // retries used up
                            _retryOver.value = null
                        }
                        false -> {
                            // offer another retry with the next attempt count
                            _restoreError.value = Pair(res.error, tryCount + 1)
                        }
                    }
                }
            }
        }
    }

    /**
     * Both sync overloads share this method, and it always ends by setting exactly one message:
     * the login notice when hasAnySubsInOtherId holds, otherwise the restore success text.
     */
    private fun handleSyncWhenSuccess(res: Result.Success<ProductPage>) {
        require(res.data is ProductPage.Ptv)
        val data: ProductPage.Ptv = res.data
        _banner.value = data.header
        handleProduct(data.products)
        handleNotice(data.notices ?: emptyList())
        val currentProducts = productList.value?.map { it.product }
        if(currentProducts.hasAnySubsInOtherId()){
            _resMessage.value = R.string.require_login_when_has_total_subs
        } else {
            _resMessage.value = R.string.restore_all_success
        }
    }

    override fun login(activity: Activity, requestCode: Int) {
        viewModelScope.launch {
            // The result of login is not examined, and nothing is published from it.
            useCase.login(LoginRequest(activity, requestCode))
        }
    }

    companion object {
        /**
         * The last attempt count at which sync(tryCount) still offers another retry; failures from
         * this count upward end retrying.
         */
        private const val MAX_RETRY = 5
    }
}
