// Stand-in for the sign-in SDK's result (the SDK is not served); see PinkfongID.
package kr.co.sysavan.pinkfongid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Outcome of a sign-in call: success with the access token, cancelled, or failed with a description. */
public final class PinkfongIDCallbackResult {
    private final boolean success;
    private final boolean cancelled;
    private final String accessToken;
    private final String errorDescription;

    PinkfongIDCallbackResult(boolean success, boolean cancelled, String accessToken, String errorDescription) {
        this.success = success;
        this.cancelled = cancelled;
        this.accessToken = accessToken;
        this.errorDescription = errorDescription;
    }

    static PinkfongIDCallbackResult ok(String accessToken) {
        return new PinkfongIDCallbackResult(true, false, accessToken, null);
    }

    static PinkfongIDCallbackResult error(String description) {
        return new PinkfongIDCallbackResult(false, false, null, description);
    }

    public boolean getSuccess() {
        return success;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isAuthCancelled() {
        return cancelled;
    }

    public String getErrorDescription(Context context) {
        return errorDescription;
    }

    /**
     * Ends the sign-in that PinkfongID.login started. RESULT_OK signs in the user the data names
     * (PinkfongID.EXTRA_USER_ID, PinkfongID.EXTRA_USER_EMAIL); RESULT_CANCELED reports cancelled.
     */
    public static PinkfongIDCallbackResult fromOnActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) {
            return new PinkfongIDCallbackResult(false, true, null, "Sign-in cancelled");
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return error("Sign-in failed (result " + resultCode + ")");
        }
        long userId = data.getLongExtra(PinkfongID.EXTRA_USER_ID, 0L);
        String email = data.getStringExtra(PinkfongID.EXTRA_USER_EMAIL);
        if (userId == 0L || email == null || email.isEmpty()) {
            return error("Sign-in data names no user");
        }
        return ok(PinkfongID.signIn(userId, email));
    }
}
