// Stand-in for the sign-in SDK (kr.co.sysavan.pinkfongid, not served): only the members
// the membership code calls. In memory; signed out at start.
package kr.co.sysavan.pinkfongid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Sign-in singleton. login starts ACTION_SIGN_IN for result; the activity result, handed to
 * PinkfongIDCallbackResult.fromOnActivityResult, signs in the user its extras name. The access
 * token issued at sign-in is ACCESS_TOKEN_PREFIX + user id ("token-42"), which is how the stub
 * server tells the user from "Authorization: Bearer token-42".
 */
public final class PinkfongID {
    public static final String ACTION_SIGN_IN = "kr.co.sysavan.pinkfongid.action.SIGN_IN";
    /** long extra: the user id to sign in. */
    public static final String EXTRA_USER_ID = "kr.co.sysavan.pinkfongid.extra.USER_ID";
    /** String extra: that user's email. */
    public static final String EXTRA_USER_EMAIL = "kr.co.sysavan.pinkfongid.extra.USER_EMAIL";
    public static final String ACCESS_TOKEN_PREFIX = "token-";

    private static PinkfongID instance;
    // One signed-in user for the process; signed out while userId is 0.
    private static long userId;
    private static String userEmail = "";
    private static String accessToken;

    private PinkfongIDConfig config;

    private PinkfongID() {
    }

    public static synchronized PinkfongID getInstance(Context context) {
        if (instance == null) instance = new PinkfongID();
        return instance;
    }

    public void initialize(PinkfongIDConfig config) {
        this.config = config;
    }

    public void login(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN), requestCode);
    }

    static synchronized String signIn(long id, String email) {
        userId = id;
        userEmail = email;
        accessToken = ACCESS_TOKEN_PREFIX + id;
        return accessToken;
    }

    public void logout(PinkfongIDCallback callback) {
        logout(callback, true);
    }

    /** The flag (whether the server session is revoked too) makes no difference here. */
    public void logout(PinkfongIDCallback callback, boolean revoke) {
        synchronized (PinkfongID.class) {
            userId = 0L;
            userEmail = "";
            accessToken = null;
        }
        callback.execute(PinkfongIDCallbackResult.ok(null));
    }

    public void performActionWithFreshTokens(PinkfongIDCallback callback) {
        String token;
        synchronized (PinkfongID.class) {
            token = accessToken;
        }
        callback.execute(token != null
                ? PinkfongIDCallbackResult.ok(token)
                : PinkfongIDCallbackResult.error("Not signed in"));
    }

    public boolean isAuthorized() {
        synchronized (PinkfongID.class) {
            return accessToken != null;
        }
    }

    public long getUserID() {
        synchronized (PinkfongID.class) {
            return userId;
        }
    }

    public String getUserEmail() {
        synchronized (PinkfongID.class) {
            return userEmail;
        }
    }
}
