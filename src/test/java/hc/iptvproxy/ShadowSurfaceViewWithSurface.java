package hc.iptvproxy;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

// Robolectric's SurfaceView holder gives no Surface, where a device's always does; libvlc's
// AWindow.attachViews needs one. This holder gives a real Surface.
@Implements(SurfaceView.class)
public class ShadowSurfaceViewWithSurface extends ShadowSurfaceView {

    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface(new SurfaceTexture(false));

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
