// Stand-in for the sign-in SDK's configuration (the SDK is not served); see PinkfongID.
package kr.co.sysavan.pinkfongid;

import android.content.Context;

/** Which sign-in environment PinkfongID works against: live or test. */
public final class PinkfongIDConfig {
    final boolean isTest;

    private PinkfongIDConfig(boolean isTest) {
        this.isTest = isTest;
    }

    public static PinkfongIDConfig createInstance(Context context) {
        return new PinkfongIDConfig(false);
    }

    public static PinkfongIDConfig createInstanceForTest(Context context) {
        return new PinkfongIDConfig(true);
    }
}
