package hc.iptvproxy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// The app's start under Robolectric, the Android host here (the README's start command): App is
// launched, its main looper runs for a moment, the events that reached Controls are printed, and App
// is closed. Its name keeps it out of the test run.
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        ActivityController<App> app = Robolectric.buildActivity(App.class).setup();
        System.out.println("App started as " + app.get().getPackageName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app.pause().stop().destroy();
        for (ShadowLog.LogItem event : ShadowLog.getLogsForTag(Controls.TAG)) {
            System.out.println("Controls: " + event.msg);
        }
        System.out.println("App closed");
    }
}
