/*
 * Lays out a horizontal row that holds an OriginalPriceTextView and a discount-rate label, both
 * fed from the same product bundle. setProduct hands the price to the child view and writes the
 * rate itself, so a rate of 30 shows as "30%".
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.util.toDp

/**
 * The struck-through original price followed by the discount rate ("30%"), both from the bundle;
 * the rate is gone when the bundle has none to show.
 */
class OriginalPriceArea @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), ProductBindable {

    private val originalPriceView = OriginalPriceTextView(context)
    private val discountRateView = AppCompatTextView(context).apply {
        setTextColor(ContextCompat.getColor(context, R.color.colorHotPink2))
        // A left padding of 4, converted by toDp, keeps the rate apart from the price.
        setPadding(toDp(4), 0, 0, 0)
    }

    init {
        gravity = Gravity.CENTER_VERTICAL
        addView(originalPriceView)
        addView(discountRateView)
    }

    override fun <T : Product> setProduct(bundle: ProductBundle<T>) {
        originalPriceView.setProduct(bundle)
        // A null rate clears the text and collapses the label, so the price stands alone.
        val rate = bundle.checkDiscountRate()
        discountRateView.text = rate?.let { "$it%" }
        discountRateView.visibility = if (rate == null) View.GONE else View.VISIBLE
    }
}
