/*
 * Registers fake cameras under Robolectric and checks that Utils.getMatchingSize picks the output
 * size whose long-to-short side ratio is nearest the screen's, and the largest one among ties.
 */
package io.dcloud.uniplugin.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Registers a camera whose stream configuration lists the given "WxH" sizes as outputs, so the
     * code under test can read them through the CameraManager.
     */
    private static void addCamera(CameraManager manager, String id, String... sizes) {
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (String size : sizes) {
            map.addOutputSize(Size.parseSize(size));
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(manager).addCamera(id, characteristics);
    }

    @Test
    public void videoSizeIsClosestToScreenRatioThenLargest() {
        Context context = RuntimeEnvironment.getApplication();
        CameraManager manager = context.getSystemService(CameraManager.class);
        // 屏幕 320x470，长边/短边 1.47
        addCamera(manager, "0", "1920x1080", "640x480", "1440x1080", "1280x960", "720x480");
        addCamera(manager, "1", "1920x1080", "640x480", "1440x1080", "1280x960");

        // Camera 0 gets 720x480: its ratio of 1.5 is 0.03 from the screen, nearer than the 1.33 of
        // the 4:3 sizes (0.14 off) or 1.78 for 1920x1080. Camera 1 lacks that size, so its three
        // 4:3 sizes tie and the largest, 1440x1080, wins.
        assertEquals(new Size(720, 480), Utils.getMatchingSize(context, manager, "0"));
        assertEquals(new Size(1440, 1080), Utils.getMatchingSize(context, manager, "1"));
    }
}
