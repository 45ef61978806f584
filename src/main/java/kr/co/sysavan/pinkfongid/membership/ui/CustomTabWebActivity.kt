/*
 * Opens a URL in a Custom Tab from a short-lived activity. start passes the URL as the "url"
 * extra. showKidsLockAndStart first shows a KidsLock and calls start from its callback. onCreate
 * launches the tab, and onResume finishes the activity.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.browser.customtabs.CustomTabsIntent

import kr.co.sysavan.kidslock.KidsLock

class CustomTabWebActivity : Activity() {

    companion object {
        fun showKidsLockAndStart(context: Context, url:String) {
            KidsLock(context, { start(context, url) }, null).show()
        }

        fun start(context: Context, url: String) = context.startActivity(Intent(context, CustomTabWebActivity::class.java).apply { putExtra("url", url) })
    }

    private val chrome = "com.android.chrome"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchCustomTabWeb()
    }

    override fun onResume() {
        super.onResume()
        finish()
    }

    private fun launchCustomTabWeb() {
        val customTabsIntent = CustomTabsIntent.Builder().build()
        // Chrome is pinned as the tab provider only when a launch intent for its package exists.
        // Otherwise the intent keeps no package, and CustomTabsIntent picks the handler.
        val chromeLaunchIntent =packageManager.getLaunchIntentForPackage(chrome)
        if(chromeLaunchIntent!=null){
            customTabsIntent.intent.setPackage(chrome)
        }
        customTabsIntent.launchUrl(this, Uri.parse(intent.getStringExtra("url")))
    }

}
