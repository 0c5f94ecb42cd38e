package hc.iptvproxy;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

// The app's start (its layout is R.layout.activity_app, made here in code): it gives the Controls its
// activity and form layout, and creates the components that the Pascal form drives.
public class App extends Activity {

    // Each component's Pascal object, so that their events are told apart.
    static final long VLC_PLAYER_OBJ = 1;
    static final long BILLING_OBJ = 2;

    public Controls controls;
    public jVLCPlayer vlcPlayer;
    public jBilling billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controls = new Controls();
        controls.activity = this;
        controls.appLayout = new RelativeLayout(this);
        setContentView(controls.appLayout);

        vlcPlayer = new jVLCPlayer(controls, VLC_PLAYER_OBJ);
        vlcPlayer.SetViewParent(controls.appLayout);
        vlcPlayer.SetLParamWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        vlcPlayer.SetLParamHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        vlcPlayer.SetLayoutAll(0);
        vlcPlayer.setViews();

        billing = new jBilling(controls, BILLING_OBJ);
    }

    @Override
    protected void onDestroy() {
        billing.jFree();
        vlcPlayer.jFree();
        super.onDestroy();
    }
}
