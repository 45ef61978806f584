/*
 * Shows a MoreAppsView in a full-screen translucent dialog that back and outside touches cannot
 * cancel. Only the view's close actions dismiss it, and no startUrl is assigned.
 */
package kr.co.sysavan.moreapps;

import android.app.Dialog;
import android.content.Context;

public class MoreAppsDialog extends Dialog {
    public MoreAppsDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        MoreAppsView moreAppsView = new MoreAppsView(context);
        setContentView(moreAppsView);
        setCancelable(false);
        moreAppsView.setOnCloseMoreAppsHandler(new MoreAppsView.OnCloseMoreAppsHandler() {
            @Override
            public void onCloseMoreApps(MoreAppsView moreAppsView, MoreAppsNextActionData nextAction) {
                dismiss();
            }
        });
    }
}
