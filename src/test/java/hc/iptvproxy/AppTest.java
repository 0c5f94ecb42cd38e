/*
 * Starts App under Robolectric and checks the state onCreate leaves behind. The player must sit in
 * the activity's root layout, with its libvlc window attached to a SurfaceView inside a
 * FrameLayout. Billing must also have reported a first status to Controls.
 */
package hc.iptvproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartsWithVideoViewAndBillingStatus() {
        ActivityController<App> controller = Robolectric.buildActivity(App.class).setup();
        App app = controller.get();
        // Running the main looper lets the posted billing callbacks reach Controls before the log
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("hc.iptvproxy", app.getPackageName());
        assertSame(app.controls.appLayout, app.vlcPlayer.GetParent());
        assertTrue(app.vlcPlayer.GetAWindow().areViewsAttached());
        FrameLayout frame = (FrameLayout) app.vlcPlayer.getChildAt(0);
        assertTrue(frame.getChildAt(0) instanceof SurfaceView);
        assertTrue(ShadowLog.getLogsForTag(Controls.TAG).stream().anyMatch(
                log -> log.msg.equals("pOnPurchaseStatusChanged(2, false, false)")));
        controller.pause().stop().destroy();
    }
}
