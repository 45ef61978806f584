// Stand-in for the sign-in SDK's callback (the SDK is not served); see PinkfongID.
package kr.co.sysavan.pinkfongid;

/** Receives the outcome of a PinkfongID call. */
public interface PinkfongIDCallback {
    void execute(PinkfongIDCallbackResult result);
}
