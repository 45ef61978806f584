/*
 * Places a MoreAppsView over an activity's content, wires its back key and close behavior, and
 * returns the view to the caller. The start URL gets SSMarket tracking parameters before the view
 * is added, because adding it is what triggers the page load. The caller's close handler runs only
 * after the view has removed itself.
 */
package kr.co.sysavan.moreapps;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

public class MoreApps {
    public static final String MOREAPPS_URL_TEST = "https://git.kidsapps.example/pages/tech/moreapps";
    public static final String MOREAPPS_URL_PRODUCTION = "https://moreapps.kidsapps.example/";

    /**
     * Returns the view that was added, so the caller can keep it or close it.
     */
    public static MoreAppsView showMoreAppsView(Activity currentActivity, String startUrl, MoreAppsView.ShowKidsLockDelegate showKidsLockDelegate, MoreAppsView.OnCloseMoreAppsHandler onCloseMoreAppsHandler) {

        ViewGroup contentView = currentActivity.findViewById(android.R.id.content);
        MoreAppsView moreAppsView = new MoreAppsView(currentActivity);
        // A null startUrl leaves the view's default empty start URL in place.
        if (startUrl != null) {
            moreAppsView.startUrl = fillQueryString(currentActivity.getApplicationContext(), startUrl);
        }
        // startUrl must be set before this line. Adding the view attaches it to the window, and
        // onAttachedToWindow loads startUrl at that moment.
        contentView.addView(moreAppsView);
        // Taking focus lets the key listener below receive the back key while the page is shown.
        moreAppsView.setFocusableInTouchMode(true);
        moreAppsView.requestFocus();
        moreAppsView.setShowKidsLockDelegate(showKidsLockDelegate);
        moreAppsView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP closes the view once per back press rather than on both
                // down and up. Returning true keeps the activity from also handling back.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    moreAppsView.finishMoreApps(null);
                    return true;
                }
                return false;
            }
        });
        // Wraps the caller's handler so the view is removed from its parent whether or not a
        // handler was given.
        moreAppsView.setOnCloseMoreAppsHandler(new MoreAppsView.OnCloseMoreAppsHandler() {
            @Override
            public void onCloseMoreApps(MoreAppsView moreAppsView, MoreAppsNextActionData nextAction) {
                moreAppsView.dismiss();
                if (onCloseMoreAppsHandler != null) {
                    onCloseMoreAppsHandler.onCloseMoreApps(moreAppsView, nextAction);
                }
            }
        });
        return moreAppsView;
    }

    /**
     * Same as the four-argument form, using the production start URL.
     */
    public static MoreAppsView showMoreAppsView(Activity currentActivity, MoreAppsView.ShowKidsLockDelegate showKidsLockDelegate, MoreAppsView.OnCloseMoreAppsHandler onCloseMoreAppsHandler) {
        return showMoreAppsView(currentActivity, MOREAPPS_URL_PRODUCTION, showKidsLockDelegate, onCloseMoreAppsHandler);
    }

    /**
     * utm_medium is "app_" plus the CMS name of the market found by package name; for example, a
     * name "m" gives "app_m". When no market matches, a fixed medium is used. The encoded
     * parameters are appended to url after a "?".
     */
    private static String fillQueryString(Context context, String url) {
        String utm_source = SSMarket.UTMParams.getUtmSourceFromPackageName(context);
        SSMarket.MARKET ssmarket = SSMarket.findMarketFromPackageName(context);
        String utm_medium;
        if (ssmarket != null) {
            utm_medium = "app_" + ssmarket.getMarketCmsName();
        } else {
            utm_medium = "app_googlemarket";
        }
        SSMarket.UTMParams utm = new SSMarket.UTMParams();
        utm.utmSource = utm_source;
        utm.utmMedium = utm_medium;
        String qs = SSMarket.UTMParams.getAsReferrerValue(context, utm);
        return url + "?" + qs;
    }

}
