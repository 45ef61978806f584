/*
 * Shows a web page in a DWebView with a close button, a progress bar and a network-error layout
 * with retry, and lets that page drive native actions through JsApi. Page script can read host
 * info, ask whether an app is installed, launch an app or open its market page, open a URL, and
 * close the view. Launch and URL actions run only while the current page shares scheme, host and
 * port with startUrl. They share a two-second debounce and pass through the kids lock until it is
 * solved once. Closing goes through onCloseMoreAppsHandler on the UI thread, or removes the view
 * when no handler is set, and an app-wide resume callback tells the page to refresh an app that
 * became installed after a market visit.
 */
package kr.co.sysavan.moreapps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.DWebView;

public class MoreAppsView extends ConstraintLayout {
    private static final String TAG = "MoreApps";
    /**
     * Holds the app info from the last market launch. The next resumed activity checks it once and
     * then clears it, so at most one refresh is sent per market visit.
     */
    JSONObject checkAppInfoOnResume = null;
    /**
     * Registered with the web view in init; its annotated methods are what page script can call.
     */
    JsApi jsApi = new JsApi();
    DWebView dwebView = null;
    public interface ShowKidsLockDelegate {
        void showKidsLockForMoreApps(MoreAppsView moreAppsView, String name, Runnable onSolved, Runnable onUnsolved);
    }
    public interface OnCloseMoreAppsHandler {
        void onCloseMoreApps(MoreAppsView moreAppsView, MoreAppsNextActionData nextAction);
    }
    public MoreAppsView(Context context) {
        super(context);
        init(context);
    }

    public MoreAppsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MoreAppsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    /**
     * Set after construction, so a delegate or handler is absent until the caller assigns it.
     */
    ShowKidsLockDelegate showKidsLockDelegate = null;
    OnCloseMoreAppsHandler onCloseMoreAppsHandler = null;
    ActivityOnResumeChecker activityOnResumeChecker = new ActivityOnResumeChecker();
    /**
     * Filled in init from the context and read by every JsApi method that needs the market name.
     */
    SSMarket.MARKET ssmarket = null;
    /**
     * Loaded on attach and on retry. The empty default is what a view loads when no URL was
     * assigned before attaching.
     */
    String startUrl = "";
    /**
     * Written by web view callbacks and read by JsApi methods, which WebView calls on a different
     * thread; that is why it is volatile.
     */
    volatile String currentPageUrl = null;
    /**
     * Cleared once the kids lock is solved, so each view asks for the lock until its first success
     * and never after.
     */
    boolean needKidsLock = true;

    /**
     * Matches on scheme, on host ignoring case, and on port. Because getPort gives -1 when no port
     * is written, an explicit 443 does not match an omitted port. A start URL without a host never
     * matches.
     */
    private boolean isStartOrigin(String url) {
        if (url == null || startUrl == null) {
            return false;
        }
        Uri start = Uri.parse(startUrl);
        Uri page = Uri.parse(url);
        return start.getHost() != null
                && TextUtils.equals(start.getScheme(), page.getScheme())
                && start.getHost().equalsIgnoreCase(page.getHost())
                && start.getPort() == page.getPort();
    }

    /**
     * Runs onSolved at once when there is no delegate or the lock was already solved. Otherwise
     * the delegate decides: onSolved runs only after success, and an unsolved lock silently drops
     * the action.
     */
    void showKidsLockIfFirst(String name, Runnable onSolved) {
        boolean shown = false;
        if (showKidsLockDelegate != null) {
            if (needKidsLock) {
                shown = true;
                showKidsLockDelegate.showKidsLockForMoreApps(this, name, () -> {
                    needKidsLock = false;
                    onSolved.run();
                }, () -> {
                });
            }
        }
        if (!shown) {
            onSolved.run();
        }
    }

    /**
     * Time of the last accepted installOrLaunchApp, openUrl or closePage call. Any of the three
     * arriving within 2000 ms of it is ignored, so one tap cannot fire two actions.
     */
    long doubleClickPreventTime = 0;
    private static final long DOUBLE_CLICK_PREVENT_TIMEMILLS = 2 * 1000;

