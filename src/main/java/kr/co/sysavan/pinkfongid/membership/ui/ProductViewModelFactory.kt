/*
 * Builds the concrete product view model that matches the product server configured in
 * MembershipManager. The same use case and case handler are passed to whichever implementation is
 * chosen.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductViewModelImpl

class ProductViewModelFactory(
    private val useCase: ProductUseCase,
    private val caseHandler: ProductCaseHandler<out Product>
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {

        // The server is read when create is called. Pinkfongtv and Interactive each get their own
        // implementation, any other server throws, and modelClass is not consulted before the
        // result is cast to T.
        return when (MembershipManager.config.productServer) {
            is Config.Server.Pinkfongtv -> {
                // The handler cast is unchecked because of type erasure, so the caller must supply
                // a handler for the product type that matches the configured server.
                ProductViewModelImpl(useCase, caseHandler as ProductCaseHandler<Product.Ptv>)
            }
            is Config.Server.Interactive -> {
                // The name is fully qualified because both implementations share the simple name
                // ProductViewModelImpl.
                kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductViewModelImpl(
                    useCase,
                    caseHandler as ProductCaseHandler<Product.Interactive>
                )
            }
            else -> throw IllegalArgumentException()
        } as T
    }
}
