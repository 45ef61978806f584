package kr.co.sysavan.moreapps;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The markets an app build can be published to, and how to open an app's page in one of them.
 * A build names its market as the last part of its package name, e.g. "..._googlemarket".
 */
public class SSMarket {
    public enum MARKET {
        /**
         * %s takes the URL-encoded store id. launchMarket appends "&referrer=..." to whichever of
         * the two URLs it opens.
         */
        GOOGLE("googlemarket", "market://details?id=%s", "https://play.google.com/store/apps/details?id=%s"),
        ONESTORE("onestore", "onestore://common/product/%s", "https://m.onestore.co.kr/mobilepoc/apps/appsDetail.omp?prodId=%s"),
        AMAZON("amazon", "amzn://apps/android?p=%s", "https://www.amazon.com/gp/mas/dl/android?p=%s");

        private final String cmsName;
        private final String appUrlFormat;
        private final String webUrlFormat;

        MARKET(String cmsName, String appUrlFormat, String webUrlFormat) {
            this.cmsName = cmsName;
            this.appUrlFormat = appUrlFormat;
            this.webUrlFormat = webUrlFormat;
        }

        /**
         * The market's name as the moreapps CMS knows it.
         */
        public String getMarketCmsName() {
            return cmsName;
        }
    }

    /**
     * The market of this build; Google when the package name names none.
     */
    public static MARKET findMarket(Context context) {
        MARKET market = findMarketFromPackageName(context);
        return market != null ? market : MARKET.GOOGLE;
    }

    /**
     * The market whose CMS name ends the package name after "_" or ".", or null.
     */
    public static MARKET findMarketFromPackageName(Context context) {
        String packageName = context.getPackageName();
        for (MARKET market : MARKET.values()) {
            // Only a suffix after "_" or "." counts, and the first match in enum order wins. E.g.
            // "kr.co.sysavan.game_googlemarket" gives GOOGLE.
            if (packageName.endsWith("_" + market.cmsName) || packageName.endsWith("." + market.cmsName)) {
                return market;
            }
        }
        return null;
    }

    /**
     * Opens the page of storeId in the market, with utm as the install referrer. Unless webOnly,
     * the market app is tried first and the market's web page is the fallback. newTask is needed
     * when context is not an activity.
     */
    public static void launchMarket(Context context, MARKET market, String storeId, Boolean webOnly, Boolean newTask, UTMParams utm) {
        // Stays empty when utm is null, so no referrer parameter is added.
        String referrer = "";
        if (utm != null) {
            // The referrer is encoded as a whole after its values were encoded, so its own "&" and
            // "=" stay inside one parameter. E.g. "utm_source=a&utm_medium=b" becomes
            // "utm_source%3Da%26utm_medium%3Db".
            referrer = "&referrer=" + encode(UTMParams.getAsReferrerValue(context, utm));
        }
        String id = encode(storeId);
        // webOnly and newTask are boxed and must be non-null, since unboxing a null throws.
        if (!webOnly) {
            try {
                // Throws ActivityNotFoundException when no app handles the market scheme. The
                // return keeps the web page from opening as well.
                context.startActivity(marketIntent(String.format(market.appUrlFormat, id) + referrer, newTask));
                return;
            } catch (ActivityNotFoundException e) {
                // no market app: the web page below
            }
        }
        // Nothing is caught here, so with no handler for the web URL either, the exception reaches
        // the caller.
        context.startActivity(marketIntent(String.format(market.webUrlFormat, id) + referrer, newTask));
    }

    private static Intent marketIntent(String url, Boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Campaign values sent as the install referrer and on moreapps page requests.
     */
    public static class UTMParams {
        public String utmSource = null;
        public String utmMedium = null;

        /**
         * The package name without the market suffix, e.g. "kr.co.sysavan.game" for
         * "kr.co.sysavan.game_googlemarket".
         */
        public static String getUtmSourceFromPackageName(Context context) {
            String packageName = context.getPackageName();
            MARKET market = findMarketFromPackageName(context);
            if (market != null) {
                // Drops the market name and its one-character separator. "a.b_onestore" (12 chars)
                // minus 8 minus 1 leaves "a.b".
                return packageName.substring(0, packageName.length() - market.cmsName.length() - 1);
            }
            return packageName;
        }

        /**
         * "utm_source=..&utm_medium=.." with URL-encoded values; a missing source is taken from
         * the package name, a missing medium is left out.
         */
        public static String getAsReferrerValue(Context context, UTMParams utm) {
            String source = utm.utmSource != null ? utm.utmSource : getUtmSourceFromPackageName(context);
            String value = "utm_source=" + encode(source);
            if (utm.utmMedium != null) {
                value += "&utm_medium=" + encode(utm.utmMedium);
            }
            return value;
        }
    }
}
