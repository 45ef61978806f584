/*
 * Decides whether the Ptv product in a bundle can be bought, given the user's list of Ptv
 * products, and returns a ProductCaseHandler.Answer. check first runs a pre-check on the product's
 * own flags, which can end early with a Warning or Impossible answer carrying the product's
 * purchaseStatus (or Error when that status is null), and then requires inApp to be set. It then
 * hands off to one of three case objects, chosen by what the list holds: a total subscription, a
 * Ptv subscription, or neither. Each case branches on whether the bundle product is a Ptv or total
 * subscription, whether the user is logged in, and which id the existing subscription is bound to.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.hasPtvSubs
import kr.co.sysavan.pinkfongid.membership.data.hasPtvSubsInCurrentId
import kr.co.sysavan.pinkfongid.membership.data.hasPtvSubsInOtherId
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubs
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInCurrentId
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInOtherId
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler

class ProductCaseHandlerImpl : ProductCaseHandler<Product.Ptv> {

    /**
     * The three case objects are built once per handler and reused on every call; none of them has
     * fields, so results depend only on the arguments.
     */
    private val ownedTotalSubsCase = OwnedTotalSubsCase()
    private val ownedPtvSubsCase = OwnedPtvSubsCase()
    private val absentSubsCase = AbsentSubsCase()

    /**
     * Order of steps: the pre-check answer wins over a missing inApp, and only then does the
     * subscription case run.
     */
    override fun check(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>): ProductCaseHandler.Answer {
        handleUnnecessaryCheckState(bundle.product)?.let {
            return it
        }
        if (bundle.product.inApp == null) return ProductCaseHandler.Answer.Error

        return when {
            // Total subscriptions are tested before Ptv ones, so a list holding both goes to
            // ownedTotalSubsCase, and OwnedPtvSubsCase only ever sees lists without a total
            // subscription.
            products.hasTotalSubs() -> ownedTotalSubsCase.check(bundle, products)
            products.hasPtvSubs() -> ownedPtvSubsCase.check(bundle, products)
            else -> absentSubsCase.check(bundle)
        }
    }

    /**
     * Returns null when none of the flags apply, which lets check continue. The first group is
     * tested first, so a product that is both multi-subscribe and scheduled-sale gets a Warning,
     * not Impossible.
     */
    private fun handleUnnecessaryCheckState(product: Product.Ptv): ProductCaseHandler.Answer? {
        when {
            // Kotlin's infix or on Boolean does not short-circuit, so every predicate in the group
            // is evaluated even when an earlier one is already true.
            product.isDifferentMarket() or product.isMultiSubscribe() -> {
                return product.purchaseStatus
                    ?.let { ProductCaseHandler.Answer.Warning(it) }
                    ?: ProductCaseHandler.Answer.Error
            }

            product.isScheduledSale() or
                    product.isReadyForDownUpGrade() or
                    product.isReadyForDownUpGradeFromOtherStore() or
                    product.isSubscribedFromOtherStores() or
                    product.isNotSupportedCountry() -> {
                return product.purchaseStatus
                    ?.let { ProductCaseHandler.Answer.Impossible(it) }
                    ?: ProductCaseHandler.Answer.Error
            }
        }
        return null
    }

    /**
     * Handles lists that contain a total subscription; a bundle product that is neither a Ptv nor
     * a total subscription yields Error.
     */
    private class OwnedTotalSubsCase {
        fun check(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>): ProductCaseHandler.Answer {
            return when {
                bundle.product.isPtvSubs() -> handlePtvSubs(bundle, products)
                bundle.product.isTotalSubs() -> handleTotalSubs(bundle, products)
                else -> ProductCaseHandler.Answer.Error
            }
        }

        private fun handlePtvSubs(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>): ProductCaseHandler.Answer {
            // A logged-out user is blocked from a Ptv purchase with a login-required status,
            // whatever id the owned total subscription is bound to.
            return if (bundle.isLoggedIn) {
                handlePtvSubsWithLoggedIn(bundle, products)
            } else {
                ProductCaseHandler.Answer.Impossible(
                    purchaseStatus = Product.Ptv.UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value
                )
            }
        }

        /**
         * The current id is tested before other ids, so a list with total subscriptions under both
         * takes the current-id branch.
         */
        private fun handlePtvSubsWithLoggedIn(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>): ProductCaseHandler.Answer {
            return when {
                products.hasTotalSubsInCurrentId() -> {
                    when {
                        bundle.product.isBindingPtvSubsByCurrentId() -> {
                            ProductCaseHandler.Answer.Impossible(
                                purchaseStatus = Product.Ptv.UnPurchasableStatus.AlreadySubsSubscribed.value
                            )
                        }
                        bundle.product.isBindingPtvSubsByOtherId() -> {
                            ProductCaseHandler.Answer.Impossible(
                                purchaseStatus = Product.Ptv.UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin.value
                            )
                        }
                        else -> {
                            // Ptv purchase is allowed with a warning only when the current id
                            // holds the total subscription and the product is bound to no Ptv
                            // subscription.
                            ProductCaseHandler.Answer.Warning(
                                purchaseStatus = Product.Ptv.PurchasableStatus.SubscribedTotalSubsByCurrentPidButCanPurchase.value
                            )
                        }
                    }
                }

                products.hasTotalSubsInOtherId() -> {
                    ProductCaseHandler.Answer.Impossible(
                        purchaseStatus = Product.Ptv.UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value
                    )
                }

                else -> {
                    // Reached when hasTotalSubs was true but neither the current-id nor the
                    // other-id test matched.
                    ProductCaseHandler.Answer.Error
                }
            }
        }

        private fun handleTotalSubs(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>): ProductCaseHandler.Answer {
            return if (bundle.isLoggedIn) {
                handleTotalSubsWithLoggedIn(bundle, products)
            } else {
                ProductCaseHandler.Answer.Impossible(
                    purchaseStatus = Product.Ptv.UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value
                )
            }
        }

        /**
         * The product's own subscribed flag is decided first; only an unsubscribed product falls
         * through to the current-id test on the list.
         */
        private fun handleTotalSubsWithLoggedIn(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>): ProductCaseHandler.Answer {
            return when {
                bundle.product.isSubscribed -> {
                    when {
                        bundle.product.isBindingCurrentId -> {
                            ProductCaseHandler.Answer.Impossible(
                                purchaseStatus = Product.Ptv.UnPurchasableStatus.AlreadySubsSubscribed.value
                            )
                        }
                        else -> {
                            ProductCaseHandler.Answer.Impossible(
                                purchaseStatus = Product.Ptv.UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value
                            )
                        }
                    }
                }

                // Example: the current id holds one total subscription and this is a different,
                // unsubscribed total product, so the answer is Possible.
                products.hasTotalSubsInCurrentId() -> ProductCaseHandler.Answer.Possible

                else -> {
                    ProductCaseHandler.Answer.Impossible(
                        purchaseStatus = Product.Ptv.UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value
                    )
                }
            }
        }
    }

    /**
     * Reached only for lists with a Ptv subscription and no total subscription, because check
     * tests total subscriptions first.
     */
    private inner class OwnedPtvSubsCase {
        fun check(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>): ProductCaseHandler.Answer {
            return when {
                bundle.product.isPtvSubs() -> handlePtvSubs(bundle, products)
                bundle.product.isTotalSubs() -> handleTotalSubs(bundle, products)
                else -> ProductCaseHandler.Answer.Error
            }
        }

        private fun handlePtvSubs(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>): ProductCaseHandler.Answer {
            return if (bundle.isLoggedIn) {
                handlePtvSubsWithLoggedIn(bundle, products)
            } else {
                handlePtvSubsWithLoggedOut(bundle, products)
            }
        }

        private fun handlePtvSubsWithLoggedIn(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>): ProductCaseHandler.Answer {
            return when {
                // Another id's Ptv subscription blocks the purchase even if the current id also
                // holds one, since this test comes first.
                products.hasPtvSubsInOtherId() -> {
                    ProductCaseHandler.Answer.Impossible(
                        purchaseStatus = Product.Ptv.UnPurchasableStatus.SubscribedPtvSubsByOtherPid.value
                    )
                }
                products.hasPtvSubsInCurrentId() -> {
                    when {
                        bundle.product.isSubscribed -> {
                            ProductCaseHandler.Answer.Impossible(
                                purchaseStatus = Product.Ptv.UnPurchasableStatus.AlreadySubsSubscribed.value
                            )
                        }
                        else -> {
                            // The current id already has a Ptv subscription, but not this product,
                            // so buying it is allowed.
                            ProductCaseHandler.Answer.Possible
                        }
                    }
                }
                else -> {
                    // Reached when hasPtvSubs was true but neither id test matched.
                    ProductCaseHandler.Answer.Error
                }
            }
        }

        private fun handlePtvSubsWithLoggedOut(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>): ProductCaseHandler.Answer {
            return when {
                // Without login, the product's own subscribed flag and binding decide first
                // between already-subscribed and login-required.
                bundle.product.isSubscribed -> {
                    when {
                        bundle.product.isBindingPtvSubsByCurrentId() -> {
                            ProductCaseHandler.Answer.Impossible(
                                purchaseStatus = Product.Ptv.UnPurchasableStatus.AlreadySubsSubscribed.value
                            )
                        }
                        else -> {
                            ProductCaseHandler.Answer.Impossible(
                                purchaseStatus = Product.Ptv.UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin.value
                            )
                        }
                    }
                }
                products.hasPtvSubsInOtherId() -> {
                    ProductCaseHandler.Answer.Impossible(
                        purchaseStatus = Product.Ptv.UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin.value
                    )
                }
                else -> {
                    // Example: a logged-out user whose list holds Ptv subscriptions bound only to
                    // the current id, buying an unsubscribed Ptv product, gets Possible.
                    ProductCaseHandler.Answer.Possible
                }
            }
        }

        private fun handleTotalSubs(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>): ProductCaseHandler.Answer {
            return if (bundle.isLoggedIn) {
                handleTotalSubsWithLoggedIn(bundle, products)
            } else {
                // Logged out: a subscribed total product is blocked with a login-required status,
                // while an unsubscribed one is allowed with a login warning.
                when {
                    bundle.product.isSubscribed -> {
                        ProductCaseHandler.Answer.Impossible(
                            purchaseStatus = Product.Ptv.UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value
                        )
                    }
                    else -> {
                        ProductCaseHandler.Answer.Warning(
                            purchaseStatus = Product.Ptv.PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value
                        )
                    }
                }
            }
        }

        /**
         * Same subscribed-product rule as the total-subscription case, but the fallback looks at
         * Ptv subscriptions: another id blocks, the current id allows, and neither gives Error.
         */
        private fun handleTotalSubsWithLoggedIn(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>): ProductCaseHandler.Answer {
            return when {
                bundle.product.isSubscribed -> {
                    when {
                        bundle.product.isBindingCurrentId -> {
                            ProductCaseHandler.Answer.Impossible(
                                purchaseStatus = Product.Ptv.UnPurchasableStatus.AlreadySubsSubscribed.value
                            )
                        }
                        else -> {
                            ProductCaseHandler.Answer.Impossible(
                                purchaseStatus = Product.Ptv.UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value
                            )
                        }
                    }
                }
                products.hasPtvSubsInOtherId() -> {
                    ProductCaseHandler.Answer.Impossible(
                        purchaseStatus = Product.Ptv.UnPurchasableStatus.SubscribedPtvSubsByOtherPid.value
                    )
                }
                products.hasPtvSubsInCurrentId() -> {
                    ProductCaseHandler.Answer.Possible
                }
                else -> {
                    ProductCaseHandler.Answer.Error
                }
            }
        }
    }

    /**
     * Used when the list has no Ptv or total subscription; a Ptv product is allowed whether or not
     * the user is logged in.
     */
    private inner class AbsentSubsCase {
        fun check(bundle: ProductBundle<Product.Ptv>): ProductCaseHandler.Answer {
            return when {
                bundle.product.isPtvSubs() -> ProductCaseHandler.Answer.Possible
                bundle.product.isTotalSubs() -> {
                    // A total subscription needs login: a logged-in user gets Possible, a
                    // logged-out one a Warning asking to log in.
                    if (bundle.isLoggedIn) {
                        ProductCaseHandler.Answer.Possible
                    } else {
                        ProductCaseHandler.Answer.Warning(
                            purchaseStatus = Product.Ptv.PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value
                        )
                    }
                }
                else -> ProductCaseHandler.Answer.Error
            }
        }
    }
}
