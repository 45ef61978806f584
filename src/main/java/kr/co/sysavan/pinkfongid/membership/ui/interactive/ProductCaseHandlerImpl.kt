/*
 * Decides whether an interactive product may be bought and returns an Answer: Possible, Warning or
 * Impossible with a status value, or Error. check first runs the shared early exits and then
 * requires a non-null inApp. It then routes by whether the product list has a total subscription,
 * to OwnedTotalSubsCase or AbsentTotalSubsCase. Each case splits by product kind, then by login,
 * purchase state and the id the item is bound to. Neither case object holds state, so each is
 * created once per handler and reused.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.Product.Interactive.PurchasableStatus.PurchasedNcItemByOtherPidButCanPurchase
import kr.co.sysavan.pinkfongid.membership.data.Product.Interactive.PurchasableStatus.RequireLoginWhenPurchaseTotalSubs
import kr.co.sysavan.pinkfongid.membership.data.Product.Interactive.PurchasableStatus.SubscribedTotalSubsButCanPurchase
import kr.co.sysavan.pinkfongid.membership.data.Product.Interactive.PurchasableStatus.SubscribedTotalSubsByOtherPidButCanPurchase
import kr.co.sysavan.pinkfongid.membership.data.Product.Interactive.PurchasableStatus.UnSubscribedSubsRequireLogin
import kr.co.sysavan.pinkfongid.membership.data.Product.Interactive.UnPurchasableStatus.AlreadyPurchased
import kr.co.sysavan.pinkfongid.membership.data.Product.Interactive.UnPurchasableStatus.AlreadySubscribed
import kr.co.sysavan.pinkfongid.membership.data.Product.Interactive.UnPurchasableStatus.PurchasedNcItemByOtherPidAndRequireLogin
import kr.co.sysavan.pinkfongid.membership.data.Product.Interactive.UnPurchasableStatus.SubscribedTotalSubsByOtherPid
import kr.co.sysavan.pinkfongid.membership.data.Product.Interactive.UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin
import kr.co.sysavan.pinkfongid.membership.data.hasNcItemInOtherId
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubs
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInCurrentId
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInOtherId
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler.Answer

class ProductCaseHandlerImpl : ProductCaseHandler<Product.Interactive> {

    private val ownedTotalSubsCase = OwnedTotalSubsCase()
    private val absentTotalSubsCase = AbsentTotalSubsCase()

    override fun check(
        bundle: ProductBundle<Product.Interactive>,
        products: List<Product.Interactive>
    ): ProductCaseHandler.Answer {

        // 공통 에러 처리
        handleUnnecessaryCheckState(bundle.product)?.let { return it }

        // A product without inApp data gives Error. Otherwise the list-wide hasTotalSubs picks the
        // case: when it is true, even an NcItem product goes to OwnedTotalSubsCase.
        return when (bundle.product.inApp) {
            null -> ProductCaseHandler.Answer.Error
            else -> when (products.hasTotalSubs()) {
                true -> ownedTotalSubsCase.check(bundle, products)
                false -> absentTotalSubsCase.check(bundle, products)
            }
        }
    }

    /**
     * Returns null when no shared rule applies, which lets check continue. isDifferentMarket is
     * tested first and gives a Warning even if another flag is also set; the other flags give
     * Impossible. Both use the product's purchaseStatus, and a null status turns either into
     * Error.
     */
    private fun handleUnnecessaryCheckState(product: Product.Interactive): ProductCaseHandler.Answer? {
        return when {
            product.isDifferentMarket() -> when (val value = product.purchaseStatus) {
                null -> ProductCaseHandler.Answer.Error
                else -> ProductCaseHandler.Answer.Warning(value)
            }
            (product.isScheduledSale() or
                    product.isReadyForDownUpGrade() or
                    product.isReadyForDownUpGradeFromOtherStore() or
                    product.isSubscribedFromOtherStores() or
                    product.isNotSupportedCountry()) -> when (val value = product.purchaseStatus) {
                null -> ProductCaseHandler.Answer.Error
                else -> ProductCaseHandler.Answer.Impossible(value)
            }
            else -> null
        }
    }

    /**
     * Rules for a list that has a total subscription; a product that is neither total subs nor
     * NcItem gets Error.
     */
    private class OwnedTotalSubsCase {
        fun check(
            bundle: ProductBundle<Product.Interactive>,
            products: List<Product.Interactive>
        ): Answer {
            return when {
                bundle.product.isTotalSubs() -> handleSubs(bundle, products)
                bundle.product.isNcItem() -> handleNcItem(bundle, products)
                else -> Answer.Error
            }
        }

        private fun handleSubs(
            bundle: ProductBundle<Product.Interactive>,
            products: List<Product.Interactive>
        ): Answer {
            return when (bundle.product.isSubscribed) {
                true -> handleSubscribedSubs(bundle)
                false -> handleUnSubscribedSubs(bundle, products)
            }
        }

        private fun handleSubscribedSubs(bundle: ProductBundle<Product.Interactive>): Answer {
            // Always Impossible. When logged out it gives the RequireLogin variant without
            // checking the binding; when logged in, isBindingCurrentId chooses AlreadySubscribed
            // over SubscribedTotalSubsByOtherPid.
            return when (bundle.isLoggedIn) {
                false -> Answer.Impossible(SubscribedTotalSubsByOtherPidAndRequireLogin.value)
                true -> when (bundle.product.isBindingCurrentId) {
                    false -> Answer.Impossible(SubscribedTotalSubsByOtherPid.value)
                    true -> Answer.Impossible(AlreadySubscribed.value)
                }
            }
        }

        private fun handleUnSubscribedSubs(
            bundle: ProductBundle<Product.Interactive>,
            products: List<Product.Interactive>
        ): Answer {
            // Example: a logged-in user with hasTotalSubsInOtherId true gets
            // Impossible(SubscribedTotalSubsByOtherPid) even if isMultiSubscribe is also true,
            // because that branch is tested first. Only a logged-in user with neither condition
            // gets Possible.
            return when (bundle.isLoggedIn) {
                false -> Answer.Warning(UnSubscribedSubsRequireLogin.value)
                true -> when {
                    products.hasTotalSubsInOtherId() -> {
                        Answer.Impossible(SubscribedTotalSubsByOtherPid.value)
                    }
                    bundle.product.isMultiSubscribe() -> when (val value = bundle.product.purchaseStatus) {
                        null -> Answer.Error
                        else -> Answer.Warning(value)
                    }
                    else -> Answer.Possible
                }
            }
        }

        private fun handleNcItem(
            bundle: ProductBundle<Product.Interactive>,
            products: List<Product.Interactive>
        ): Answer {
            // For an NcItem, isSubscribed is read as the item already being bought.
            return when (bundle.product.isSubscribed) {
                true -> handlePurchasedNcItem(bundle, products)
                false -> handleNotPurchasedNcItem(bundle, products)
            }
        }

        private fun handlePurchasedNcItem(
            bundle: ProductBundle<Product.Interactive>,
            products: List<Product.Interactive>
        ): Answer {
            // When logged out, an owned NcItem is AlreadyPurchased with no binding check. When
            // logged in, the current-id binding is tested before the other-id binding. The result
            // is Error only if the list has no total subs in another id and the item is bound to
            // neither id.
            return when (bundle.isLoggedIn) {
                false -> Answer.Impossible(AlreadyPurchased.value)
                true -> when {
                    products.hasTotalSubsInOtherId() -> {
                        when (bundle.product.isBindingNcItemByCurrentId()) {
                            true -> Answer.Impossible(AlreadyPurchased.value)
                            false -> Answer.Impossible(SubscribedTotalSubsByOtherPid.value)
                        }
                    }
                    else -> when {
                        bundle.product.isBindingNcItemByCurrentId() -> Answer.Impossible(
                            AlreadyPurchased.value
                        )
                        bundle.product.isBindingNcItemByOtherId() -> Answer.Impossible(
                            SubscribedTotalSubsByOtherPid.value
                        )
                        else -> Answer.Error
                    }
                }
            }
        }

        private fun handleNotPurchasedNcItem(
            bundle: ProductBundle<Product.Interactive>,
            products: List<Product.Interactive>
        ): Answer {
            // Never Possible. A logged-out user is blocked. A logged-in user gets
            // SubscribedTotalSubsButCanPurchase when hasTotalSubsInCurrentId holds, and the
            // OtherPid variant otherwise.
            return when (bundle.isLoggedIn) {
                false -> Answer.Impossible(SubscribedTotalSubsByOtherPidAndRequireLogin.value)
                true -> when {
                    products.hasTotalSubsInCurrentId() -> Answer.Warning(SubscribedTotalSubsButCanPurchase.value)
                    else -> Answer.Warning(SubscribedTotalSubsByOtherPidButCanPurchase.value)
                }
            }
        }
    }

    /**
     * Rules for a list with no total subscription; routing by kind and the Error fallback match
     * OwnedTotalSubsCase.
     */
    private class AbsentTotalSubsCase {
        fun check(
            bundle: ProductBundle<Product.Interactive>,
            products: List<Product.Interactive>
        ): Answer {
            return when {
                bundle.product.isTotalSubs() -> handleSubs(bundle, products)
                bundle.product.isNcItem() -> handleNcItem(bundle, products)
                else -> Answer.Error
            }
        }

        private fun handleSubs(
            bundle: ProductBundle<Product.Interactive>,
            products: List<Product.Interactive>
        ): Answer {
            // isSubscribed is not read here. A logged-out user gets a login Warning; a logged-in
            // user gets a Warning if an NcItem sits in another id, and Possible otherwise.
            return when (bundle.isLoggedIn) {
                false -> Answer.Warning(RequireLoginWhenPurchaseTotalSubs.value)
                true -> when {
                    products.hasNcItemInOtherId() -> Answer.Warning(
                        PurchasedNcItemByOtherPidButCanPurchase.value
                    )
                    else -> Answer.Possible
                }
            }
        }

        private fun handleNcItem(
            bundle: ProductBundle<Product.Interactive>,
            products: List<Product.Interactive>
        ): Answer {
            return when (bundle.isLoggedIn) {
                // Without login no binding is checked: an owned item is AlreadyPurchased and any
                // other item is Possible.
                false -> when (bundle.product.isSubscribed) {
                    true -> Answer.Impossible(AlreadyPurchased.value)
                    false -> Answer.Possible
                }
                true -> when {
                    // The test order differs by branch. With an NcItem in another id, the other-id
                    // binding is tested first; without one, the current-id binding is. A product
                    // bound to both ids therefore gets PurchasedNcItemByOtherPidAndRequireLogin in
                    // the first branch and AlreadyPurchased in the second.
                    products.hasNcItemInOtherId() -> when {
                        bundle.product.isBindingNcItemByOtherId() -> Answer.Impossible(
                            PurchasedNcItemByOtherPidAndRequireLogin.value
                        )
                        bundle.product.isBindingNcItemByCurrentId() -> Answer.Impossible(
                            AlreadyPurchased.value
                        )
                        else -> Answer.Warning(PurchasedNcItemByOtherPidButCanPurchase.value)
                    }
                    else -> when {
                        bundle.product.isBindingNcItemByCurrentId() -> Answer.Impossible(
                            AlreadyPurchased.value
                        )
                        bundle.product.isBindingNcItemByOtherId() -> Answer.Impossible(
                            PurchasedNcItemByOtherPidAndRequireLogin.value
                        )
                        else -> Answer.Possible
                    }
                }
            }
        }
    }
}
