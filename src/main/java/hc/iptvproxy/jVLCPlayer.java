/*
 * Hosts libVLC video and subtitle surfaces inside a centred inner frame, sizes that frame to a
 * chosen aspect mode, and forwards key and touch input to a native-side peer through Controls. The
 * constructor loads the vlc library once per process, creates the AWindow and computes a scroll
 * threshold from screen density. setHWA stores the decoder and display modes; setViews reads them
 * when it rebuilds the surfaces and attaches them to AWindow. NewSize refits the frame whenever
 * libVLC reports a video layout, the view is resized or the ratio mode changes. All four shared
 * video and layout dimensions must be known before it changes anything. Layout parameter methods
 * only forward to jCommons.
 */
package hc.iptvproxy;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.FileNotFoundException;

import org.videolan.libvlc.AWindow;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.libvlc.util.HWDecoderUtil;

public class jVLCPlayer extends  FrameLayout implements  IVLCVout.OnNewVideoLayoutListener  {

    /**
     * Opaque handle passed unchanged to every Controls callback so events reach the matching
     * native-side peer.
     */
    private long           pascalObj   = 0;         // Pascal Object
    private Controls       controls    = null;      // Java/Pascal Helper (event send, etc...)
    private Context        context     = null;
    /**
     * Built with this view, the context and the peer handle; every layout parameter method below
     * forwards to it.
     */
    private jCommons       LAMWCommon;

    /**
     * Chooses the libVLC audio output option: OpenSL ES when HWDecoderUtil reports it for the
     * device, otherwise the AudioTrack module.
     */
    public String getAout() {
        return (HWDecoderUtil.getAudioOutputFromDevice() == HWDecoderUtil.AudioOutput.OPENSLES)
                ? "--aout=opensles" : "--aout=android_audiotrack";
    }

    /**
     * Builds a codec option that lists modules in priority order and ends with "all" as the
     * fallback. With hardwareAcceleration 3 or more the decoder is ALL, so on Lollipop or later
     * the result is ":codec=mediacodec_ndk,iomx,all"; with NONE it is just ":codec=all".
     */
    public String getCodec() {
        String codecs = "";
        HWDecoderUtil.Decoder decoder = getDecoder();
        codecs += ":codec=";

        if (decoder == HWDecoderUtil.Decoder.MEDIACODEC
                || decoder == HWDecoderUtil.Decoder.ALL) {
            codecs += getMediaCodecModule();
            codecs += ",";
        }

        if (decoder == HWDecoderUtil.Decoder.OMX
                || decoder == HWDecoderUtil.Decoder.ALL) {
            codecs += "iomx,";
        }

        codecs+= "all";
        return codecs;
    }

    /**
     * Opens a content URI read-only and returns its raw descriptor number, or -1 when the file
     * cannot be found.
     */
    public int getContentFD(String uri)
    {
        int retVal = -1;
        try {
            ContentResolver cr = context.getContentResolver();
            ParcelFileDescriptor fd = cr.openFileDescriptor(Uri.parse(uri), "r");

            // detachFd hands ownership of the descriptor to the caller, who must close it; the
            // ParcelFileDescriptor no longer does.
            retVal = fd.detachFd(); //fd -1 *should* remain invalid/initial value in failure scenario
        } catch (FileNotFoundException fnfe) {
        }

        return retVal;
    }

    public jVLCPlayer(Controls aControls, long pasobj)  {
        super(aControls.activity);
        context = aControls.activity;

        pascalObj    = pasobj;
        controls     = aControls;

        //----------------
        LAMWCommon = new jCommons(this, context, pasobj);

        //----------------
        loadLibraries();

        // Created without a callback; setViews later gives it the video and subtitle surfaces.
        mAWindow = new AWindow(null);
        //----------------------
        DisplayMetrics dm = aControls.activity.getResources().getDisplayMetrics();
        // Get display metrics
        WindowManager windowManager = aControls.activity.getWindowManager();
        // Refills dm from the default display so xdpi and ydpi below come from the real screen.
        windowManager.getDefaultDisplay().getMetrics( dm );
        // scroll threshold: about 2 mm, in pixels
        float dots_per_inch = ((dm.xdpi + dm.ydpi)/2.0f) ;
        float inches_per_mm = 0.03937007874f ;
        // Mean dpi times inches per mm times 2. On a 320 dpi screen this is 320 × 0.03937 × 2 ≈
        // 25.2 pixels, replacing the field default of 20.
        SCROLL_THRESHOLD = dots_per_inch*inches_per_mm*2.0f;
    }

