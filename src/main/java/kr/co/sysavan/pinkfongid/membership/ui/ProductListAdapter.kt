/*
 * Shows product cards in a RecyclerView. One backing list holds loading placeholders, failed
 * placeholders or product bundles. The view type chosen for each item selects the layout and
 * holder, and the bind step casts the holder back to match it. `setProducts` replaces the whole
 * list and refreshes everything. A tap on a card's touch area hands that bundle to the click
 * callback.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.ui.view.BadgeImageView
import kr.co.sysavan.pinkfongid.membership.ui.view.OriginalPriceArea
import kr.co.sysavan.pinkfongid.membership.ui.view.ProductImageView
import kr.co.sysavan.pinkfongid.membership.ui.view.Radiusable
import kr.co.sysavan.pinkfongid.membership.ui.view.SalePriceTextView
import kr.co.sysavan.pinkfongid.membership.ui.view.StampView
import kr.co.sysavan.pinkfongid.membership.ui.view.setImage
import kr.co.sysavan.pinkfongid.membership.util.getDimens

internal class ProductListAdapter(private val onClick: (ProductBundle<*>) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val products = mutableListOf<DrawableProduct>()

    init {
        if (products.isNotEmpty()) {
            products.clear()
        }

        // The list starts with loading placeholders, so the list shows skeleton cards before
        // `setProducts` is first called.
        products.addAll(LoadingProduct.default)

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // `viewType` comes from `getItemViewType`, so each case must match one of the companion
        // constants; any other value throws.
        return when (viewType) {
            LOADING_TYPE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.content_product_loading_view, parent, false)
                LoadingProductViewHolder(view)
            }
            PRODUCT_TYPE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.content_product_view, parent, false)
                ProductViewHolder(
                    view,
                    onClick
                )
            }
            FAILED_PRODUCT_TYPE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.content_product_failed_load_view, parent, false)
                FailedProductViewHolder(view)
            }
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * The casts hold because `getItemViewType` maps `ProductBundle` and `FailedProduct` to the
     * holders created for them. Loading items need no binding.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = products[position]
        if (item is ProductBundle<*>) {
            (holder as ProductViewHolder).bind(item)
        } else if (item is FailedProduct) {
            (holder as FailedProductViewHolder).bind(item)
        }
    }

    /**
     * Null means still loading and shows loading placeholders; an empty list shows failed
     * placeholders. Otherwise `toSet()` drops duplicates while keeping the first-seen order, so
     * two equal bundles give a single card.
     */
    fun setProducts(items: List<DrawableProduct>?) {
        products.clear()
        products.addAll(
            when {
                items == null -> LoadingProduct.default
                items.isNotEmpty() -> items.toSet()
                else -> FailedProduct.default
            }
        )

        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // The `when` has no `else`, so it compiles only because these three cases cover every
        // `DrawableProduct` subtype. A new subtype must be added here and in the binding code.
        return when (products[position]) {
            is ProductBundle<*> -> PRODUCT_TYPE
            is LoadingProduct -> LOADING_TYPE
            is FailedProduct -> FAILED_PRODUCT_TYPE
        }
    }

    override fun getItemCount(): Int {
        return products.size
    }

    class ProductViewHolder(
        private val view: View,
        private val onClick: (ProductBundle<*>) -> Unit
    ) : RecyclerView.ViewHolder(view) {
        private val mainView = view.findViewById<ProductImageView>(R.id.main_img)
        private val purchasableTouchArea = view.findViewById<View>(R.id.purchase_able_touch_area)
        private val stampView = view.findViewById<StampView>(R.id.stamp)
        private val badgeView = view.findViewById<BadgeImageView>(R.id.badge_img)
        private val titleView = view.findViewById<TextView>(R.id.title)
        private val originalPriceView = view.findViewById<OriginalPriceArea>(R.id.original_price_area)
        private val salePriceTextView = view.findViewById<SalePriceTextView>(R.id.sale_price_text)

        /**
         * The click listener is set again on every bind, so a recycled holder reports the item it
         * currently shows rather than an earlier one.
         */
        fun bind(item: ProductBundle<*>) {
            setImage(mainView, item)
            stampView.setProduct(item)
            setImage(badgeView, item)
            titleView.text = item.product.title
            originalPriceView.setProduct(item)
            salePriceTextView.setProduct(item)
            purchasableTouchArea.setOnClickListener { onClick(item) }
        }
    }

    class LoadingProductViewHolder(private val view: View) : RecyclerView.ViewHolder(view)
    class FailedProductViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        private val mainView = view.findViewById<ProductImageView>(R.id.img)

        fun bind(item: FailedProduct) {
            // Only the top corners are rounded; the bottom ones keep their defaults
            mainView.setImage(
                item.failImgResId,
                Radiusable.Corner(
                    getDimens(itemView, R.dimen.product_item_radius),
                    getDimens(itemView, R.dimen.product_item_radius)
                )
            )
        }
    }

    companion object {
        /**
         * View-type ids shared by `getItemViewType` and `onCreateViewHolder`; they must stay
         * distinct.
         */
        private const val LOADING_TYPE = 0
        private const val PRODUCT_TYPE = 1
        private const val FAILED_PRODUCT_TYPE = 2
    }
}
