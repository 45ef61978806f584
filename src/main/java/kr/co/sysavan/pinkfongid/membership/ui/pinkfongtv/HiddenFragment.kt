/*
 * A debug screen, shown from the product activity, that lists three fixed legacy subscription SKUs
 * and lets a tester buy any of them, toggle pre-live mode, and copy the RG token or the access
 * token to the clipboard. It shares the activity-scoped ProductViewModelImpl, so purchases and the
 * pre-live flag go through the same state the product screen uses. Views are looked up in
 * onCreateView and wired in onViewCreated. The nested ListAdapter renders the SKUs and reports
 * taps back through a callback that starts a Google subscription purchase.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.util.toast

class HiddenFragment : Fragment() {

    companion object {
        fun createInstance(): HiddenFragment {
            return HiddenFragment()
        }

        private const val LEGACY_1MONTH = "pinkfongtv.ko.1month_sspromo"
        private const val LEGACY_1YEAR = "pinkfongtv.ko.1year_subscription"
        private const val LEGACY_PINKFONG_ONLY = "pinkfongtv.ko.1month.pinkfong"
    }

    /**
     * Obtained with the activity as owner and no factory, so it returns the instance the hosting
     * activity already created with its own factory rather than building a separate one.
     */
    private lateinit var viewModel: ProductViewModelImpl
    private lateinit var legacyListView: RecyclerView
    private lateinit var preLiveSwitchView: SwitchCompat
    private lateinit var rgTokenBtnView: Button
    private lateinit var accessTokenBtnView: Button

    private val items = listOf(
        ListAdapter.Item(LEGACY_1MONTH, "subs"),
        ListAdapter.Item(LEGACY_1YEAR, "subs"),
        ListAdapter.Item(LEGACY_PINKFONG_ONLY, "subs")
    )
    /**
     * Lazy because requireContext() fails while the fragment is being constructed; it is first
     * read inside a button click, after the fragment is attached.
     */
    private val clipboardManager: ClipboardManager by lazy {
        requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }
    /**
     * The lambda reads viewModel and requireActivity() only when a row is tapped, which happens
     * after onCreate has set the lateinit field and while the fragment is attached.
     */
    private val listAdapter = ListAdapter {
        viewModel.purchase(PurchaseRequest.Google.Subs(requireActivity(), it.sku))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(ProductViewModelImpl::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_hidden_for_ptv, container, false)
        legacyListView = view.findViewById(R.id.legacy_list)
        preLiveSwitchView = view.findViewById(R.id.pre_live_switch)
        rgTokenBtnView = view.findViewById(R.id.rg_token)
        accessTokenBtnView = view.findViewById(R.id.access_token)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        legacyListView.adapter = listAdapter
        legacyListView.layoutManager = LinearLayoutManager(requireContext())
        // The saved flag is applied before the listener is attached, so restoring the state does
        // not write back to the view model or show a toast.
        preLiveSwitchView.isChecked = viewModel.isPreLiveMode
        preLiveSwitchView.setOnCheckedChangeListener { _, checked ->
            viewModel.isPreLiveMode = checked
            requireContext().toast("pre live : ${if (checked) "ON" else "OFF"}")
        }

        rgTokenBtnView.setOnClickListener {
            // The RG token is read synchronously; a null value only shows a toast, and nothing is
            // copied.
            val rgToken = viewModel.rgToken
            if (rgToken == null) { requireContext().toast("RgToken NULL!") }
            else {
                clipboardManager.setPrimaryClip(ClipData.newPlainText("rg_token", rgToken))
                requireContext().toast("Rg Token 클립보드에 저장!!" + " " + rgToken)
            }
        }
        accessTokenBtnView.setOnClickListener {
            // The access token arrives through a callback, so the null check and the clipboard
            // write happen whenever the view model invokes it, not during the click itself.
            viewModel.accessToken { accessToken ->
            if (accessToken == null) { requireContext().toast("AccessToken NULL!") }
            else {
                clipboardManager.setPrimaryClip(ClipData.newPlainText("access_token", accessToken))
                requireContext().toast("Access Token 클립보드에 저장!!" + " " + accessToken)
            }
            }
        }

        // Runs every time the view is created; setItems clears the list first, so recreating the
        // view does not duplicate rows.
        listAdapter.setItems(items)
    }

    /**
     * Shows one row per Item with its SKU text and passes the tapped Item to onClick; the list is
     * replaced as a whole through setItems.
     */
    class ListAdapter(
        private val onClick: (Item) -> Unit
    ) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {

        data class Item(val sku: String, val type: String)

        class ViewHolder(
            private val view: View,
            private val onClick: (Item) -> Unit
        ) : RecyclerView.ViewHolder(view) {
            private val skuTextView: TextView = view.findViewById(R.id.sku)

            fun bind(item: Item) {
                skuTextView.text = item.sku
                // The listener is set again on every bind because holders are recycled, so each
                // row must report the item it currently shows, not one it showed earlier.
                itemView.setOnClickListener {
                    onClick(item)
                }
            }
        }

        private val items = mutableListOf<Item>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.content_legacy_item_for_ptv, parent, false),
                onClick
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Copies the given list into the adapter's own list, so later changes to the caller's list
         * do not affect it, and redraws every row.
         */
        fun setItems(items: List<Item>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }
    }
}
