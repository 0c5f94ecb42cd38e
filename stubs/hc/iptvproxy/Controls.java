// Stand-in for LAMW's Pascal side of the app: the native form code that creates the components
// and receives their events is not in this repository. It holds what the components use, and each
// callback logs its name and arguments under one tag, which is how a run or a test sees what the
// Pascal side would receive.
package hc.iptvproxy;

import android.app.Activity;
import android.util.Log;
import android.widget.RelativeLayout;

public class Controls {

    public static final String TAG = "Controls";

    public Activity activity;
    public RelativeLayout appLayout;
    public boolean formNeedLayout = false;

    private void event(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        Log.i(TAG, line.append(')').toString());
    }

    public void pOnPurchaseStatusChanged(long pasobj, boolean hasOneTimePurchase, boolean isSubscribed) {
        event("pOnPurchaseStatusChanged", pasobj, hasOneTimePurchase, isSubscribed);
    }

    public void pOnBillingError(long pasobj, String errorMessage) {
        event("pOnBillingError", pasobj, errorMessage);
    }

    public void pOnPurchasePending(long pasobj) {
        event("pOnPurchasePending", pasobj);
    }

    public void pOnPurchaseCancelled(long pasobj) {
        event("pOnPurchaseCancelled", pasobj);
    }

    public void pOnProductDetailsLoaded(long pasobj) {
        event("pOnProductDetailsLoaded", pasobj);
    }

    public void pOnVLCKeyDown(long pasobj, int keyCode) {
        event("pOnVLCKeyDown", pasobj, keyCode);
    }

    public void pOnVLCKeyUp(long pasobj, int keyCode) {
        event("pOnVLCKeyUp", pasobj, keyCode);
    }

    public void pOnClickGeneric(long pasobj) {
        event("pOnClickGeneric", pasobj);
    }

    public void pOnDown(long pasobj) {
        event("pOnDown", pasobj);
    }

    public void pOnUp(long pasobj) {
        event("pOnUp", pasobj);
    }

    public void pOnVLCMove(long pasobj, int x1, int y1, int x2, int y2) {
        event("pOnVLCMove", pasobj, x1, y1, x2, y2);
    }
}
