/*
 * Picks the badge drawable for a bound product and shows or hides itself to match. setProduct maps
 * the product's badge value to one of four drawables unless the bundle asks to hide badges. Any
 * other value gives no resource, and the view collapses to GONE instead of keeping an earlier
 * image on screen.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle

/**
 * The product's badge art; gone when the product has no known badge or the bundle hides it.
 */
class BadgeImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr), ProductBindable {

    override fun <T : Product> setProduct(bundle: ProductBundle<T>) {
        // isBadgeInvisible is checked first, so a hidden bundle wins even over a known badge
        // value.
        val resId = if (bundle.isBadgeInvisible()) null else when (bundle.product.badge) {
            Product.Badge.Recommend.value -> R.drawable.badge_recommend
            Product.Badge.Sale.value -> R.drawable.badge_sale
            Product.Badge.Event.value -> R.drawable.badge_event
            Product.Badge.Popular.value -> R.drawable.badge_popular
            else -> null
        }
        if (resId == null) {
            visibility = View.GONE
        } else {
            setImageResource(resId)
            visibility = View.VISIBLE
        }
    }
}