    public void AddLParamsAnchorRule(int rule)              { LAMWCommon.addLParamsAnchorRule(rule); }
    public void AddLParamsParentRule(int rule)              { LAMWCommon.addLParamsParentRule(rule); }
    public void ClearLayoutAll()                            { LAMWCommon.clearLayoutAll(); }
    public AWindow GetAWindow()                             { return mAWindow; }
    public int  GetLParamHeight()                           { return LAMWCommon.getLParamHeight();}
    public int  GetLParamWidth()                            { return LAMWCommon.getLParamWidth();}
    public void SetLGravity(int gravity)                    { LAMWCommon.setLGravity(gravity); }
    public void SetLParamHeight(int height)                 { LAMWCommon.setLParamHeight(height); }
    public void SetLParamWidth(int width)                   { LAMWCommon.setLParamWidth(width); }
    public void SetLWeight(float aWeight)                   { LAMWCommon.setLWeight(aWeight); }
    public void SetLayoutAll(int idAnchor)                  { LAMWCommon.setLayoutAll(idAnchor); }
    public void SetLeftTopRightBottomWidthHeight(int left, int top, int right, int bottom, int width, int height)
    { LAMWCommon.setLeftTopRightBottomWidthHeight(left, top, right, bottom, width, height); }
    public ViewGroup GetParent()                            { return LAMWCommon.getParent();}
    public void SetViewParent(ViewGroup _viewgroup)         { LAMWCommon.setParent(_viewgroup); }
    public void RemoveFromViewParent()                      { LAMWCommon.removeFromViewParent();}
    public void jFree()                                     { LAMWCommon.free(); }
    /**
     * Making the view focusable in touch mode lets requestFocus succeed, so key events reach
     * onKeyDown and onKeyUp.
     */
    public void SetFocus()                                  {
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }
    /**
     * True when this view or any descendant holds focus.
     */
    public boolean IsFocused()                              { return (isFocused() || hasFocus()); }
    public void ResetFocusable()                            {
        setFocusable(false);
        setFocusableInTouchMode(false);
    }
    public View GetView()                                   { return this; }

