/*
 * Loads the Pinkfongtv product page through the shared base use case, then fills its products with
 * prices fetched from the Google market. getPage is the entry point and calls mergePrice only when
 * the base load succeeds, so errors pass through unchanged.
 */
package kr.co.sysavan.pinkfongid.membership.domain.google.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.allSkus
import kr.co.sysavan.pinkfongid.membership.data.mergePrice
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest
import kr.co.sysavan.pinkfongid.membership.domain.google.BaseProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

/**
 * Product usecase impl of google market for pftv
 */
class PtvGoogleProductUseCaseImpl(
        productRepository: ProductRepository,
        ownedItemRepository: OwnedItemRepository,
        private val marketRepository: MarketRepository,
        userRepository: UserRepository
) : BaseProductUseCase(productRepository, ownedItemRepository, marketRepository, userRepository) {

    /**
     * The base Result is returned through also, so callers get that same object with prices merged
     * into its data, not a new Result.
     */
    override suspend fun getPage(accessToken: String?): Result<ProductPage> {
        return super.getPage(accessToken).also {
            if (it is Result.Success) {
                mergePrice(it.data)
            }
        }
    }

    internal suspend fun mergePrice(page: ProductPage) {
        // Throws IllegalArgumentException for any page that is not ProductPage.Ptv, so this
        // override relies on the base class returning Ptv pages.
        require(page is ProductPage.Ptv)

        val products = page.products
        // A null or empty product list, or products with no SKUs, skips the market call entirely.
        if (products.isNullOrEmpty()) {
            return
        }

        val skus = page.products.allSkus()
        if (skus.isEmpty()) {
            return
        }

        val request = SkuDetailRequest.Google(skus, type = InApp.GoogleType.Subs.value)
        // A failed SKU lookup is ignored, and the page keeps whatever prices it already had.
        marketRepository.getSkuDetails(request).let { result ->
            if (result is Result.Success) {
                page.products.mergePrice(result.data)
            }
        }
    }

}
