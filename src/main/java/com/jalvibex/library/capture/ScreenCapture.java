/*
 * Captures the screen through a MediaProjection and forwards each image's pixels to frameConsumer.
 * initProjection turns a projection permission result into a MediaProjection and must succeed
 * before startCapture. startCapture sizes an ImageReader to the video size and creates a virtual
 * display that renders into the reader's surface, with callbacks on the given handler. Each
 * available image has its first plane passed on with a refreshed captureState and the current
 * time. stopCapture releases the display, stops the projection and closes the reader.
 */
package com.jalvibex.library.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.capture.frame.CaptureState;
import com.jalvibex.library.capture.frame.FrameData;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ScreenSize;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ScreenCapture extends BaseCapture {
    private static final String TAG = ScreenCapture.class.getSimpleName();
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;

    private final CaptureState captureState = new CaptureState();

    ScreenCapture(CaptureContext captureContext) {
        super(captureContext);
    }

    /**
     * Returns false when data is null or the manager yields no projection; the manager is looked
     * up once and then reused.
     */
    public boolean initProjection(int resultCode, Intent data) {
        if(projectionManager == null) {
            projectionManager = (MediaProjectionManager)JalvibexCore.getInstance().getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }

        mediaProjection = data == null ? null : projectionManager.getMediaProjection(resultCode, data);
        return mediaProjection != null;
    }

    public void startCapture(Handler handler)
    {
        int density = JalvibexCore.getInstance().getApplication().getResources().getDisplayMetrics().densityDpi;
        ScreenSize size = JalvibexCore.getInstance().getDeviceInfoProvider().getVideoSize(JalvibexCore.getInstance().getApplication());
        // At most three images can be held at once, and each is closed right after its frame is
        // handed on.
        imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), PixelFormat.RGBA_8888, 3);
        virtualDisplay = mediaProjection.createVirtualDisplay("screencap", size.getWidth(), size.getHeight(), density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, imageReader.getSurface(), null, handler);
        imageReader.setOnImageAvailableListener(imageListener, handler);
    }

    public void stopCapture() {
        if(virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if(mediaProjection != null) {
            mediaProjection.stop();
        }
        if(imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    private final ImageReader.OnImageAvailableListener imageListener  = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            try {
                // acquireLatestImage skips older queued images, so a slow consumer gets the newest
                // frame instead of a backlog.
                image = reader.acquireLatestImage();
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    captureState.update(JalvibexCore.getInstance());
                    // RGBA_8888 images have a single plane. Its buffer is valid only until the
                    // image is closed below, so the consumer has to use it within onFrame.
                    frameConsumer.onFrame(planes[0].getBuffer(), new FrameData(planes[0]), captureState, System.currentTimeMillis());
                }
            } catch (Exception | NoSuchMethodError | OutOfMemoryError ex) {
                Logger.error(TAG, "onImageAvailable() failed", ex);
            } finally {
                if(image != null) {
                    try{
                        image.close();
                    }
                    catch (Exception e) {
                        Logger.error(TAG, "Failed to close image", e);
                    }
                }
            }
        }
    };
}
