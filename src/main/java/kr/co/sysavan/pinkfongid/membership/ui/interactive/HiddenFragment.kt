/*
 * A hidden developer screen that lists NC products from an activity-scoped view model and offers
 * debug actions: toggling pre-live mode, copying the rg token to the clipboard, showing the access
 * token and deleting owned items. Product data flows from the view model's productList LiveData,
 * is filtered and mapped to ListAdapter.Item in onCreate, and is then pushed into ListAdapter,
 * whose ViewHolder renders each row. The view model and adapter are created in onCreate, the views
 * are looked up in onCreateView, and they are wired together in onViewCreated, so that order must
 * be kept.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.util.toast

class HiddenFragment : Fragment() {

    companion object {
        /**
         * Takes no arguments, so each call simply returns a fresh fragment with no bundle.
         */
        fun createInstance(): HiddenFragment {
            return HiddenFragment()
        }
    }

    private lateinit var viewModel: ProductViewModelImpl

    private lateinit var ncItemListView: RecyclerView
    private lateinit var preLiveSwitchView: SwitchCompat
    private lateinit var rgTokenBtnView: Button
    private lateinit var accessTokenBtnView: Button
    private lateinit var ownedItemDeleteAllBtnView: Button

    private lateinit var listAdapter: ListAdapter

    /**
     * Lazy, so requireContext runs on first use from a click handler, when the fragment is
     * attached; touching it before attachment would throw.
     */
    val clipboardManager by lazy {
        requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    // Asks for confirmation before deleting the tapped item
    private val onClick = { item: ListAdapter.Item ->
        AlertDialog.Builder(requireContext())
            .setMessage("${item.sku}를 삭제하시겠습니까??")
            .setNegativeButton("취소") { _, _ -> }
            .setPositiveButton("삭제") { _, _ ->
                activity?.onBackPressed()
                Toast.makeText(requireContext(), "${item.sku} 삭제완료", Toast.LENGTH_SHORT).show()
            }
            .create().show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the host activity, so this fragment shares the same view model instance with
        // other fragments of that activity.
        viewModel = ViewModelProvider(requireActivity()).get(ProductViewModelImpl::class.java)
        listAdapter =
            ListAdapter(
                onClick
            )
        // Observed with the fragment as owner, not its view lifecycle, so updates can arrive
        // before views exist; that is fine because only the adapter, created above, is touched. A
        // null emission is ignored and the previous rows stay. The "???" fallback cannot occur,
        // because rows with a null inApp are filtered out first.
        viewModel.productList.observe(this, Observer {
            if (it == null) return@Observer
            // Only NC items that have in-app data are listed.
            val items = it.map { it.product }
                .filter { it.isNcItem() }
                .filter { it.inApp != null }
                .map { item ->
                    ListAdapter.Item(
                        sku = item.inApp?.sku ?: "???",
                        type = item.type,
                        purchaseToken = item.ownedItem?.originPurchaseToken,
                        isSubscribed = item.isSubscribed,
                        isBindingCurrentId = item.isBindingCurrentId
                    )
                }
            // Replaces the whole list on every emission rather than merging.
            listAdapter.setItems(items)
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the view itself; the
        // lateinit views are assigned only here, so they are usable from onViewCreated on.
        return inflater.inflate(R.layout.fragment_hidden_for_interactive, container, false).also {
            ncItemListView = it.findViewById(R.id.nc_item_list)
            preLiveSwitchView = it.findViewById(R.id.pre_live_switch)
            rgTokenBtnView = it.findViewById(R.id.rg_token)
            accessTokenBtnView = it.findViewById(R.id.access_token)
            ownedItemDeleteAllBtnView = it.findViewById(R.id.delete_owned_item_all)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ncItemListView.adapter = listAdapter
        ncItemListView.layoutManager = LinearLayoutManager(requireContext())
        // The initial state is set before the listener is attached, so restoring the stored value
        // neither writes it back nor shows a toast.
        preLiveSwitchView.isChecked = viewModel.isPreLiveMode
        preLiveSwitchView.setOnCheckedChangeListener { buttonView, isChecked ->
            viewModel.isPreLiveMode = isChecked
            // A null-safe context avoids a crash if the listener fires after the fragment is
            // detached.
            context?.let { toast(it, "pre live : ${if (isChecked) "ON" else "OFF"}") }
        }
        rgTokenBtnView.setOnClickListener {
            // Read once; null only shows a message, while a value is both copied under the
            // "rg_token" label and shown.
            val rgToken = viewModel.rgToken
            toast(requireContext(), when {
                rgToken == null -> "RgToken NULL!"
                else -> {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("rg_token", rgToken))
                    "Rg Token 클립보드에 저장!! $rgToken"
                }
            })
        }
        accessTokenBtnView.setOnClickListener {
            // The callback receives the token, or null when fetching fails, which selects one of
            // two toasts.
            viewModel.accessToken {
                if (it != null) {
                    toast(requireContext(), "AccessToken : $it")
                } else {
                    toast(requireContext(), "AccessToken 가져오기 에러")
                }
            }
        }
        ownedItemDeleteAllBtnView.setOnClickListener {
            viewModel.deleteOwnedItems()
        }
    }

    class ListAdapter(private val onClick: (item: Item) -> Unit) :
        RecyclerView.Adapter<ListAdapter.ViewHolder>() {

        /**
         * Owned by the adapter; setItems copies the caller's list into it.
         */
        private val items = arrayListOf<Item>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.content_nc_item_for_delete, parent, false),
                onClick
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }

        fun setItems(items: List<Item>) {
            this.items.clear()
            this.items.addAll(items)
            // Every row is redrawn, with no diffing.
            notifyDataSetChanged()
        }

        class ViewHolder(
            private val view: View,
            private val onClick: (item: Item) -> Unit
        ) : RecyclerView.ViewHolder(view) {

            private val skuTextView: TextView = view.findViewById(R.id.sku)
            private val hasProductTextView: TextView = view.findViewById(R.id.has_product)

            /**
             * Holders are recycled, so the click listener is reset on each bind to capture the
             * current item. Subscribed and bound to the current ID gives the owned label;
             * subscribed but not bound gives the other-PID label; unsubscribed gives the
             * not-purchased label whatever the binding flag is.
             */
            fun bind(item: Item) {
                skuTextView.text = item.sku
                hasProductTextView.text = when {
                    item.isSubscribed -> when {
                        item.isBindingCurrentId -> "소유됨"
                        else -> "타PID에 바인딩됨"
                    }
                    else -> "구매안됨"
                }
                itemView.setOnClickListener {
                    onClick(item)
                }
            }
        }

        /**
         * The type and purchaseToken fields are carried along but not shown by bind.
         */
        data class Item(
            val sku: String,
            val type: String,
            val purchaseToken: String? = null,
            val isSubscribed: Boolean = false,
            val isBindingCurrentId: Boolean = false
        )
    }
}
