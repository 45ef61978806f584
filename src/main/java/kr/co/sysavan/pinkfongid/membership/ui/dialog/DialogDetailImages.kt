/*
 * Shows a near full-screen dialog where a ViewPager2 pages through the given image URLs, a row of
 * dot indicators tracks the current page, and pages advance on a timer. The fragment is itself the
 * Runnable, posted on its root view with a SCROLL_MILLS delay. A user drag cancels the pending
 * post and reaching idle posts it again, so the timer restarts after every manual or automatic
 * page change. Indicators are added in onViewCreated, one per URL in list order, so indicator
 * index equals page index. The adapter is attached in onResume, after the window is sized.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.ui.view.increaseTouchScale
import kr.co.sysavan.pinkfongid.membership.util.toDp

internal class DialogDetailImages(
    private val imageUrls: List<ImageUrl>
) : DialogFragment(), Runnable {
    private lateinit var viewPager: ViewPager2
    private lateinit var indicatorArea: LinearLayout
    private lateinit var closeBtn: ImageView
    private val imageSliderAdapter = ImageSliderAdapter(imageUrls)

    /**
     * The dialog can't be cancelled by back press or an outside touch, which leaves the close
     * button's dismiss() as the way out. FLAG_NOT_FOCUSABLE keeps the window from taking input
     * focus.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        isCancelable = false
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_detail_images, container, false)

        viewPager = view.findViewById(R.id.view_pager)
        indicatorArea = view.findViewById(R.id.indicator_area)
        closeBtn = view.findViewById(R.id.close_btn)

        closeBtn.increaseTouchScale(20)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        closeBtn.setOnClickListener { dismiss() }
        imageUrls.forEach { _ ->
            indicatorArea.addView(createIndicator())
        }

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                updateIndicator(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)

                when (state) {
                    ViewPager2.SCROLL_STATE_DRAGGING -> {
                        stopAutoScrolling()
                    }

                    ViewPager2.SCROLL_STATE_IDLE -> {
                        runAutoScrolling()
                    }
                }
            }
        })

        runAutoScrolling()
    }

    private fun runAutoScrolling() {
        // Removing first keeps at most one pending post, so repeated idle events never stack into
        // faster advances.
        view?.removeCallbacks(this)
        view?.postDelayed(this, SCROLL_MILLS)
    }

    private fun stopAutoScrolling() {
        view?.removeCallbacks(this)
    }

    /**
     * Advances one page and wraps to the first: with 3 images on page 2, (2 + 1) % 3 = 0. It does
     * nothing while no adapter is attached or the adapter is empty.
     */
    override fun run() {
        viewPager.adapter?.itemCount?.let { count ->
            if (count == 0) return

            viewPager.currentItem = (viewPager.currentItem + 1) % count
        }
    }

    override fun onResume() {
        super.onResume()

        initDialog()
        viewPager.adapter = imageSliderAdapter
    }

    /**
     * Sizes the window to 93.4% by 92.8% of the default display; on 1080x1920 that is 1008 by 1781
     * after truncation. The transparent background keeps the window's default frame from drawing
     * around the layout.
     */
    private fun initDialog() {
        val size = Point()
        context?.let {
            (it.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay
        }?.run { getSize(size) }
        val layoutParams = dialog?.window?.attributes

        layoutParams?.width = (size.x * 0.934).toInt()
        layoutParams?.height = (size.y * 0.928).toInt()
        dialog?.window?.attributes = layoutParams
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Only ImageView children are switched: the one at currentPosition gets the on drawable and
     * the rest get the off one. Every indicator starts with the on drawable until the first page
     * selection.
     */
    private fun updateIndicator(currentPosition: Int) {
        indicatorArea.children.forEachIndexed { index, view ->
            if (view is ImageView) {
                val resId = if (index == currentPosition) {
                    R.drawable.detail_image_indicator_on
                } else {
                    R.drawable.detail_image_indicator_off
                }

                view.setImageResource(resId)
            }
        }
    }

    private fun createIndicator() = ImageView(context).apply {
        val marginSide = toDp(6)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        layoutParams.marginStart = marginSide
        layoutParams.marginEnd = marginSide
        this.layoutParams = layoutParams
        setImageResource(R.drawable.detail_image_indicator_on)
    }

    private class ImageSliderAdapter(private val imageUrls: List<ImageUrl>) :
        RecyclerView.Adapter<ImageSliderAdapter.ViewHolder>() {
        class ViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Glide is bound to the item view; the options center-crop each image, then round its
             * corners by toDp(6).
             */
            private val glide = Glide.with(view)
            private val radiusOption = RequestOptions()
                .transform(CenterCrop(), RoundedCorners(view.toDp(6)))

            fun bind(imageUrl: ImageUrl) {
                if (view is ImageView) {
                    glide.load(imageUrl.medium).apply(radiusOption).into(view)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = ImageView(parent.context).apply {
                // ViewPager2 requires its pages to fill the pager, so both dimensions must stay
                // MATCH_PARENT.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER
            }

            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(imageUrls[position])
        }

        override fun getItemCount(): Int {
            return imageUrls.size
        }
    }

    companion object {
        /**
         * Delay between automatic page advances, which is also the wait before scrolling resumes
         * after a drag ends.
         */
        private const val SCROLL_MILLS = 5000L
    }
}
