/*
 * Shows a membership purchase screen with a horizontal product list, a banner header, notices and
 * links to terms pages. The fragment shares its ProductViewModelImpl with the host activity and
 * asks it to refresh in onCreate. Once the view exists, it renders whatever that view model's
 * LiveData emits. Tapping a product sends a purchase request back to the view model only when a
 * product list is loaded, and PurchaseObserver handles purchase results. Views are bound in
 * onCreateView and must be assigned before onViewCreated wires the adapter, observers and
 * listeners.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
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

class ProductFragment : Fragment() {

    private lateinit var glide: RequestManager

    private lateinit var headerView: ImageView
    private lateinit var backView: ImageView
    private lateinit var productListView: RecyclerView
    private lateinit var noticeView: NoticeArea

    private lateinit var tosBtnView: TextView
    private lateinit var restoreBtnView: TextView
    private lateinit var hiddenAreaView: View

    private lateinit var pinkfongServiceTosView: TextView
    private lateinit var pinkfongtvTosView: TextView
    private lateinit var privacyTosView: TextView
    private lateinit var pinkfongStoreImgView: ImageView

    lateinit var viewModel: ProductViewModelImpl

    private lateinit var productListAdapter: ProductListAdapter

    /**
     * Held per fragment instance, so its state persists while the view is destroyed and recreated.
     */
    private val hiddenAccessor = FragmentAccessor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        glide = Glide.with(this)
        // Scoped to the activity, so the view model and its loaded data outlive this fragment's
        // view and are shared with anything in that activity requesting the same class.
        viewModel = ViewModelProvider(requireActivity()).get(ProductViewModelImpl::class.java)
        // Runs once per fragment instance, not on each view recreation.
        viewModel.refreshPage()
        // Built in onCreate so the adapter survives view recreation. The callback casts each
        // tapped bundle to ProductBundle.Ptv, so the list is expected to hold only that variant.
        productListAdapter = ProductListAdapter { productBundle ->
            val products = viewModel.productList.value
            // Without a loaded product list the purchase cannot be checked
            if (products.isNullOrEmpty()) {
                requireContext().toast(R.string.membership_item_unavailable)
            } else {
                // Passes the currently loaded list along with the chosen bundle.
                viewModel.purchaseWithCheck(productBundle as ProductBundle.Ptv, products)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the view itself. Touching
        // any lateinit view before this runs throws UninitializedPropertyAccessException.
        return inflater.inflate(R.layout.fragment_product_for_ptv, container, false).also {
            headerView = it.findViewById(R.id.header)
            backView = it.findViewById(R.id.back)
            productListView = it.findViewById(R.id.product_list)
            noticeView = it.findViewById(R.id.notices_area)
            tosBtnView = it.findViewById(R.id.tos_btn)
            restoreBtnView = it.findViewById(R.id.restore_btn)
            hiddenAreaView = it.findViewById(R.id.hidden_area)
            pinkfongServiceTosView = it.findViewById(R.id.pinkfong_service_tos)
            pinkfongtvTosView = it.findViewById(R.id.pinkfongtv_tos)
            privacyTosView = it.findViewById(R.id.privacy_tos)
            pinkfongStoreImgView = it.findViewById(R.id.pinkfong_store_img)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is attached before observers can deliver a product list. Observers use
        // viewLifecycleOwner, so they stop when the view is destroyed and are not duplicated when
        // it is recreated.
        initView()
        observeLiveData()
        setClickListeners()
    }

    private fun initView() {
        productListView.adapter = productListAdapter
        // Scrolls horizontally in normal order.
        productListView.layoutManager = LinearLayoutManager(
            productListView.context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
    }

    private fun setClickListeners() {
        backView.setOnClickListener {
            requireActivity().finish()
        }

        // The hidden view opens only when attemptAccess returns true and the activity implements
        // HiddenViewAccessible; otherwise the safe cast yields null and the tap does nothing.
        hiddenAreaView.setOnClickListener {
            if (hiddenAccessor.attemptAccess()) {
                (requireActivity() as? HiddenViewAccessible)?.showHiddenView()
            }
        }

        restoreBtnView.setOnClickListener {
            viewModel.sync()
        }
        // Each link view opens its URL string resource through onClickUrlWithKidsLock.
        tosBtnView.onClickUrlWithKidsLock(R.string.pinkfongtv_notice_url)
        pinkfongServiceTosView.onClickUrlWithKidsLock(R.string.pinkfong_total_service_tos_url)
        pinkfongtvTosView.onClickUrlWithKidsLock(R.string.pinkfongtv_tos_url)
        privacyTosView.onClickUrlWithKidsLock(R.string.privacy_tos_url)
        pinkfongStoreImgView.onClickUrlWithKidsLock(R.string.pinkfong_store_url)

        headerView.setOnClickListener {
            // Taps before any banner has loaded are ignored.
            val banner = viewModel.banner.value ?: return@setOnClickListener
            requireActivity().handleHeaderClick(banner)
        }
    }

    private fun observeLiveData() {
        viewModel.purchase.observe(viewLifecycleOwner, PurchaseObserver(this))

        viewModel.productList.observe(viewLifecycleOwner, Observer { products ->
            productListAdapter.setProducts(products)
        })
        viewModel.banner.observe(viewLifecycleOwner, Observer { header ->
            if (header is NavigationHeader) {
                headerView.setBannerImage(header.imageUrl)
            }
        })
        viewModel.noticeList.observe(viewLifecycleOwner, Observer { notices ->
            noticeView.setNotices(notices)
        })
    }

    companion object {
        /**
         * Takes no arguments, so it is equivalent to calling the constructor.
         */
        fun createInstance(): ProductFragment {
            return ProductFragment()
        }
    }

}
