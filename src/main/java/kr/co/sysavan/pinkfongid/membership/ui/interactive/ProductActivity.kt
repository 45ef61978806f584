/*
 * Runs the interactive product screen. It builds a ProductViewModelImpl, shows a progress bar
 * while the view model's progress flag is true, and puts ProductFragment into R.id.frame.
 * Messages, dialogs and activity results go to delegates that share the same view model. The view
 * model is created first in onCreate because every later step reads it, and showHiddenView pushes
 * a back-stack entry that the back-stack listener reacts to.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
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

class ProductActivity : BaseProductActivity(), HiddenViewAccessible {

    override val layoutId: Int = R.layout.activity_product
    private val productFragment: Fragment = ProductFragment.createInstance()
    /**
     * Built on the first showHiddenView call and then reused, so repeated calls put the same
     * instance into the frame.
     */
    private val hiddenFragment: Fragment by lazy { HiddenFragment() }
    /**
     * Set in onCreate; reading any of these lateinit fields before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: ProductViewModelImpl
    private lateinit var progressBar: ProgressBar
    private lateinit var activityResultDelegate: ActivityResultDelegate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ViewModel 및 변수 초기화
        initViewModel()
        // bindViews must run before bindObservers because the progress observer writes to
        // progressBar.
        bindViews()
        bindObservers()

        // Fragment 시작
        initFragment()

        // ActivityLiveDataDelegate 초기화
        ActivityLiveDataDelegate(
            MembershipActivityLiveDataHelperImpl(
                this,
                viewModel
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

        // ActivityResultDelegate 초기화
        activityResultDelegate = ActivityResultDelegate(
            ActivityResultHelperImpl(
                viewModel
            )
        ).apply {
            // Gets savedInstanceState, the bundle that onSaveInstanceState filled through
            // saveInstanceState before a recreation.
            init(this@ProductActivity, savedInstanceState)
        }
    }

    private fun initViewModel() {
        // ViewModelProvider scoped to this activity returns the existing instance across
        // configuration changes, so the factory only runs when no instance exists yet.
        viewModel = ViewModelProvider(
            this,
            ProductViewModelFactory(
                Injector.provideProductUseCase(applicationContext),
                ProductCaseHandlerImpl()
            )
        )[ProductViewModelImpl::class.java]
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
        supportFragmentManager.run {
            addOnBackStackChangedListener(
                FragmentManager.OnBackStackChangedListener {
                    // Runs after every push or pop. An empty back stack means ProductFragment is
                    // showing, so true is passed; while HiddenFragment is shown the count is 1 and
                    // false is passed.
                    visibleActionBar(backStackEntryCount == 0, this@ProductActivity)
                }
            )
            // After recreation the restored "product_fragment" stays and no second one is added.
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
        // Forwards every result after the base class has seen it, so the delegate can act on the
        // shared viewModel.
        activityResultDelegate.performActivityResult(
            this,
            requestCode,
            resultCode,
            data
        )
    }

    /**
     * Replaces rather than adds, so ProductFragment leaves R.id.frame. addToBackStack(null) raises
     * the back-stack count to 1 and lets Back restore ProductFragment.
     */
    override fun showHiddenView() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.frame, hiddenFragment, "hidden_fragment")
            .addToBackStack(null)
            .commit()
    }
}
