/*
 * Shows a stamp badge on a product item. setProduct branches on whether the bundle is Interactive
 * or Ptv, and the matching inner helper picks a drawable from the product's subscription and
 * binding state and the bundle's login flag. When a drawable is found, the view's top corners are
 * rounded, the image is set and the view is shown; when none applies, the view is hidden. The
 * helpers are inner classes so they can reach the view's context, shape model and image setters
 * directly.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.util.getDimens
import kr.co.sysavan.pinkfongid.membership.util.toast

class StampView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ShapeableImageView(context, attrs, defStyleAttr), ProductBindable {
    /**
     * Bundles of any other kind leave the view unchanged. Each call builds a fresh helper, so
     * nothing is kept between products.
     */
    override fun <T : Product> setProduct(bundle: ProductBundle<T>) {
        if (bundle is ProductBundle.Interactive) {
            Interactive().setStamp(bundle)
        } else if (bundle is ProductBundle.Ptv) {
            Ptv().setStamp(bundle)
        }
    }

    private inner class Interactive {
        fun setStamp(bundle: ProductBundle.Interactive) {
            // The when yields a nullable drawable id. An unknown type returns before the
            // visibility step, so the view keeps whatever visibility it had before.
            when (bundle.product.type) {
                Product.Interactive.Type.NcItem.value -> getNcStampResourceId(bundle)
                Product.Interactive.Type.TotalSubs.value -> getSubsStampResourceId(bundle)
                else -> {
                    // The toast appears only when MembershipManager.isTest is set; otherwise the
                    // unexpected type is silently ignored.
                    if (MembershipManager.isTest) context.toast("Stamp. 잘못된 Type ${bundle.product.type}")
                    return
                }
            }?.also { resourceId ->
                shapeAppearanceModel = shapeAppearanceModel.toBuilder().apply {
                    // toBuilder keeps the current shape. Only the top corners get the
                    // product_item_radius dimension in pixels, and the bottom corners stay as they
                    // were.
                    setTopLeftCorner(CornerFamily.ROUNDED, this@StampView.getDimens(R.dimen.product_item_radius))
                    setTopRightCorner(CornerFamily.ROUNDED, this@StampView.getDimens(R.dimen.product_item_radius))
                }.build()
                // also passes the id through, so run sets VISIBLE and returns Unit, which is
                // non-null and skips the elvis. A null id skips both and falls through to GONE.
                setImageResource(resourceId)
            }?.run { visibility = View.VISIBLE } ?: run { visibility = View.GONE }
        }

        /**
         * Logged out, only the product's isSubscribed flag decides. Logged in, only binding to the
         * current ID counts.
         */
        private fun getNcStampResourceId(bundle: ProductBundle.Interactive) =
            if (!bundle.isLoggedIn) {
                // 비로그인 상태에서의 인앱상품 stamp 처리
                if (bundle.product.isSubscribed) {
                    R.drawable.stamp_purchased
                } else {
                    null
                }
            } else {
                // 로그인 상태에서의 인앱상품 stamp 처리
                if (bundle.product.isBindingNcItemByCurrentId()) R.drawable.stamp_purchased else null
            }

        /**
         * Checks run in order and the first match wins: a subscription from another store shows
         * stamp_subscribed even when a plan change is also pending. Login state is not consulted
         * here.
         */
        private fun getSubsStampResourceId(bundle: ProductBundle.Interactive) =
            if (bundle.product.isSubscribedFromOtherStores()) {
                R.drawable.stamp_subscribed
            } else if (bundle.product.isReadyForDownUpGrade()) {
                R.drawable.stamp_nextplan
            } else if (bundle.product.isReadyForDownUpGradeFromOtherStore()) {
                R.drawable.stamp_nextplan
            } else if (bundle.product.isBindingTotalSubsByCurrentId()) {
                R.drawable.stamp_subscribed
            } else {
                null
            }
    }

    private inner class Ptv {
        fun setStamp(bundle: ProductBundle.Ptv) {
            when {
                bundle.product.isPtvSubs() -> { getPtvSubsResourceId(bundle) }
                bundle.product.isTotalSubs() -> { getTotalSubsStampResourceId(bundle) }
                else -> {
                    if (MembershipManager.isTest) context.toast("Stamp. 잘못된 Type ${bundle.product.type}")
                    return
                }
            }?.also { resourceId ->
                shapeAppearanceModel = shapeAppearanceModel.toBuilder().apply {
                    setTopLeftCorner(CornerFamily.ROUNDED, this@StampView.getDimens(R.dimen.product_item_radius))
                    setTopRightCorner(CornerFamily.ROUNDED, this@StampView.getDimens(R.dimen.product_item_radius))
                }.build()
                setImageResource(resourceId)
            }?.run { visibility = View.VISIBLE } ?: run { visibility = View.GONE }
        }

        /**
         * Logged out, only binding to the current ID can give a stamp. Logged in, a pending plan
         * change is checked before any subscription, so stamp_nextplan takes precedence over
         * stamp_subscribed.
         */
        private fun getPtvSubsResourceId(bundle: ProductBundle.Ptv) =
            if (!bundle.isLoggedIn) {
                // 비로그인 상태에서의 구독 상품 stamp 처리
                if (bundle.product.isBindingPtvSubsByCurrentId()) {
                    R.drawable.stamp_subscribed
                } else {
                    null
                }
            } else {
                // 로그인 상태에서의 구독 상품 stamp 처리
                if (bundle.product.isReadyForDownUpGrade()) {
                    R.drawable.stamp_nextplan
                } else if (bundle.product.isReadyForDownUpGradeFromOtherStore()) {
                    R.drawable.stamp_nextplan
                } else if (bundle.product.isSubscribedFromOtherStores()) {
                    R.drawable.stamp_subscribed
                } else if (bundle.product.isBindingPtvSubsByCurrentId()) {
                    R.drawable.stamp_subscribed
                } else {
                    null
                }
            }

        /**
         * Uses the same order as the logged-in branch above but tests total-subscription binding
         * and has no login check. The Interactive total-subscription rule instead checks other
         * stores before pending plan changes.
         */
        private fun getTotalSubsStampResourceId(bundle: ProductBundle.Ptv) =
            if (bundle.product.isReadyForDownUpGrade()) {
                R.drawable.stamp_nextplan
            } else if (bundle.product.isReadyForDownUpGradeFromOtherStore()) {
                R.drawable.stamp_nextplan
            } else if (bundle.product.isSubscribedFromOtherStores()) {
                R.drawable.stamp_subscribed
            } else if (bundle.product.isBindingTotalSubsByCurrentId()) {
                R.drawable.stamp_subscribed
            } else {
                null
            }
    }
}