    /**
     * Called by every constructor. The layout must contain the close, progressBar,
     * network_error_layout, dwebview and retry views, since each is used without a null check.
     */
    private void init(Context context) {
        inflate(context, R.layout.moreapps_view, this);
        findViewById(R.id.close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finishMoreApps(null);
            }
        });
        progressBar = findViewById(R.id.progressBar);
        networkErrorLayout = findViewById(R.id.network_error_layout);
        networkErrorLayout.setVisibility(GONE);

        ssmarket = SSMarket.findMarket(context);
        dwebView = findViewById(R.id.dwebview);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the web view load every navigation itself, so links stay in
                // this view and currentPageUrl follows them.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Blanks a failing page (not a failing image or other subresource) so only the
                // error layout shows; the retry button reloads startUrl.
                if (!request.isForMainFrame()) {
                    return;
                }
                dwebView.loadUrl("about:blank");
                networkErrorLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Set at start as well as at finish, so origin checks see the page being loaded as
                // early as possible.
                currentPageUrl = url;
                // The blank page that replaces a failed one keeps the error layout showing.
                if (!"about:blank".equals(url)) {
                    networkErrorLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                currentPageUrl = url;
            }
        };
        dwebView.setWebViewClient(webViewClient);
        dwebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Mapping 100 to 0 empties the bar when loading completes. For example,
                    // progress 40 shows 40, and 100 shows 0.
                    if (newProgress == 100) {
                        newProgress = 0;
                    }
                    progressBar.setProgress(newProgress);
                }
        });
        // Exposes JsApi's annotated methods to the page's script.
        dwebView.addJavascriptObject(jsApi, null);
        findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always reloads startUrl, not the page that failed; onPageStarted then hides the
                // error layout.
                dwebView.loadUrl(startUrl);
            }
        });
    }

    /**
     * Assigned in init before any callback can reach them.
     */
    ProgressBar progressBar = null;
    View networkErrorLayout = null;


    /**
     * Posted so the close runs on the view's UI thread even when a JsApi call made on a WebView
     * thread asks for it. A null nextAction means a plain close.
     */
    void finishMoreApps(MoreAppsNextActionData nextAction) {
        post(new Runnable() {
            @Override
            public void run() {
                if (onCloseMoreAppsHandler != null) {
                    onCloseMoreAppsHandler.onCloseMoreApps(MoreAppsView.this, nextAction);
                } else {
                    dismiss();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The lifecycle callback stays registered only while the view is attached and is removed
        // on detach, so resume checks stop once the view is gone.
        Log.d(TAG, "onAttachedToWindow");
        ((Application)getContext().getApplicationContext()).registerActivityLifecycleCallbacks(activityOnResumeChecker);
        // Loading here means the page starts only once the view is in a window, and loads again if
        // the view is reattached.
        dwebView.loadUrl(startUrl);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG, "onDetachedFromWindow");
        ((Application)getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(activityOnResumeChecker);
    }

    public void setShowKidsLockDelegate(ShowKidsLockDelegate showKidsLockDelegate) {
        this.showKidsLockDelegate = showKidsLockDelegate;
    }

    public void setOnCloseMoreAppsHandler(OnCloseMoreAppsHandler onCloseMoreAppsHandler) {
        this.onCloseMoreAppsHandler = onCloseMoreAppsHandler;
    }

    /**
     * Removing the view detaches it, which also unregisters the resume callback.
     */
    public void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
    }

    /**
     * Only onActivityResumed does work. It runs the pending install check when any activity of the
     * app resumes, for example on return from the market.
     */
    private class ActivityOnResumeChecker implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            if (checkAppInfoOnResume != null) {
                // When the app is now installed, the page's "refreshApp" handler receives the same
                // app info. Either way the pending info is dropped, so a later resume does not
                // check again.
                boolean installed = jsApi.checkAppInstalled(checkAppInfoOnResume);
                if (installed) {
                    dwebView.callHandler("refreshApp", new Object[]{checkAppInfoOnResume});
                }
                checkAppInfoOnResume = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    /**
     * The annotated methods are called by page script; the private helpers serve them.
     */
    class JsApi {
        /**
         * Reports the market CMS name, OS, OS release, device model, package name and version
         * name. app_version stays "0.0" if the package lookup throws.
         */
        @JavascriptInterface
        public JSONObject getHostSystemInfo(Object obj) throws JSONException {
            JSONObject res = new JSONObject();
            String appVersion = "0.0";
            try {
                appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            } catch (Exception e) {
            }
            res.put("market", ssmarket.getMarketCmsName());
            res.put("os", "android");
            res.put("os_version", String.valueOf(Build.VERSION.RELEASE));
            res.put("model", Build.MODEL);
            res.put("app_bundle_or_pkg", getContext().getPackageName());
            res.put("app_version", appVersion);
            return res;
        }

        /**
         * Returns the first activity able to VIEW the URI, or null when there is none. Callers use
         * only this first match.
         */
        private ResolveInfo queryUrlScheme(String urlScheme) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
            List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(intent, 0);
            if (list.isEmpty()) {
                return null;
            }
            return list.get(0);
        }

        /**
         * Tries the market-specific key first, then the plain key. For example, with market name
         * "m" and name "store_id", it reads "m_store_id", else "store_id", else an empty string.
         */
        private String getValueFromAppInfo(JSONObject appInfo, String name) {
            String marketName = ssmarket.getMarketCmsName();
            return appInfo.optString(marketName + "_" + name, appInfo.optString(name));
        }


        private String getUrlSchemeFromAppInfo(JSONObject appInfo, boolean api) {
            String urlScheme = getValueFromAppInfo(appInfo, "url_scheme");
            if (urlScheme != null && !urlScheme.contains("://")) {
                urlScheme += "://";
            }
            if (urlScheme != null && urlScheme.endsWith("://")){
                if (api) {
                    urlScheme += "api";
                }
            }
            return urlScheme;
        }

        /**
         * Tries the plain form of the scheme first, then its "api" form. Any failure, such as obj
         * not being a JSONObject, is logged and reported as not installed.
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public boolean checkAppInstalled(Object obj) {
            try {
                JSONObject appInfo = (JSONObject) obj;
                String urlScheme = getUrlSchemeFromAppInfo(appInfo, false);
                ResolveInfo resolveInfo = queryUrlScheme(urlScheme);
                if (resolveInfo != null) {
                    return true;
                }
                // fall back to the app's "api" deeplink
                urlScheme = getUrlSchemeFromAppInfo(appInfo, true);
                resolveInfo = queryUrlScheme(urlScheme);
                return resolveInfo != null;
            } catch (Throwable e) {
                Log.e(TAG, "", e);
            }
            return false;
        }

        /**
         * <p>
         *    If the app is installed, the app is launched using its url scheme.
         *    Otherwise the app's page in the current market is opened.
         * <p/>
         *
         * @param obj app info with
         *         store_id: package name of the app in the market,
         *         url_scheme: url scheme used to launch the app.
         * @throws JSONException
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void installOrLaunchApp(Object obj) throws JSONException {
            // The origin check runs before the debounce, so ignored calls do not move the
            // timestamp.
            if (!isStartOrigin(currentPageUrl)) {
                Log.w(TAG, "installOrLaunchApp ignored for page " + currentPageUrl);
                return;
            }
            if (System.currentTimeMillis() - doubleClickPreventTime < DOUBLE_CLICK_PREVENT_TIMEMILLS) {
                return;
            }
            // Set before the kids lock is shown, so a tap that opens the lock still blocks repeats
            // for two seconds.
            doubleClickPreventTime = System.currentTimeMillis();
            showKidsLockIfFirst("installOrLaunchApp", () -> {
                JSONObject appInfo = (JSONObject) obj;
                String urlScheme = getUrlSchemeFromAppInfo(appInfo, false);
                ResolveInfo resolveInfo = queryUrlScheme(urlScheme);
                // Uses the same plain-then-api lookup as checkAppInstalled.
                if (resolveInfo == null) {
                    urlScheme = getUrlSchemeFromAppInfo(appInfo, true);
                    resolveInfo = queryUrlScheme(urlScheme);
                }
                if (resolveInfo != null) {
                    // Finds the target package so that a scheme handled by this app itself is not
                    // relaunched from inside it.
                    String resolvedPackageName = resolveInfo.activityInfo != null
                            ? resolveInfo.activityInfo.packageName : resolveInfo.resolvePackageName;
                    if (getContext().getPackageName().equals(resolvedPackageName)) {
                        Log.i(TAG, "Launching app is me");
                        return;
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    } catch (Throwable e) {
                        Log.e(TAG, "", e);
                    }
                    return;
                } else {
                    // With no handler and a non-empty store_id, the app info is kept for the
                    // resume check. The market page then opens with utm_source taken from the
                    // package name and utm_medium set to "moreapps". An empty store_id does
                    // nothing.
                    String storeId = getValueFromAppInfo(appInfo, "store_id");
                    if (!TextUtils.isEmpty(storeId)) {
                        checkAppInfoOnResume = appInfo;
                        try {
                            String utm_source = SSMarket.UTMParams.getUtmSourceFromPackageName(getContext());
                            SSMarket.UTMParams utm = new SSMarket.UTMParams();
                            utm.utmSource = utm_source;
                            utm.utmMedium = "moreapps";
                            SSMarket.launchMarket(getContext(), ssmarket, storeId, false, true, utm);
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                            // A failed market launch clears the pending check, since no market
                            // visit will come back.
                            checkAppInfoOnResume = null;
                        }
                    }
                }
            });
        }


        @JavascriptInterface
        @SuppressWarnings("unused")
        public void openUrl(Object obj) throws JSONException {
            // Uses the same origin gate and shared debounce as installOrLaunchApp.
            if (!isStartOrigin(currentPageUrl)) {
                Log.w(TAG, "openUrl ignored for page " + currentPageUrl);
                return;
            }
            if (System.currentTimeMillis() - doubleClickPreventTime < DOUBLE_CLICK_PREVENT_TIMEMILLS) {
                return;
            }
            doubleClickPreventTime = System.currentTimeMillis();
            showKidsLockIfFirst("openUrl", () -> {
                // Expects the page to send a plain string URL; anything else, or a URL that no app
                // opens, is logged.
                try {
                    String urlString = (String) obj;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                } catch (Throwable e) {
                    Log.e(TAG, "", e);
                }
            });
        }

        /**
         * This call is debounced but not origin-gated. A String argument becomes the "action"
         * value; null or any other type closes with a null nextAction.
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void closePage(Object obj) throws JSONException {
            if (System.currentTimeMillis() - doubleClickPreventTime < DOUBLE_CLICK_PREVENT_TIMEMILLS) {
                return;
            }
            doubleClickPreventTime = System.currentTimeMillis();
            Log.i(TAG, "closePage " + obj);
            MoreAppsNextActionData nextAction = null;
            if (obj != null) {
                MoreAppsNextActionData actionData = new MoreAppsNextActionData();
                if (obj instanceof JSONObject) {
                    JSONObject data = (JSONObject) obj;
                    // Every key is copied as a string, so nested values arrive as their JSON text.
                    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        actionData.keyvalues.putString(key, data.getString(key));
                    }
                    // The object must contain "action". Otherwise getString throws, and the view
                    // stays open.
                    actionData.keyvalues.putString("action", data.getString("action"));
                    nextAction = actionData;
                } else if (obj instanceof String) {
                    actionData.keyvalues.putString("action", (String) obj);
                    nextAction = actionData;
                }
                finishMoreApps(nextAction);
            } else {
                finishMoreApps(nextAction);
            }
        }
    }
}
