package kr.co.sysavan.moreapps;

import android.os.Bundle;

/**
 * What the page asked for when it closed itself: the closePage argument's keys as strings, its
 * "action" always among them.
 */
public class MoreAppsNextActionData {
    public static final String ACTION_OPEN_MEMBERSHIP_PAGE = "openMembershipPage";

    public Bundle keyvalues = new Bundle();

    /**
     * True when the page asks the host to open the membership page once the view is closed.
     */
    public boolean isOpenMembershipPageAction() {
        // False when "action" is missing or holds any other value. Calling equals on the constant
        // copes with a null.
        return ACTION_OPEN_MEMBERSHIP_PAGE.equals(keyvalues.getString("action"));
    }
}
