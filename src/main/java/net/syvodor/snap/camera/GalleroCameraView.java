/*
 * A FrameLayout that shows the back camera's preview through the legacy android.hardware.Camera
 * API. onResume opens the camera, works out how far its image must turn to stand upright, and
 * starts the preview. Each preview frame then goes through onPreviewFrame to the PreviewBuffer
 * with that orientation, and each picture from takePicture goes to every PictureCallback with the
 * same orientation. The surface callbacks track whether a display can be attached, so startPreview
 * attaches one only while the surface exists. onPause releases the camera and clears it, so that a
 * later onResume opens it again.
 */
package net.syvodor.snap.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.syvodor.snap.util.log.LoggerProvider;

/**
 * The camera preview: opens the back camera on {@link #onResume()} and releases it on
 * {@link #onPause()}, hands the preview frames to its {@link PreviewBuffer} and the pictures it
 * takes to its {@link PictureCallback}s.
 */
public class GalleroCameraView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final SurfaceView surfaceView;
    private final PreviewBuffer previewBuffer = new PreviewBuffer();
    private final List<PictureCallback> pictureCallbacks = new CopyOnWriteArrayList<>();
    private CameraOpenCallback cameraOpenCallback;
    private CameraPreviewMode previewMode = CameraPreviewMode.FIT_IN;
    /**
     * Null while closed; the public methods that use it check for null and then do nothing.
     */
    private Camera camera;
    /** Degrees the camera's image must be turned clockwise to stand upright, found on opening. */
    private int frameOrientation;
    /**
     * True between surfaceCreated and surfaceDestroyed; the preview display can only be attached
     * while the surface exists.
     */
    private boolean surfaceReady;

    public GalleroCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView);
    }

    public PreviewBuffer getPreviewBuffer() {
        return previewBuffer;
    }

    public void addPictureCallback(PictureCallback pictureCallback) {
        pictureCallbacks.add(pictureCallback);
    }

    public void setCameraOpenCallback(CameraOpenCallback cameraOpenCallback) {
        this.cameraOpenCallback = cameraOpenCallback;
    }

    public void setPreviewMode(CameraPreviewMode previewMode) {
        this.previewMode = previewMode;
        requestLayout();
    }

    /**
     * Opens the first back camera and starts its preview; without one nothing happens.
     */
    public void onResume() {
        // If the camera is already open, a second onResume keeps it rather than opening it again.
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop stops at the first back-facing camera because camera is then no longer null.
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                camera = Camera.open(id);
                // Set only here, from the display rotation at the moment of opening.
                frameOrientation = frameOrientation(info);
            }
        }
        if (camera == null) {
            return;
        }
        // The on-screen preview is turned by the same angle that is passed with frames and
        // pictures.
        camera.setDisplayOrientation(frameOrientation);
        camera.setPreviewCallback(this);
        startPreview();
        // The layout depends on the camera's preview size, which is known only now that the camera
        // is open.
        requestLayout();
        if (cameraOpenCallback != null) {
            cameraOpenCallback.onCameraOpened();
        }
    }

    public void onPause() {
        if (camera != null) {
            // The preview callback is removed before release so that no further frame reaches
            // onPreviewFrame.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            // Before the surface exists, the preview starts without a display; surfaceCreated
            // calls startPreview again to attach it.
            if (surfaceReady) {
                camera.setPreviewDisplay(surfaceView.getHolder());
            }
        } catch (IOException e) {
            // A failed display attach is only logged, and the preview is still started.
            LoggerProvider.getLogger().logException(e);
        }
        camera.startPreview();
    }

    /**
     * Takes a picture, after focusing when asked to; the preview starts again afterwards.
     */
    public void takePicture(boolean acquireFocus) {
        if (camera == null) {
            return;
        }
        if (acquireFocus) {
            // The picture is taken when focusing ends, whether or not focusing succeeded.
            camera.autoFocus((success, focusedCamera) -> capture());
        } else {
            capture();
        }
    }

    private void capture() {
        // Only the JPEG callback is given; the shutter and raw callbacks are null.
        camera.takePicture(null, null, (data, pictureCamera) -> {
            for (PictureCallback pictureCallback : pictureCallbacks) {
                pictureCallback.onPictureTaken(data, frameOrientation);
            }
            // Taking a picture stops the camera preview, so the preview is restarted after every
            // callback has run.
            startPreview();
        });
    }

    public void useFlash(boolean flash) {
        setParameter(flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF, false);
    }

    public void continuousFocus() {
        setParameter(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, true);
    }

    /**
     * The mode is set only when the camera lists it as supported; otherwise, or with no camera,
     * nothing happens. The focus flag chooses between focus mode and flash mode.
     */
    private void setParameter(String mode, boolean focus) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> supported = focus ? parameters.getSupportedFocusModes() : parameters.getSupportedFlashModes();
        if (supported != null && supported.contains(mode)) {
            if (focus) {
                parameters.setFocusMode(mode);
            } else {
                parameters.setFlashMode(mode);
            }
            camera.setParameters(parameters);
        }
    }

    public void setShutterSound(boolean enabled) {
        if (camera != null) {
            camera.enableShutterSound(enabled);
        }
    }

    public void lockToPortrait(boolean lock) {
        lockOrientation(lock, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void lockToLandscape(boolean lock) {
        lockOrientation(lock, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void lockOrientation(boolean lock, int orientation) {
        // Only an Activity can request an orientation, so in any other context the call is
        // ignored. Unlocking sets UNSPECIFIED, not whatever was requested before.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setRequestedOrientation(lock ? orientation : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Degrees the image of the camera described must be turned clockwise to stand upright on the
     * display.
     */
    private int frameOrientation(Camera.CameraInfo info) {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // getRotation gives 0..3 quarter turns, so multiplying by 90 gives degrees.
        int displayRotation = windowManager.getDefaultDisplay().getRotation() * 90;
        // Adding 360 keeps the result non-negative. For example, a sensor at 90 with the display
        // at rotation 3 (270) gives (90 - 270 + 360) % 360 = 180; with the display at 0 it gives
        // 90.
        return (info.orientation - displayRotation + 360) % 360;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera previewCamera) {
        // The frame size is read from the camera's parameters on every frame and passed on with
        // the data.
        Camera.Size size = previewCamera.getParameters().getPreviewSize();
        previewBuffer.onFrame(data, size.width, size.height, frameOrientation);
    }

    /**
     * Lays the preview, and the views laid over it, out at the camera's aspect ratio, centred,
     * filling or fitting the view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int previewWidth = width;
        int previewHeight = height;
        if (camera != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            // At 90 or 270 degrees the image stands on its side, so its width and height swap
            // before scaling.
            boolean turned = frameOrientation % 180 != 0;
            float sourceWidth = turned ? size.height : size.width;
            float sourceHeight = turned ? size.width : size.height;
            // Example: a 1280x720 preview turned 90 degrees is 720x1280. In a 1080x1080 view,
            // FIT_IN takes min(1.5, 0.84375) = 0.84375, giving 608x1080, while FILL_IN takes 1.5,
            // giving 1080x1920.
            float scale = previewMode == CameraPreviewMode.FILL_IN
                    ? Math.max(width / sourceWidth, height / sourceHeight)
                    : Math.min(width / sourceWidth, height / sourceHeight);
            previewWidth = Math.round(sourceWidth * scale);
            previewHeight = Math.round(sourceHeight * scale);
        }
        // In FILL_IN the offsets go negative, so the overflow is cut off equally on both sides.
        int x = (width - previewWidth) / 2;
        int y = (height - previewHeight) / 2;
        // Every child gets the same rectangle, so views laid over the preview line up with it.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(x, y, x + previewWidth, y + previewHeight);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // When the camera opened before the surface existed, this call attaches the display to it.
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Until the next surfaceCreated, startPreview then leaves the display unattached.
        surfaceReady = false;
    }
}
