package kr.co.sysavan.pinkfongid.membership.ui.view

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import android.widget.ImageView

import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Banner
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.data.NavigationHeader
import kr.co.sysavan.pinkfongid.membership.ui.CustomTabWebActivity
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.dialog.DialogDetailImages
import kr.co.sysavan.pinkfongid.membership.util.getDimens
import kr.co.sysavan.pinkfongid.membership.util.toDp

/**
 * The product's thumbnail with its top corners rounded by product_item_radius.
 */
internal fun setImage(view: ProductImageView, bundle: ProductBundle<*>) {
    val radius = view.getDimens(R.dimen.product_item_radius)
    // The same radius is passed to both corners of the Corner pair.
    view.setImage(bundle.product.thumbnail?.medium, Radiusable.Corner(radius, radius))
}

internal fun setImage(view: BadgeImageView, bundle: ProductBundle<*>) = view.setProduct(bundle)

/**
 * Glide ties the load to this view's lifecycle and replaces any earlier request on it.
 */
fun ImageView.setBannerImage(imageUrl: ImageUrl?) {
    Glide.with(this).load(imageUrl?.large).into(this)
}

/**
 * Detail banners open their detail images, External ones their link behind the kids lock;
 * None does nothing.
 */
internal fun FragmentActivity.handleHeaderClick(banner: Banner) {
    // Only NavigationHeader banners react. Any other banner is ignored.
    if (banner !is NavigationHeader) return
    // Kinds are compared by raw value. None, unknown kinds, or a null detailImages or link do
    // nothing.
    when (banner.kind) {
        NavigationHeader.Kind.Detail.value -> banner.detailImages?.let {
            DialogDetailImages(it).show(supportFragmentManager, "dialog_detail_images")
        }
        NavigationHeader.Kind.External.value -> banner.link?.let {
            CustomTabWebActivity.showKidsLockAndStart(this, it)
        }
    }
}

/**
 * A tap opens the URL string [urlResId] in a custom tab once the kids lock is passed.
 */
fun View.onClickUrlWithKidsLock(@StringRes urlResId: Int) = setOnClickListener {
    // The string is resolved on each tap, so it follows the current locale.
    CustomTabWebActivity.showKidsLockAndStart(context, context.getString(urlResId))
}

/**
 * Widens the touch area by [value] dp on every side through the parent's TouchDelegate, once laid
 * out.
 */
fun View.increaseTouchScale(value: Int) {
    // A view without a View parent gets no delegate.
    val parentView = parent as? View ?: return
    // This is posted so the hit rect is read after layout. Read earlier, it may still be empty.
    parentView.post {
        val rect = Rect()
        getHitRect(rect)
        val extra = toDp(value)
        // A negative inset grows the rect. For example, 10 at density 2.0 adds 20 px on each side.
        rect.inset(-extra, -extra)
        // A parent holds one TouchDelegate, so calling this on a second child of the same parent
        // replaces the first.
        parentView.touchDelegate = TouchDelegate(rect, this)
    }
}
