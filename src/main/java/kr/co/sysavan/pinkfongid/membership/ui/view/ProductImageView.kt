/*
 * Shows a rounded product image from either a remote URL loaded through Glide or a local drawable
 * resource, applying the requested corner radii before each load. Both image paths call setCorner
 * first, which rebuilds the existing shape model so its other shape settings are kept.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet

import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily

import kr.co.sysavan.pinkfongid.membership.R

class ProductImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ShapeableImageView(context, attrs, defStyleAttr), Radiusable {

    override fun setImage(url: String?, corner: Radiusable.Corner) {
        setCorner(corner)
        // A failed load shows the load-fail drawable instead.
        Glide.with(this)
            .load(url)
            .error(R.drawable.product_img_load_fail_img)
            .into(this)
    }

    override fun setImage(resId: Int, corner: Radiusable.Corner) {
        setCorner(corner)
        // A pending remote load is cleared first, so it cannot replace the local image later.
        Glide.with(this).clear(this)
        this.setImageResource(resId)
    }

    override fun setCorner(corner: Radiusable.Corner) {
        // Each corner is set to ROUNDED with its own radius, and a zero radius gives a square
        // corner.
        this.shapeAppearanceModel = this.shapeAppearanceModel.toBuilder()
            .setTopLeftCorner(CornerFamily.ROUNDED, corner.topLeft)
            .setTopRightCorner(CornerFamily.ROUNDED, corner.topRight)
            .setBottomLeftCorner(CornerFamily.ROUNDED, corner.bottomLeft)
            .setBottomRightCorner(CornerFamily.ROUNDED, corner.bottomRight)
            .build()
    }
}
