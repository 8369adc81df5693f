/*
 * Gathers device helpers: an operating-system brand probe through reflection, resolution of a file
 * or content Uri to a filesystem path, and selection of the recording size whose aspect ratio best
 * matches the screen. The helpers share no state, and each can be called on its own.
 */
package io.dcloud.uniplugin.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Size;

public class Utils {

    /**
     * 是否鸿蒙系统
     */
    public static boolean isHarmonyOS() {
        // Any failure, including the class or method being absent, is caught and read as false, so
        // the probe never throws.
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildEx.getMethod("getOsBrand").invoke(null);
            return "harmony".equalsIgnoreCase(String.valueOf(osBrand));
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Android Q 及以上：uri 对应的文件路径
     */
    public static String uriToFileApiQ(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // File Uris already carry the path.
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // Content Uris are resolved by querying the DATA column, and try-with-resources closes
            // the cursor on every way out.
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException if the provider
                    // returns no DATA column.
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            }
        }
        // Any other scheme, a null cursor or an empty result yields null.
        return null;
    }

    /**
     * 录像尺寸：与屏幕宽高比（长边/短边）最接近的，相同时取最大的
     */
    public static Size getMatchingSize(Context context, CameraManager cameraManager, String cameraId) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Ratios are long side over short side, so orientation doesn't change the comparison.
        float screenRatio = (float) Math.max(metrics.widthPixels, metrics.heightPixels)
                / Math.min(metrics.widthPixels, metrics.heightPixels);
        Size matching = null;
        float matchingDiff = Float.MAX_VALUE;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            for (Size size : map.getOutputSizes(MediaRecorder.class)) {
                float ratio = (float) Math.max(size.getWidth(), size.getHeight())
                        / Math.min(size.getWidth(), size.getHeight());
                float diff = Math.abs(ratio - screenRatio);
                // Worked case: on a 320x470 screen the ratio is 1.469. A size of 1920x1080 gives
                // 1.778 (a difference of 0.309), and 1280x960 gives 1.333 (a difference of 0.135),
                // so 1280x960 wins. When two differences are equal, the size with more pixels is
                // kept.
                if (matching == null || diff < matchingDiff
                        || (diff == matchingDiff && size.getWidth() * size.getHeight() > matching.getWidth() * matching.getHeight())) {
                    matching = size;
                    matchingDiff = diff;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // Null when the camera lists no recorder sizes or its characteristics can't be read.
        return matching;
    }
}
