/*
 * Loads the Amazon interactive product page and fills in its prices from the market, and deletes
 * the user's owned Amazon items. getPage first runs the shared page loading in BaseProductUseCase,
 * then passes a successful page to mergePrice. mergePrice collects the SKUs of the interactive
 * products, asks the market repository for their Amazon SKU details, and merges the prices into
 * the products. deleteOwnedItems builds an Amazon delete request from the stored rg token and the
 * user's owner id.
 */
package kr.co.sysavan.pinkfongid.membership.domain.amazon.interactive

import androidx.annotation.VisibleForTesting
import kr.co.sysavan.pinkfongid.membership.data.PidUserInfo
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.allSkus
import kr.co.sysavan.pinkfongid.membership.data.mergePrice
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.domain.OwnedItemDeletable
import kr.co.sysavan.pinkfongid.membership.domain.amazon.BaseProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

/**
 * 아마존 전용 멤버결재 상품 정보 및 결재를 담당
 */
internal class InteractiveAmazonProductUseCaseImpl(
    private val productRepository: ProductRepository,
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository
) : BaseProductUseCase(productRepository, ownedItemRepository, marketRepository, userRepository), OwnedItemDeletable {

    override suspend fun getPage(accessToken: String?): Result<ProductPage> {
        // The Result returned is the same one super gives, so merged prices reach the caller only
        // through the page object inside it.
        return super.getPage(accessToken).also {
            if (it is Result.Success) {
                mergePrice(it.data)
            }
        }
    }

    /**
     * interactive 상품의 sku 를 수집해서 마켓 상품 가격정보를 병합
     */
    @VisibleForTesting
    suspend fun mergePrice(page: ProductPage) {
        // A page that is not ProductPage.Interactive throws IllegalArgumentException here, so a
        // successful non-interactive page makes getPage throw.
        require(page is ProductPage.Interactive)
        // 상품 가격 병합
        if (page.products.isNullOrEmpty()) return
        val skus = page.products.allSkus()
        if (skus.isNullOrEmpty()) return
        // If this lookup fails, prices stay as they were and getPage still reports success.
        val res = marketRepository.getSkuDetails(SkuDetailRequest.Amazon(skus))
        if (res is Result.Success) {
            page.products.mergePrice(res.data)
        }
    }

    override suspend fun deleteOwnedItems(): Result<DeleteOwnedItemsResponse> {
        // Any MarketRepository other than MarketRepositoryImpl gets UnknownError, and no delete
        // call is made.
        if (marketRepository !is MarketRepositoryImpl) {
            return Result.error(State.UnknownError)
        }

        val info = userRepository.getInfo(null) as? PidUserInfo
        // Missing user info, or info that is not PidUserInfo, still sends a request with owner id
        // 0.
        val ownerId = info?.ownerId ?: 0L

        return ownedItemRepository.deleteOwnedItems(
            DeleteOwnedItemsRequest.Amazon(
                ownedItemRepository.getRgToken(),
                ownerId
            )
        )
    }
}
