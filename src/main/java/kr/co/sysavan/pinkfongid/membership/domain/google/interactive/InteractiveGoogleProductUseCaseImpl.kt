/*
 * Supplies Google in-app products with market prices merged in, and removes a user's owned items.
 * getPage takes the base page and, on success, fills in prices by querying SKU details once for
 * each Google purchase type. Deletion can consume a SKU first, then sends a delete request built
 * from the stored rg token and the user's owner id. Both deletion paths return UnknownError unless
 * marketRepository is a MarketRepositoryImpl.
 */
package kr.co.sysavan.pinkfongid.membership.domain.google.interactive

import kr.co.sysavan.pinkfongid.membership.data.InApp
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
import kr.co.sysavan.pinkfongid.membership.domain.google.BaseProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

/**
 * google iap(in app purchase)
 */
internal class InteractiveGoogleProductUseCaseImpl(
    private val productRepository: ProductRepository,
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository
) : BaseProductUseCase(productRepository, ownedItemRepository, marketRepository, userRepository), OwnedItemDeletable,
    OwnedItemDeletable.Google {

    /**
     * apply returns the base result object itself; only a Success has its page's products updated
     * in place before it is returned.
     */
    override suspend fun getPage(accessToken: String?): Result<ProductPage> = super.getPage(accessToken).apply {
        if (this is Result.Success) {
            mergePrice(data)
        }
    }

    private suspend fun mergePrice(page: ProductPage) {
        // Throws IllegalArgumentException for any page that is not ProductPage.Interactive.
        require(page is ProductPage.Interactive)

        val products = page.products
        if (products.isNullOrEmpty()) {
            return
        }

        val skus = products.allSkus()
        if (skus.isNullOrEmpty()) {
            return
        }

        // One request is sent per Google type value, so a failed lookup for one type is skipped
        // and products keep whatever prices the other types supplied.
        InApp.GoogleType.values().forEach {
            val request = SkuDetailRequest.Google(skuList = skus, type = it.value)
            val result = marketRepository.getSkuDetails(request)
            if (result is Result.Success) {
                products.mergePrice(result.data)
            }
        }
    }

    override suspend fun deleteOwnedItemsWithConsume(sku: String): Result<DeleteOwnedItemsResponse> {
        if (marketRepository !is MarketRepositoryImpl) {
            return Result.error(State.UnknownError)
        }

        val result = marketRepository.consume(sku)

        // A GoogleItemNotOwned error still falls through to deletion, since there is nothing to
        // consume; any other consume error is returned without deleting.
        return when {
            result is Result.Error && result.error != State.GoogleItemNotOwned -> result
            else -> deleteOwnedItems()
        }
    }

    override suspend fun deleteOwnedItems(): Result<DeleteOwnedItemsResponse> {
        if (marketRepository !is MarketRepositoryImpl) {
            return Result.error(State.UnknownError)
        }

        val userInfo = userRepository.getInfo(null)
        // When the user info is not a PidUserInfo, the request is sent with owner id 0.
        val ownerId = if (userInfo is PidUserInfo) userInfo.ownerId else 0L

        val request = DeleteOwnedItemsRequest.Google(rgToken = ownedItemRepository.getRgToken(), ownerId = ownerId)

        return ownedItemRepository.deleteOwnedItems(request)
    }
}