    /**
     * Sets the inner frame's size for the current ratioAffichage within layoutWidth by
     * layoutHeight. It returns without change unless voutDisplay is 1, direct display is on, a
     * video layout has been reported, the frame exists and all four dimensions are nonzero.
     */
    private void NewSize() {

        // These defaults are used only when ratioAffichage matches none of the modes 0 to 9.
        float newWidth  = 16.0f;
        float newHeight = 9.0f;

        // if : no video or direct display or no frame
        if (   (voutDisplay != 1)
                ||(!isDirectDisplay) ||(!existVideoLayout
                )
                ||(mVideoSurfaceFrame == null)
                || (videoWidth  == 0.0f)
                || (videoHeight == 0.0f)
                || (layoutWidth == 0.0f)
                || (layoutHeight== 0.0f)) return;

        // if origin or best fit
        if (   (ratioAffichage == 0)
                || (ratioAffichage == 1) )  {
            // A video wider than the view fills the width. Example: 1920x1080 in a 1000x1000 view
            // gives 1.78 ≥ 1, so 1000 by 562.5. Mode 0 subtracts one pixel from the derived side
            // (561.5), mode 1 does not.
            if ((videoWidth/videoHeight) >= (layoutWidth/layoutHeight)) {
                newWidth  = layoutWidth;
                newHeight = layoutWidth * (videoHeight/videoWidth) ;
                if (ratioAffichage == 0) newHeight = newHeight-1.0f;
            } else {
                newWidth  = layoutHeight * (videoWidth/videoHeight) ;
                newHeight = layoutHeight;
                if (ratioAffichage == 0) newWidth = newWidth-1.0f;
            }
        }

        // if crop
        if (ratioAffichage == 2) {
            // Crop always fills the width, so the height may exceed the view. Example: 4:3 video
            // in a 1600x900 view gives 1600 by 1200.
            newWidth  = layoutWidth ;
            newHeight = layoutWidth * (videoHeight/videoWidth) ;
        }

        // if 16:9
        if (ratioAffichage == 3) {
            // Fixed ratios compare the target ratio with the view's ratio. Example: 16:9 in a
            // 1280x1024 view (1.25) gives 1.78 ≥ 1.25, so 1280 by 720.
            if ((16.0/9.0) >= (layoutWidth/layoutHeight)) {
                newWidth  = layoutWidth;
                newHeight = layoutWidth * (9.0f/16.0f);
            } else {
                newWidth  = layoutHeight * (16.0f/9.0f);
                newHeight = layoutHeight;
            }
        }

        // if 4:3
        if (ratioAffichage == 4) {
            if ((4.0/3.0) >= (layoutWidth/layoutHeight)) {
                newWidth  = layoutWidth;
                newHeight = layoutWidth * (3.0f/4.0f);
            } else {
                newWidth  = layoutHeight * (4.0f/3.0f) ;
                newHeight = layoutHeight;
            }
        }

        // if 16:10
        if (ratioAffichage == 5) {
            if ((16.0/10.0) >= (layoutWidth/layoutHeight)) {
                newWidth  = layoutWidth;
                newHeight = layoutWidth * (10.0f/16.0f);
            } else {
                newWidth  = layoutHeight * (16.0f/10.0f);
                newHeight = layoutHeight;
            }
        }

        // if 2.21:1
        if (ratioAffichage == 6) {
            // Example: a 1920x1080 view has ratio 1.78, below 2.21, so the frame is 1920 by about
            // 868.8.
            if ((2.21/1.0) >= (layoutWidth/layoutHeight)) {
                newWidth  = layoutWidth;
                newHeight = layoutWidth * (1.0f/2.21f);
            } else {
                newWidth  = layoutHeight * (2.21f/1.0f);
                newHeight = layoutHeight;
            }
        }

        // if 2.35:1
        if (ratioAffichage == 7) {
            if ((2.35/1.0) >= (layoutWidth/layoutHeight)) {
                newWidth  = layoutWidth;
                newHeight = layoutWidth * (1.0f/2.35f);
            } else {
                newWidth  = layoutHeight * (2.35f/1.0f);
                newHeight = layoutHeight;
            }
        }

        // if 2.39:1
        if (ratioAffichage == 8) {
            if ((2.39/1.0) >= (layoutWidth/layoutHeight)) {
                newWidth  = layoutWidth;
                newHeight = layoutWidth * (1.0f/2.39f);
            } else {
                newWidth  = layoutHeight * (2.39f/1.0f);
                newHeight = layoutHeight;
            }
        }

        // if 5:4
        if (ratioAffichage == 9) {
            if ((5.0/4.0) >= (layoutWidth/layoutHeight)) {
                newWidth  = layoutWidth;
                newHeight = layoutWidth * (4.0f/5.0f);
            } else {
                newWidth  = layoutHeight * (5.0f/4.0f);
                newHeight = layoutHeight;
            }
        }



        ViewGroup.LayoutParams pp = mVideoSurfaceFrame.getLayoutParams();
        // Rounding up keeps a fractional size from shrinking, e.g. 868.8 becomes 869.
        pp.width = (int)Math.ceil(newWidth);
        pp.height = (int)Math.ceil(newHeight);

        // Setting the params again is what asks the frame to lay out at the new size.
        mVideoSurfaceFrame.setLayoutParams(pp);
        mVideoSurfaceFrame.invalidate();

    }

