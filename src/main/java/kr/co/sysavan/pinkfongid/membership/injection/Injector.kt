/*
 * Builds the membership module's object graph by hand. Use case providers call the repository
 * providers, which call the remote and cache providers, which in turn call provideStorage. Nothing
 * is kept, so each call returns newly built objects and two use cases never share a repository.
 * Market.current picks the Google Play or Amazon classes and
 * MembershipManager.config.productServer picks the Pinkfongtv or Interactive ones. Both are read
 * at call time, and an unknown value makes the when branches throw.
 */
package kr.co.sysavan.pinkfongid.membership.injection

import android.content.Context

import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.source.local.PreferenceStorage
import kr.co.sysavan.pinkfongid.membership.data.source.local.Storage
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCache
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCacheImpl
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCache
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCacheImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.AmazonMarketRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.GoogleMarketRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.MarketRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.amazon.AmazonMembershipRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.google.GoogleMembershipRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.interactive.InteractiveProductRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.pinkfongtv.PtvProductRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.user.UserRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.user.UserRemoteImpl
import kr.co.sysavan.pinkfongid.membership.domain.MembershipUseCase
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.domain.amazon.AmazonMembershipUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.amazon.interactive.InteractiveAmazonProductUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.google.GoogleMembershipUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.google.interactive.InteractiveGoogleProductUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.google.pinkfongtv.PtvGoogleProductUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepositoryImpl

/**
 * Factory class that makes dependencies
 */
object Injector {

    /**
     * Wraps the application context rather than the given one, so the storage does not hold on to
     * an Activity; each call makes a new PreferenceStorage.
     */
    fun provideStorage(context: Context): Storage {
        return PreferenceStorage(context.applicationContext)
    }

    /**
     * Each call wraps MembershipManager.pinkfongId in a new UserRemoteImpl.
     */
    fun provideUserRemote(): UserRemote {
        return UserRemoteImpl(MembershipManager.pinkfongId)
    }

    /**
     * Chooses by the current market; any market other than Google Play or Amazon throws
     * IllegalStateException instead of falling back to a default.
     */
    fun provideMembershipRemote(apiService: MembershipApiService): MembershipRemote {
        return when (Market.current) {
            Market.GOOGLE_PLAY -> GoogleMembershipRemoteImpl(apiService)
            Market.AMAZON -> AmazonMembershipRemoteImpl(apiService)
            else -> throw IllegalStateException("Market not found when initialize membership remote")
        }
    }

    /**
     * Chooses by the configured product server's subtype; a server that is neither Pinkfongtv nor
     * Interactive throws IllegalArgumentException with no message.
     */
    fun provideProductRemote(apiService: ProductApiService): ProductRemote {
        return when (MembershipManager.config.productServer) {
            is Config.Server.Pinkfongtv -> PtvProductRemoteImpl(
                    apiService
            )
            is Config.Server.Interactive -> InteractiveProductRemoteImpl(
                    apiService
            )
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Both market remotes receive the same Market.INSTANCE, and the choice follows Market.current
     * just as in provideMembershipRemote.
     */
    fun provideMarketRemote(): MarketRemote {
        return when (Market.current) {
            Market.GOOGLE_PLAY -> GoogleMarketRemoteImpl(Market.INSTANCE)
            Market.AMAZON -> AmazonMarketRemoteImpl(Market.INSTANCE)
            else -> throw IllegalStateException("Market not found when initialize market remote")
        }
    }

    /**
     * Each cache gets its own PreferenceStorage from provideStorage, so the membership and product
     * caches never hold the same storage object.
     */
    fun provideMembershipCache(context: Context): MembershipCache {
        return MembershipCacheImpl(provideStorage(context))
    }

    fun provideProductCache(context: Context): ProductCache {
        return ProductCacheImpl(
                provideStorage(context),
                MembershipManager.config.productServer
        )
    }

    fun provideUserRepository(): UserRepository {
        return UserRepositoryImpl(provideUserRemote())
    }

    fun provideMarketRepository(): MarketRepository {
        return MarketRepositoryImpl(provideMarketRemote())
    }

    /**
     * Pairs the Api.MEMBERSHIP service with a fresh cache; an unknown market throws here through
     * provideMembershipRemote.
     */
    fun provideOwnedItemRepository(context: Context): OwnedItemRepository {
        return OwnedItemRepositoryImpl(provideMembershipRemote(Api.MEMBERSHIP),
                provideMembershipCache(context))
    }

    /**
     * The remote argument is evaluated first, so an unknown product server throws through
     * provideProductRemote before any cache is built.
     */
    fun provideProductRepository(context: Context): ProductRepository {
        return ProductRepositoryImpl(provideProductRemote(
                Api.PRODUCT
        ), provideProductCache(context))
    }

    /**
     * The Google Play and Amazon use cases take the same three repositories; only the
     * implementation class differs, and each call builds its own set.
     */
    fun provideMembershipUseCase(context: Context): MembershipUseCase {
        return when (Market.current) {
            Market.GOOGLE_PLAY -> GoogleMembershipUseCaseImpl(
                    provideOwnedItemRepository(context), provideMarketRepository(),
                    provideUserRepository()
            )
            Market.AMAZON -> AmazonMembershipUseCaseImpl(
                    provideOwnedItemRepository(
                            context
                    ), provideMarketRepository(), provideUserRepository()
            )
            else -> throw IllegalStateException("Market not found when initialize membership usecase")
        }
    }

    /**
     * All four repositories are built before the server and market are checked, so construction
     * failures surface before the branch choice below.
     */
    fun provideProductUseCase(context: Context): ProductUseCase {
        // Example: an unknown product server throws IllegalArgumentException right here from
        // provideProductRemote. With a known server but an unknown market, the next two lines
        // throw IllegalStateException. The market else branches further down are therefore not
        // reached for an unknown market while Market.current stays the same.
        val productRepository = provideProductRepository(context)
        val ownedItemRepository = provideOwnedItemRepository(context)
        val marketRepository = provideMarketRepository()
        val userRepository = provideUserRepository()
        return when (MembershipManager.config.productServer) {
            is Config.Server.Pinkfongtv -> {
                when (Market.current) {
                    Market.GOOGLE_PLAY -> PtvGoogleProductUseCaseImpl(productRepository, ownedItemRepository, marketRepository,
                            userRepository)
                    else -> TODO()
                }
            }
            is Config.Server.Interactive -> {
                // The Interactive server supports both markets, each with its own product use case
                // class built from the same repositories.
                when (Market.current) {
                    Market.GOOGLE_PLAY -> InteractiveGoogleProductUseCaseImpl(productRepository, ownedItemRepository, marketRepository,
                            userRepository)
                    Market.AMAZON -> InteractiveAmazonProductUseCaseImpl(productRepository, ownedItemRepository, marketRepository,
                        userRepository)
                    else -> throw IllegalStateException("Market not found when initialize product usecase")
                }
            }
            else -> throw IllegalArgumentException()
        }
    }

}
