/*
 * Shows interactive-app membership products in a horizontal list with a banner header, notices and
 * terms links, and routes user taps to a shared view model. onCreate gets the view model scoped to
 * the hosting activity, asks it to refresh and builds the list adapter. onCreateView only binds
 * views, and onViewCreated then attaches the adapter, observers and click listeners in that order.
 * Data flows from the view model's LiveData into the adapter, header and notice area. Purchase,
 * restore and banner taps flow back into view model calls or activity helpers.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.NavigationHeader
import kr.co.sysavan.pinkfongid.membership.ui.FragmentAccessor
import kr.co.sysavan.pinkfongid.membership.ui.HiddenViewAccessible
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductListAdapter
import kr.co.sysavan.pinkfongid.membership.ui.delegate.PurchaseObserver
import kr.co.sysavan.pinkfongid.membership.ui.view.NoticeArea
import kr.co.sysavan.pinkfongid.membership.ui.view.handleHeaderClick
import kr.co.sysavan.pinkfongid.membership.ui.view.onClickUrlWithKidsLock
import kr.co.sysavan.pinkfongid.membership.ui.view.setBannerImage
import kr.co.sysavan.pinkfongid.membership.util.toast

internal class ProductFragment : Fragment() {

    private lateinit var hiddenAreaView: View
    private lateinit var headerView: ImageView
    private lateinit var viewModel: ProductViewModelImpl
    private lateinit var productListAdapter: ProductListAdapter
    private lateinit var productListView: RecyclerView
    private lateinit var noticesView: NoticeArea
    private lateinit var backView: ImageView

    private lateinit var privacyTosView: TextView
    private lateinit var pinkfongAppTosView: TextView
    private lateinit var pinkfongServiceTosView: TextView

    private lateinit var restoreBtnView: TextView

    /**
     * Gates taps on the hidden area, and the activity is asked to show its hidden view only when
     * attemptAccess returns true.
     */
    private val hiddenAccessor = FragmentAccessor()

    private lateinit var glide: RequestManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        glide = Glide.with(this)

        // Scoped to requireActivity rather than this fragment, so the same instance and its
        // LiveData are shared by the activity and outlive this fragment's view; refreshPage runs
        // on every fragment creation.
        viewModel = ViewModelProvider(requireActivity()).get(ProductViewModelImpl::class.java)
        viewModel.refreshPage()

        // The lambda reads productList at tap time, not when the adapter is built, and a null or
        // empty list shows the unavailable toast instead of purchasing.
        productListAdapter = ProductListAdapter { product ->
            val productList = viewModel.productList.value
            if (!productList.isNullOrEmpty()) {
                viewModel.purchaseWithCheck(product as ProductBundle.Interactive, productList)
            } else {
                toast(requireContext(), R.string.membership_item_unavailable)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_product_for_interactive, container, false)

        headerView = view.findViewById(R.id.header)
        backView = view.findViewById(R.id.back)
        productListView = view.findViewById<RecyclerView>(R.id.product_list)
        noticesView = view.findViewById(R.id.notices_area)
        hiddenAreaView = view.findViewById(R.id.hidden_area)
        restoreBtnView = view.findViewById(R.id.restore_btn)

        pinkfongServiceTosView = view.findViewById(R.id.pinkfong_service_tos)
        pinkfongAppTosView = view.findViewById(R.id.pinkfong_app_tos)
        privacyTosView = view.findViewById(R.id.privacy_tos)

        return view
    }

    /**
     * initView attaches the adapter before observers start, since LiveData redelivers its current
     * value as soon as an observer becomes active.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        observeLiveData()
        setClickListeners()
    }


    private fun initView() {
        // product list 초기화
        productListView.adapter = productListAdapter
        // Horizontal and not reversed, so products scroll sideways from the start edge.
        productListView.layoutManager = LinearLayoutManager(productListView.context, RecyclerView.HORIZONTAL, false)
    }

    private fun setClickListeners() {
        // Back finishes the whole activity rather than popping this fragment.
        backView.setOnClickListener { requireActivity().finish() }

        hiddenAreaView.setOnClickListener {
            if (hiddenAccessor.attemptAccess()) {
                (requireActivity() as? HiddenViewAccessible)?.showHiddenView()
            }
        }
        restoreBtnView.setOnClickListener {
            // Restore only calls viewModel.sync and gives no feedback from here.
            viewModel.sync()
        }

        // Each terms link opens its URL string resource through the kids-lock helper rather than
        // launching it directly.
        pinkfongServiceTosView.onClickUrlWithKidsLock(R.string.pinkfong_total_service_tos_url)
        pinkfongAppTosView.onClickUrlWithKidsLock(R.string.interactive_app_tos_url)
        privacyTosView.onClickUrlWithKidsLock(R.string.privacy_tos_url)

        headerView.setOnClickListener {
            // Taps made before any banner value arrives are ignored.
            val banner = viewModel.banner.value ?: return@setOnClickListener
            requireActivity().handleHeaderClick(banner)
        }
    }

    private fun observeLiveData() {
        // purchase 요청의 결과를 처리합니다.
        viewModel.purchase.observe(viewLifecycleOwner, PurchaseObserver(this))

        viewModel.productList.observe(viewLifecycleOwner) { products ->
            productListAdapter.setProducts(products)
        }

        viewModel.banner.observe(viewLifecycleOwner) { banner ->
            when(banner) {
                is NavigationHeader -> headerView.setBannerImage(banner.imageUrl)
            }
        }

        viewModel.noticeList.observe(viewLifecycleOwner) { noticeList ->
            noticesView.setNotices(noticeList)
        }
    }

    companion object {
        /**
         * Takes no arguments because all data comes from the activity-scoped view model.
         */
        fun createInstance(): ProductFragment = ProductFragment()
    }
}