    /**
     * Mode index as handled in NewSize. It applies at once only when NewSize's preconditions hold,
     * and setViews resets it to 1.
     */
    public void setRatioAffichage(int value) {
       ratioAffichage = value;
       NewSize();
    }

    /**
     * The magnitude becomes hardwareAcceleration, which getDecoder and getCodec read. Only a
     * positive value selects voutDisplay 1. Example: -3 gives hardwareAcceleration 3 and
     * voutDisplay 2, under which NewSize never resizes.
     */
    public void setHWA(int value) {
        hardwareAcceleration = Math.abs(value);
        if (value > 0)
          {voutDisplay = 1;}
        else
          {voutDisplay = 2;}
    }

    // method from IVLCVout.OnNewVideoLayoutListener


    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {

        // Set before the size test, so a zero-size report still counts as a layout. It zeroes the
        // video size, which makes NewSize return early.
        existVideoLayout = true;

        if ((width   != 0.0f)
            && (height  != 0.0f))  {
            // store video size
            float displayWidth = visibleWidth;
            float displayHeight = visibleHeight;

            // Non-square pixels stretch one visible dimension. The product is computed in int
            // before conversion, so the division truncates. Example: visible 720x576 with SAR
            // 16:15 gives displayWidth = 16×720/15 = 768.
            if (sarNum != sarDen)
            // Check to see if the aspect ratio has been initialized
                if (sarNum != 0 && sarDen != 0) {
                    if (sarNum <= sarDen) {
                        // sar <= 1: stretch the height
                        displayHeight = sarDen * visibleHeight / sarNum;
                    } else {
                        // sar > 1: stretch the width
                        displayWidth = sarNum * visibleWidth / sarDen;
                    }
                }

            // Scales the corrected visible size up to the full buffer size. Example: visible
            // 1920x1080 in a 1920x1088 buffer with square pixels gives videoHeight 1080×1088/1080
            // = 1088.
            videoWidth  = displayWidth  * width /visibleWidth;
            videoHeight = displayHeight * height/visibleHeight;


        }
        else
        {
            videoWidth  = 0.0f;
            videoHeight = 0.0f;
        }

        NewSize();
    }

    //----------------------
    // method from View


      @Override
      protected void onSizeChanged (int w, int h, int oldw, int oldh) {

          super.onSizeChanged(w,h,oldw,oldh);

          // Any size change, even an unchanged one, flags the form and asks the application layout
          // to measure and redraw again.
          controls.formNeedLayout = true;
          controls.appLayout.requestLayout();
          controls.appLayout.invalidate();

          // Only a real change updates the stored view size, tells AWindow the new output size and
          // refits the frame.
          if ((w != oldw) || (h != oldh) ) {
              layoutWidth  = w;
              layoutHeight = h;
              mAWindow.setWindowSize(w, h);
              NewSize();
          }

     }

    /**
     * NDK MediaCodec module on Lollipop and later, the JNI module before.
     */
    private static String getMediaCodecModule() {
        return AndroidUtil.isLolliPopOrLater ? "mediacodec_ndk" : "mediacodec_jni";
    }

    /**
     * Mode 1 uses the decoder the device reports, 3 or more forces ALL, and any other value (0 or
     * 2) gives NONE.
     */
    private HWDecoderUtil.Decoder getDecoder() {
        HWDecoderUtil.Decoder decoder = HWDecoderUtil.Decoder.NONE;
        if (hardwareAcceleration == 1)
               decoder  =  HWDecoderUtil.getDecoderFromDevice();

        if (hardwareAcceleration >= 3)
            decoder  = HWDecoderUtil.Decoder.ALL;
        return decoder;
    }

