/*
 * Hosts the product screen: it builds the shared ProductViewModelImpl with its factory, shows a
 * progress bar while the view model reports work, and delegates message, error and dialog
 * observation and activity results to helper delegates. The product fragment fills the frame at
 * start. showHiddenView swaps in the debug fragment on the back stack, and the Up arrow is shown
 * only while that entry exists.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.HiddenViewAccessible
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModelFactory
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityLiveDataDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultHelperImpl
import kr.co.sysavan.pinkfongid.membership.ui.delegate.MembershipActivityLiveDataHelperImpl

class ProductActivity: BaseProductActivity(), HiddenViewAccessible {

    override val layoutId: Int get() = R.layout.activity_product

    /**
     * Created eagerly with the activity; after recreation this new instance is unused, because
     * initFragment adds it only when no fragment with that tag has been restored.
     */
    private val productFragment: Fragment = ProductFragment.createInstance()
    /**
     * Lazy, so the hidden fragment is built only on first request and the same instance is reused
     * by later calls to showHiddenView.
     */
    private val hiddenFragment: Fragment by lazy { HiddenFragment.createInstance() }

    private lateinit var activityResultDelegate: ActivityResultDelegate
    private lateinit var viewModel: ProductViewModelImpl
    private lateinit var progressBar: ProgressBar

    /**
     * The view model must exist before the observers, the delegates and the fragments that read
     * it, so initViewModel comes first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViewModel()
        bindViews()
        bindObservers()
        initFragment()
        ActivityLiveDataDelegate(
            MembershipActivityLiveDataHelperImpl(
                this, viewModel
            )
        ).apply {
            observeMessage()
            observeResMessage()
            observeRestoreError()
            observeRetry()
            observeError()
            observePurchasableDialog()
            observeUnPurchasableDialog()
        }
        activityResultDelegate = ActivityResultDelegate(
            ActivityResultHelperImpl(
                viewModel
            )
        )
        // Receives savedInstanceState so the delegate can restore the state that
        // onSaveInstanceState stores through saveInstanceState.
        activityResultDelegate.init(this, savedInstanceState)
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(
            this,
            ProductViewModelFactory(
                Injector.provideProductUseCase(applicationContext),
                ProductCaseHandlerImpl()
            )
        ).get(ProductViewModelImpl::class.java)
    }

    private fun bindViews() {
        progressBar = findViewById(R.id.progress)
    }

    private fun bindObservers() {
        viewModel.progress.observe(this, Observer {
            progressBar.visibility = when (it) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        })
    }

    private fun initFragment() {
        supportFragmentManager.apply {
            addOnBackStackChangedListener {
                // The back stack is non-empty only after showHiddenView, so Up appears just on the
                // hidden screen and disappears once it is popped.
                supportActionBar?.setDisplayHomeAsUpEnabled(backStackEntryCount > 0)
            }
            // Added without a back stack entry, so Back from here closes the activity rather than
            // leaving an empty frame; after recreation the restored one stays.
            if (findFragmentByTag("product_fragment") == null) {
                beginTransaction()
                    .add(R.id.frame, productFragment, "product_fragment")
                    .commit()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        activityResultDelegate.saveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded to the delegate, which handles it against the shared view
        // model.
        activityResultDelegate.performActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * replace together with addToBackStack lets Back undo the swap and bring the product fragment
     * back into the frame.
     */
    override fun showHiddenView() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.frame, hiddenFragment, "hidden_fragment")
            .addToBackStack(null)
            .commit()
    }
}
