/*
 * Shows a product's original price struck through, or sets the view to INVISIBLE (so it still
 * keeps its layout space) when the bundle says the original price should be hidden.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle

class OriginalPriceTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr), ProductBindable {

    override fun <T : Product> setProduct(bundle: ProductBundle<T>) {
        if (bundle.isOriginalPriceInvisible()) {
            this.visibility = View.INVISIBLE
            return
        }

        // With no original detail or no price, it returns early and the view keeps its previous
        // text and visibility.
        val originalPrice = bundle.product.originalDetail?.price ?: return
        text = originalPrice
        paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        this.visibility = View.VISIBLE
    }
}