    /**
     * Direct display is on for mode 1 with a MediaCodec, OMX or ALL decoder, or for mode 4. Mode 3
     * yields decoder ALL but not direct display.
     */
    private void initIsDirectDisplay() {
        HWDecoderUtil.Decoder decoder =  getDecoder();

        // Is hardware decoding enabled
        if (   ((hardwareAcceleration == 1)
                && (decoder == HWDecoderUtil.Decoder.MEDIACODEC || decoder == HWDecoderUtil.Decoder.OMX ||   decoder == HWDecoderUtil.Decoder.ALL))
                || (hardwareAcceleration == 4))
            isDirectDisplay = true;
        else
            isDirectDisplay = false;
    }

    /**
     * Does nothing unless setViews has run. AWindow is detached before both surfaces and the frame
     * leave the hierarchy. Clearing existVideoLayout makes NewSize wait for a fresh layout report.
     */
    public void resetViews() {
        if ( viewIsSet) {
            viewIsSet = false;

            mAWindow.detachViews();

            mVideoSurfaceFrame.removeView(mVideoSurface);
            mVideoSurface = null;

            mVideoSurfaceFrame.removeView(mSubtitlesSurface);
            mSubtitlesSurface = null;

            removeView(mVideoSurfaceFrame);
            mVideoSurfaceFrame = null;

            existVideoLayout = false;
        }
    }

    /**
     * Rebuilds the surfaces from scratch on every call, discarding any previous set first.
     */
    public void setViews() {

       resetViews();

       viewIsSet = true;

       mVideoSurfaceFrame = new FrameLayout(context);
       FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                  ViewGroup.LayoutParams.WRAP_CONTENT);
       lp.gravity = Gravity.CENTER;
       mVideoSurfaceFrame.setLayoutParams(lp);
       mVideoSurfaceFrame.setForegroundGravity(Gravity.CLIP_HORIZONTAL | Gravity.CLIP_VERTICAL);



       mVideoSurface = new SurfaceView(context);
       mSubtitlesSurface = new SurfaceView(context);

       // Media-overlay Z order with a transparent format lets subtitles draw above the video
       // surface.
       mSubtitlesSurface.setZOrderMediaOverlay(true);
       mSubtitlesSurface.getHolder().setFormat(PixelFormat.TRANSPARENT);


       // Recomputed here, so a setHWA call affects direct display only from the next setViews.
       initIsDirectDisplay();


       FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                   ViewGroup.LayoutParams.MATCH_PARENT)  ;

       mVideoSurface.setLayoutParams(lp2) ;
       mSubtitlesSurface.setLayoutParams(lp2) ;

       this.addView(mVideoSurfaceFrame);

       mVideoSurfaceFrame.addView(mVideoSurface);
       mVideoSurfaceFrame.addView(mSubtitlesSurface);



       // Both surfaces must be handed over before attachViews.
       mAWindow.setVideoView(mVideoSurface);
       mAWindow.setSubtitlesView(mSubtitlesSurface);

       // if directdisplay
       if (   (voutDisplay == 1))
               mAWindow.attachViews(this);
       else mAWindow.attachViews();

       // Each rebuild starts in best-fit mode.
       ratioAffichage = 1;
   }

    /**
     * The video size is corrected for sample aspect ratio by onNewVideoLayout. The view size comes
     * from onSizeChanged. NewSize needs all four to be nonzero.
     */
    private float videoWidth   = 0.0f;
    private float videoHeight  = 0.0f;
    private float layoutWidth  = 0.0f;
    private float layoutHeight = 0.0f;


    /**
     * -1 means not tried yet, 0 means loading failed and 1 means loaded. It is shared by every
     * instance.
     */
    private static int                      sInit   = -1; // VLC jni only loaded once

    // Shared
    private int            hardwareAcceleration = 1;
    /**
     * 1 passes this view as AWindow's layout listener; 2 attaches without one.
     */
    private int            voutDisplay          = 1;

    /**
     * 0 and 1 fit the video, 2 crops to the width, and 3 to 9 are 16:9, 4:3, 16:10, 2.21, 2.35,
     * 2.39 and 5:4.
     */
    private int            ratioAffichage       = 1;

    private AWindow mAWindow               = null;

    //1) Private FrameLayout + SurfaceView(s)
    private FrameLayout    mVideoSurfaceFrame  = null;
    private SurfaceView    mVideoSurface       = null;
    private SurfaceView    mSubtitlesSurface   = null;

    /**
     * Guards resetViews so it only tears down views that setViews created.
     */
    private boolean        viewIsSet           = false;

    private boolean existVideoLayout = false;
    private boolean isDirectDisplay  = false;


    // Jni part
    static synchronized boolean loadLibraries() {
        // Synchronized on the class so concurrent constructors load at most once. A failure is
        // cached, so later calls return false without retrying.
        if (sInit != -1) // Do It once only
            return (sInit == 1);
        try {
            System.loadLibrary("vlc");
        } catch (UnsatisfiedLinkError ule) {
            Log.d("crap", "Can't load vlcjni library: " + ule);
            sInit = 0;
            return false;
        } catch (SecurityException se) {
            Log.d("crap", "Encountered a security issue when loading vlcjni library: " + se);
            sInit = 0;
            return false;
        }
        sInit = 1;
        return true;
    }

    /**
     * Reports the key code to the peer, then returns the superclass's default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        this.controls.pOnVLCKeyDown (this.pascalObj, keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        this.controls.pOnVLCKeyUp (this.pascalObj, keyCode);
        return super.onKeyUp(keyCode, event);
    }

    /* ======================= Scroll support ======================== */
    private boolean scrollmask             = false;
    /**
     * Gesture origin. It is moved to the point where the drag threshold was first crossed.
     */
    private float startX                   = 0;
    private float startY                   = 0;
    private float SCROLL_THRESHOLD         = 20;

    /**
     * When false, onTouchEvent ignores every touch and returns false.
     */
    private Boolean enabled                = true;

    /**
     * Tells taps from drags. Down reports click and down. Up reports up only when no drag started.
     * Moves past the threshold start a drag, and every later move reports the origin and the
     * current point.
     */
    @Override
    public boolean onTouchEvent (MotionEvent event) {
        if (!this.enabled) {
            return false;
        }
        else
        {
            float curX;
            float curY;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Each gesture starts as a possible tap.
                    scrollmask = false;
                    startX = event.getX();
                    startY = event.getY();

                    this.controls.pOnClickGeneric(pascalObj);
                    this.controls.pOnDown(pascalObj);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    break;

                case MotionEvent.ACTION_UP:
                    // After a drag scrollmask is already true, so control falls through and up is
                    // not reported.
                    if (!scrollmask) {
                        scrollmask = true;
                        this.controls.pOnUp(pascalObj);
                        break;
                    }
                    /* fall through */
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_POINTER_UP:
                    break;

                case MotionEvent.ACTION_MOVE:
                    curX = event.getX();
                    curY = event.getY();
                    float dx = (curX - startX);
                    float dy = (curY - startY);

                    if (!scrollmask) {
                        float distance = (float) Math.sqrt(dx * dx + dy * dy);
                        // Example with a 25 pixel threshold: a move of (15,20) has distance 25,
                        // which is not greater, so nothing happens; (18,20) is about 26.9, so
                        // dragging starts.
                        if (distance > this.SCROLL_THRESHOLD) {
                            scrollmask = true;
                            // This moves the origin onto the current point, so the drag is
                            // measured from where it began rather than from the touch-down.
                            startX += dx;
                            startY += dy;
                        }
                        break;
                    }
                    else {
                        this.controls.pOnVLCMove(this.pascalObj,
                                                 Math.round(startX),
                                                 Math.round(startY),
                                                 Math.round(startX + dx),
                                                 Math.round(startY + dy));    // origin (x1,y1)  dest (x2,y2)
                    }
                    break;

            }
            // Consuming every event while enabled keeps the move and up events of the gesture
            // coming to this view.
            return true;


        }
    }

}
