/*
 * Every capture returns sequence id 1 and calls only onCaptureCompleted, with an empty result; a
 * real session numbers its captures and calls onCaptureStarted first.
 */
package stubs.device;

import android.graphics.Bitmap;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the camera's capture session (Robolectric shadow, tests only): stopRepeating()
 * does nothing, and capture() delivers one JPEG frame, plain in one solid colour per camera, of
 * each target ImageReader's size to that reader, then reports the capture completed. The last
 * capture request stays readable.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCameraSession extends ShadowCameraCaptureSessionImpl {

    private static CaptureRequest lastCapture;

    @RealObject
    private CameraCaptureSessionImpl session;

    public static CaptureRequest getLastCapture() {
        return lastCapture;
    }

    @Implementation
    protected void stopRepeating() {
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        lastCapture = request;
        CameraDevice device = ReflectionHelpers.getField(session, "mDeviceImpl");
        int color = "0".equals(device.getId()) ? 0xFF30506E : 0xFF3C6E3C;
        for (Surface surface : request.getTargets()) {
            ShadowJpegImageReader reader = ShadowJpegImageReader.of(surface);
            if (reader != null) {
                reader.deliver(jpeg(reader.getWidth(), reader.getHeight(), color));
            }
        }
        // With no Handler this posts to the main looper; a real session uses the calling thread's
        // looper.
        Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
        target.post(() -> callback.onCaptureCompleted(session, request, Shadow.newInstanceOf(TotalCaptureResult.class)));
        return 1;
    }

    private static byte[] jpeg(int width, int height, int color) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        frame.recycle();
        return out.toByteArray();
    }
}
