/*
 * Runs the App's jVLCPlayer under Robolectric with a display of known density. It checks the
 * player through its own getters, its FrameLayout child's layout params and the Controls log (the
 * 1 in each event is VLC_PLAYER_OBJ). Native libvlc does not load here, so the tests cover the
 * Java side: codec and audio options, building and sizing the video views, layout params, focus,
 * keys and touch. The log is cleared after start so that each test sees only its own events.
 */
package hc.iptvproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VLCPlayerTest {

    private ActivityController<App> controller;
    private App app;
    private jVLCPlayer player;

    @Before
    public void startApp() {
        // 508 dpi: 2 mm is 40 pixels.
        Display display = ShadowDisplay.getDefaultDisplay();
        // Set before the activity starts, so the player made in onCreate gets this density.
        shadowOf(display).setXdpi(508f);
        shadowOf(display).setYdpi(508f);
        controller = Robolectric.buildActivity(App.class).setup();
        app = controller.get();
        player = app.vlcPlayer;
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
    }

    @After
    public void closeApp() {
        controller.pause().stop().destroy();
    }

    private List<String> events() {
        return ShadowLog.getLogsForTag(Controls.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private FrameLayout frame() {
        return (FrameLayout) player.getChildAt(0);
    }

    private String frameSize() {
        ViewGroup.LayoutParams lp = frame().getLayoutParams();
        return lp.width + "x" + lp.height;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Events go through dispatchTouchEvent, the path a real touch takes to the view's
        // handlers.
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void createsViewTryingLibvlcOnceWithItsWindow() {
        // loadLibraries fails under Robolectric. Equal counts of log lines under "crap" before and
        // after making another player show that a new instance does not try loading again.
        int tries = ShadowLog.getLogsForTag("crap").size();
        assertFalse(jVLCPlayer.loadLibraries());
        new jVLCPlayer(app.controls, 3);
        assertEquals(tries, ShadowLog.getLogsForTag("crap").size());
        assertNotNull(player.GetAWindow());
    }

    @Test
    public void hardwareAccelerationPicksOutputAndDecoder() {
        // Negative and positive values give different codec lists, and each list checked ends in
        // "all".
        player.setHWA(-2);
        assertEquals(":codec=all", player.getCodec());
        assertEquals("--aout=android_audiotrack", player.getAout());
        player.setHWA(3);
        assertEquals(":codec=mediacodec_ndk,iomx,all", player.getCodec());
        player.setHWA(1);
        assertTrue(player.getCodec().endsWith("all"));
    }

    @Test
    public void contentUriGivesDescriptor() throws Exception {
        File file = File.createTempFile("video", ".ts");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // A descriptor number is 0 or more.
        int fd = player.getContentFD("file://" + file.getAbsolutePath());
        assertTrue(fd >= 0);
        // Repeated gc gives the resolver's descriptor object time to be collected. /proc/self/fd
        // then shows that the number was kept open on the same file.
        for (int i = 0; i < 10; i++) {
            System.gc();
            Thread.sleep(50);
        }
        // The number still names the file once the resolver's descriptor object is collected.
        assertEquals(file.toPath().toRealPath(), Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd)));
        assertEquals(-1, player.getContentFD("file://" + file.getAbsolutePath() + ".missing"));
    }

    @Test
    public void setViewsAttachesSurfacesWithoutStackingAndResetDetaches() {
        // setViews already ran in onCreate, and a second call must still leave one frame with two
        // children, the second a SurfaceView.
        player.setViews();
        assertEquals(1, player.getChildCount());
        assertEquals(2, frame().getChildCount());
        assertTrue(frame().getChildAt(1) instanceof SurfaceView);
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) frame().getLayoutParams()).gravity);
        assertTrue(player.GetAWindow().areViewsAttached());

        player.resetViews();
        assertEquals(0, player.getChildCount());
        assertFalse(player.GetAWindow().areViewsAttached());
    }

    @Test
    public void videoSizeFollowsDisplayMode() {
        player.setHWA(4);
        player.setRatioAffichage(4);
        player.setViews();
        // Fitting 1920x1080 to a width of 1000 gives 1000 × 1080 / 1920 = 562.5. Mode 0 truncates
        // that to 562 and mode 1 rounds it up to 563; mode 9 fills the whole 1000x800.
        player.layout(0, 0, 1000, 800);
        player.onNewVideoLayout(null, 1920, 1080, 1920, 1080, 1, 1);
        assertEquals("1000x563", frameSize());

        String[] expected = {"1000x562", "1000x563", "1000x563", "1000x563", "1000x750", "1000x625",
                "1000x453", "1000x426", "1000x419", "1000x800"};
        for (int mode = 0; mode <= 9; mode++) {
            player.setRatioAffichage(mode);
            assertEquals("mode " + mode, expected[mode], frameSize());
        }

        // A layout wider than the picture: fitting takes the height, crop still the width.
        player.layout(0, 0, 1000, 400);
        // At 1000x400, 400 × 1920 / 1080 = 711.1 gives 711 and 712 as before. Mode 3 gives 712
        // too, and mode 2 keeps 1000x563, taller than the layout.
        String[] wide = {"711x400", "712x400", "1000x563", "712x400"};
        for (int mode = 0; mode <= 3; mode++) {
            player.setRatioAffichage(mode);
            assertEquals("wide mode " + mode, wide[mode], frameSize());
        }
    }

    @Test
    public void sampleAspectRatioStretchesOneSide() {
        player.setHWA(4);
        player.setViews();
        player.layout(0, 0, 1000, 800);
        // SAR 16:15 widens 720 to 768, and 768x576 is 4:3, so a width of 1000 gives 750. SAR 8:9
        // narrows 720 to 640, and 640x480 is 4:3 as well.
        player.onNewVideoLayout(null, 720, 576, 720, 576, 16, 15);
        assertEquals("1000x750", frameSize());
        player.onNewVideoLayout(null, 720, 480, 720, 480, 8, 9);
        assertEquals("1000x750", frameSize());
    }

    @Test
    public void sizeStaysWithoutDirectDisplay() {
        // With HWA -4 and with HWA 2, the frame keeps WRAP_CONTENT (-2) both ways after a new
        // video layout.
        player.setHWA(-4);
        player.setViews();
        player.layout(0, 0, 1000, 800);
        player.onNewVideoLayout(null, 1920, 1080, 1920, 1080, 1, 1);
        assertEquals("-2x-2", frameSize());

        player.setHWA(2);
        player.setViews();
        player.onNewVideoLayout(null, 1920, 1080, 1920, 1080, 1, 1);
        assertEquals("-2x-2", frameSize());
    }

    @Test
    public void sizeChangeAsksFormForLayout() {
        // Cleared first, so the assertion shows that this layout call set it.
        app.controls.formNeedLayout = false;
        player.layout(0, 0, 640, 360);
        assertTrue(app.controls.formNeedLayout);
        assertTrue(app.controls.appLayout.isLayoutRequested());
    }

    @Test
    public void layoutCallsGiveRelativeLayoutParams() {
        // Size and margins come from this one call. CENTER_HORIZONTAL becomes a parent rule with
        // the value TRUE, and BELOW an anchor rule pointing at id 7.
        player.SetLeftTopRightBottomWidthHeight(10, 20, 30, 40, 300, 200);
        player.AddLParamsParentRule(RelativeLayout.CENTER_HORIZONTAL);
        player.AddLParamsAnchorRule(RelativeLayout.BELOW);
        player.SetLayoutAll(7);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) player.getLayoutParams();
        assertEquals(300, player.GetLParamWidth());
        assertEquals(200, player.GetLParamHeight());
        assertEquals(300, lp.width);
        assertEquals(200, lp.height);
        assertEquals(10, lp.leftMargin);
        assertEquals(40, lp.bottomMargin);
        assertEquals(RelativeLayout.TRUE, lp.getRule(RelativeLayout.CENTER_HORIZONTAL));
        assertEquals(7, lp.getRule(RelativeLayout.BELOW));

        // Strips rules from the existing params object in place and empties both lists, so
        // SetLayoutAll(7) then builds params without BELOW.
        player.ClearLayoutAll();
        assertEquals(0, lp.getRule(RelativeLayout.BELOW));
        player.SetLayoutAll(7);
        assertEquals(0, ((RelativeLayout.LayoutParams) player.getLayoutParams()).getRule(RelativeLayout.BELOW));
    }

    @Test
    public void parentsTakeGravityAndWeight() {
        LinearLayout linear = new LinearLayout(app);
        // Detaches the player from the root layout before adding it, which leaves the root empty.
        player.SetViewParent(linear);
        assertSame(linear, player.GetParent());
        assertEquals(0, app.controls.appLayout.getChildCount());
        player.SetLGravity(Gravity.RIGHT);
        player.SetLWeight(2f);
        player.SetLayoutAll(0);
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) player.getLayoutParams();
        assertEquals(2f, llp.weight, 0f);
        assertEquals(Gravity.RIGHT, llp.gravity);

        FrameLayout frame = new FrameLayout(app);
        player.SetViewParent(frame);
        // Gravity stays stored, so the FrameLayout params get the RIGHT that was set for the
        // LinearLayout.
        player.SetLayoutAll(0);
        assertEquals(Gravity.RIGHT, ((FrameLayout.LayoutParams) player.getLayoutParams()).gravity);

        player.RemoveFromViewParent();
        assertNull(player.GetParent());
        player.SetViewParent(app.controls.appLayout);
        // jFree detaches the player from its parent.
        player.jFree();
        assertEquals(0, app.controls.appLayout.getChildCount());
    }

    @Test
    public void focusIsTakenAndGivenUp() {
        player.SetFocus();
        assertTrue(player.IsFocused());
        // Dropping focusability also clears the focus taken by SetFocus.
        player.ResetFocusable();
        assertFalse(player.isFocusable());
        assertFalse(player.IsFocused());
    }

    @Test
    public void remoteKeysReachControls() {
        player.SetFocus();
        // Keys dispatched to the activity reach the focused player; 23 is KEYCODE_DPAD_CENTER.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(List.of("pOnVLCKeyDown(1, 23)", "pOnVLCKeyUp(1, 23)"), events());
    }

    @Test
    public void tapReportsClickDownAndUp() {
        // ACTION_DOWN reports a click and then a down; ACTION_UP reports an up.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        assertEquals(List.of("pOnClickGeneric(1)", "pOnDown(1)", "pOnUp(1)"), events());
    }

    @Test
    public void dragPastThresholdReportsMovesFromAnchor() {
        // The threshold is 40 px. Moves of 39 px on either axis report nothing, and the move to
        // 141 (41 px) passes it and becomes the anchor without an event. The next move reports
        // from that anchor to (150, 120), and ACTION_UP after a drag reports no up.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 139, 100);
        touch(MotionEvent.ACTION_MOVE, 100, 139);
        touch(MotionEvent.ACTION_MOVE, 141, 100);
        touch(MotionEvent.ACTION_MOVE, 150, 120);
        touch(MotionEvent.ACTION_UP, 150, 120);
        assertEquals(List.of("pOnClickGeneric(1)", "pOnDown(1)", "pOnVLCMove(1, 141, 100, 150, 120)"), events());
    }
}
