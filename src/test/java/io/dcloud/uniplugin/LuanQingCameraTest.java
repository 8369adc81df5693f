/*
 * Checks the camera component end to end through CameraExample: each test opens a page written as
 * relaxed JSON fragments, calls page methods, and checks the recorded events, private component
 * fields read by reflection, and the files produced. Photos are decoded and scanned for near-white
 * watermark pixels. Recorded videos are compared frame against frame with an external ffmpeg
 * binary, which must be on the PATH. Custom MediaRecorder shadows, switched on per test with
 * Config, make the encoder fail to prepare or leave an empty file, so the failure reports can be
 * checked.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.view.View;
import android.view.ViewGroup;

import io.dcloud.uniplugin.view.watermark.WaterMarkLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import stubs.device.ShadowCameraSession;
import stubs.device.ShadowRecorder;

@RunWith(RobolectricTestRunner.class)
public class LuanQingCameraTest {

    /**
     * Page fragments end in a comma so they can be joined and wrapped in braces, and org.json
     * accepts the single quotes and bare keys.
     */
    private static final String ALL_PERMISSIONS = "permissions:['android.permission.CAMERA',"
            + "'android.permission.RECORD_AUDIO','android.permission.WRITE_EXTERNAL_STORAGE'],";
    // 后置 "0" 第一个放得下的是 4:3，前置 "1" 是 1:1
    private static final String CAMERAS = "cameras:{'0':['1920x1080','1280x960'],'1':['1280x720','720x720']},";

    /**
     * Wraps the joined fragments into one JSON object and opens it as a page.
     */
    private static CameraExample open(String page) throws Exception {
        return CameraExample.open(new JSONObject("{" + page + "}"));
    }

    private static CameraExample open() throws Exception {
        // The default page has all three permissions, both fake cameras, and the back camera "0"
        // chosen through the defaultCamera prop.
        return open(ALL_PERMISSIONS + CAMERAS + "props:{defaultCamera:'0'}");
    }

    private static CameraDevice device(CameraExample host) {
        // Reads the component's private camera field; null means no camera is open.
        return ReflectionHelpers.getField(host.component, "mCameraDevice");
    }

    private static Map<String, Object> options(String json) throws Exception {
        return CameraExample.toMap(new JSONObject(json));
    }

    private static Bitmap decode(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Returns null when the bytes aren't a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static File savedPhoto(CameraExample host) {
        // The path comes from the last onImageSaveSuccess event; without one, detail returns null
        // and this throws NullPointerException.
        return new File(String.valueOf(host.detail("onImageSaveSuccess").get("imagePath")));
    }

    /** Pixels of white watermark text in the rows top..bottom. */
    private static int whitePixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int c = bitmap.getPixel(x, y);
                // A pixel counts when red, green and blue all exceed 180; the rectangle is
                // half-open, covering columns left to right-1 and rows top to bottom-1.
                if ((c >> 16 & 0xFF) > 180 && (c >> 8 & 0xFF) > 180 && (c & 0xFF) > 180) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The top-left 320x470 of a video's first frame, as RGB bytes, read by ffmpeg. */
    private static byte[] firstFrame(String video) throws Exception {
        // Only the first frame is decoded, cropped to 320x470 at the origin, and written to stdout
        // as packed RGB.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", video, "-frames:v", "1",
                "-vf", "crop=320:470:0:0", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] frame = ffmpeg.getInputStream().readAllBytes();
        assertEquals(0, ffmpeg.waitFor());
        // At three bytes per pixel, 320*470*3 = 451200 bytes, so a smaller frame or a failed
        // decode fails here.
        assertEquals(320 * 470 * 3, frame.length);
        return frame;
    }

    @Test
    public void previewOpensBackCameraAndSendsRatioOfFirstFittingSize() throws Exception {
        CameraExample host = open();

        // The default page opens the back camera, id "0".
        assertEquals("0", device(host).getId());
        // 0.75 is 960/1280. The value is compared as a Double, so the event must carry it boxed
        // that way.
        assertEquals(0.75, host.detail("receiveRatio").get("ratio"));
        // Both the receiveRatio and receive-ratio event types must appear.
        assertTrue(host.types().contains("receive-ratio"));
    }

    @Test
    public void withoutCameraPermissionNoCameraOpensAndNothingFires() throws Exception {
        CameraExample host = open("permissions:['android.permission.RECORD_AUDIO','android.permission.WRITE_EXTERNAL_STORAGE'],"
                + CAMERAS + "props:{defaultCamera:'0'}");
        host.call("takePhoto", null);

        // With CAMERA denied, no device is opened, and even takePhoto fires no event.
        assertNull(device(host));
        assertTrue(host.types().isEmpty());
    }

    @Test
    public void photoWithWatermarkIsSavedPortraitInAppStorage() throws Exception {
        CameraExample host = open();
        host.call("addWaterText", options("{mode:0,time:'09:30',address:'上海市浦东新区世纪大道100号'}"));
        host.call("takePhoto", null);

        assertTrue(host.types().contains("takePhotoSuccess"));
        File file = savedPhoto(host);
        // The photo is saved in a directory named img.
        assertEquals("img", file.getParentFile().getName());
        Bitmap photo = decode(file);
        // The 1920x1080 sensor size comes out as a portrait image 1080 wide and 1920 high.
        assertEquals(1080, photo.getWidth());
        assertEquals(1920, photo.getHeight());
        int h = photo.getHeight();
        // The address line sits in the band 20 to 45 px above the bottom and the time line higher,
        // at 65 to 110 px; each band must show over 100 white pixels.
        assertTrue("address", whitePixels(photo, 20, h - 45, 400, h - 20) > 100);
        assertTrue("time", whitePixels(photo, 20, h - 110, 200, h - 65) > 100);
        // No near-white pixel may appear in the top half, so the text stays in the lower part.
        assertEquals(0, whitePixels(photo, 0, 0, photo.getWidth(), h / 2));
    }

    @Test
    public void addressPropIsDrawnOnThePhoto() throws Exception {
        CameraExample host = open(ALL_PERMISSIONS + CAMERAS + "props:{defaultCamera:'0',address:'上海市浦东新区世纪大道100号'}");
        host.call("takePhoto", null);

        Bitmap photo = decode(savedPhoto(host));
        int h = photo.getHeight();
        // The address prop alone, with no addWaterText call, still draws in the same bottom band.
        assertTrue(whitePixels(photo, 20, h - 45, 400, h - 20) > 100);
    }

    @Test
    public void remarkIsCutIntoLinesOfFourteen() throws Exception {
        CameraExample host = open();
        host.call("addWaterText", options("{mode:0,remark:'一二三四五六七八九十一二三四五'}"));
        host.call("takePhoto", null);

        Bitmap photo = decode(savedPhoto(host));
        int h = photo.getHeight();
        // 最后一行只有第 15 个字，上一行是前 14 个字
        assertTrue(whitePixels(photo, 20, h - 38, 60, h - 10) > 50);
        // Right of x=60 the last line is empty, so only one character was carried over from the
        // 15.
        assertEquals(0, whitePixels(photo, 60, h - 38, photo.getWidth(), h - 10));
        // The line above has white pixels between x 360 and 420, so it runs well past the width of
        // the single character below it.
        assertTrue(whitePixels(photo, 360, h - 70, 420, h - 40) > 50);
    }

    @Test
    public void photoToAlbumNamesTheAlbumFile() throws Exception {
        CameraExample host = open(ALL_PERMISSIONS + CAMERAS + "props:{defaultCamera:'0',isSaveImage2Album:'1'}");
        host.call("takePhoto", null);

        File file = savedPhoto(host);
        // With isSaveImage2Album set to '1', the file lands in Pictures under the app's external
        // "album" directory.
        assertEquals(new File(host.activity.getExternalFilesDir("album"), "Pictures"), file.getParentFile());
        assertNotNull(decode(file));
    }

    @Test
    public void tagIsPlacedAtXYAndTagWithoutTextIsRefused() throws Exception {
        CameraExample host = open();
        // The watermark layer is the host view's second child, after the preview surface.
        WaterMarkLayout layout = (WaterMarkLayout) ((ViewGroup) host.component.getHostView()).getChildAt(1);
        host.call("addWaterText", options("{mode:1,x:40,y:60}"));

        // A tag without text is refused with code 300, and no mark is added.
        assertEquals(300, host.detail("receiveInfo").get("code"));
        assertFalse(layout.hasMark());

        host.call("addWaterText", options("{mode:1,tag:'一号仓库',x:40,y:60}"));
        View view = host.component.getHostView();
        // Re-runs layout at the current size so the new mark's left and top take their values from
        // its margins.
        view.layout(0, 0, view.getWidth(), view.getHeight());
        assertEquals(40, layout.getChildAt(0).getLeft());
        assertEquals(60, layout.getChildAt(0).getTop());
    }

    @Test
    public void recordingIsWatermarkedWithProgressUpTo100() throws Exception {
        CameraExample host = open();
        host.call("addWaterText", options("{mode:1,tag:'一号仓库',x:40,y:60}"));
        host.call("startRecord", null);
        host.call("stopRecord", options("{logoText:'鸾青相机|现场录像',logoSize:28}"));

        // Progress must never go down and must end at exactly 100, and every update carries code
        // 2006.
        int last = -1;
        for (Map<?, ?> progress : host.details("onVideoWaterMarkProgress")) {
            assertEquals(2006, progress.get("code"));
            assertTrue((Integer) progress.get("progress") >= last);
            last = (Integer) progress.get("progress");
        }
        assertEquals(100, last);
        File video = new File(String.valueOf(host.detail("onVideoSaveSuccess").get("videoPath")));
        // The watermarked copy is a new file whose name starts with wm_video_, apart from the raw
        // recording.
        assertTrue(video.getName().startsWith("wm_video_"));
        // 水印层 320x470 叠在视频左上角：与原视频第一帧相比，标签和 logo 文字处不同
        byte[] raw = firstFrame(String.valueOf(host.detail("recordStart").get("videoPath")));
        byte[] marked = firstFrame(video.getPath());
        int changed = 0;
        for (int i = 0; i < raw.length; i++) {
            // A byte counts as changed when it differs by more than 96 out of 255, so small
            // encoding noise between the two files is ignored.
            changed += Math.abs((raw[i] & 0xFF) - (marked[i] & 0xFF)) > 96 ? 1 : 0;
        }
        // More than 500 changed bytes out of 451200 shows that the overlay was burned in.
        assertTrue(changed > 500);
    }

    @Test
    public void recordingWithoutWatermarkSavesTheRawFile() throws Exception {
        CameraExample host = open();
        host.call("startRecord", null);
        String raw = String.valueOf(host.detail("recordStart").get("videoPath"));
        // 后置 "0" 与屏幕比例最近的录像尺寸
        ShadowMediaRecorder recorder = Shadow.extract(ReflectionHelpers.getField(host.component, "mMediaRecorder"));
        // On the 320x470 screen, 1280x960 differs from the screen ratio by 0.135, against 0.309
        // for 1920x1080, so the recorder gets height 960.
        assertEquals(960, recorder.getVideoHeight());
        host.call("stopRecord", null);

        // With no mark, stopRecord reports code 300, fires no progress, and saves the raw file
        // under its own path.
        assertEquals(300, host.detail("receiveInfo").get("code"));
        assertFalse(host.types().contains("onVideoWaterMarkProgress"));
        assertEquals(raw, host.detail("onVideoSaveSuccess").get("videoPath"));
        assertTrue(new File(raw).length() > 0);
    }

    /** 编码器准备失败（如不支持的尺寸） */
    @Implements(MediaRecorder.class)
    public static class UnpreparedRecorder extends ShadowRecorder {
        @Implementation
        @Override
        protected void prepare() {
            // The generic type argument lets the checked IOException escape a method that declares
            // none.
            LuanQingCameraTest.<RuntimeException>sneakyThrow(new IOException("prepare failed."));
        }
    }

    /** Android 的 prepare() 抛 IOException，Robolectric 的 prepare() 没有声明它 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable e) throws T {
        // The cast is unchecked and erased, so it never fails, and the exception is rethrown
        // unchanged.
        throw (T) e;
    }

    @Test
    @Config(shadows = UnpreparedRecorder.class)
    public void recorderThatFailsToPrepareIsReportedAndThePreviewGoesOn() throws Exception {
        CameraExample host = open();
        host.call("startRecord", null);

        // When prepare fails, recordStart never fires and a code 300 report is sent instead.
        assertFalse(host.types().contains("recordStart"));
        assertEquals(300, host.detail("receiveInfo").get("code"));
        // The camera stays usable, and a photo still saves afterwards.
        host.call("takePhoto", null);
        assertTrue(host.types().contains("onImageSaveSuccess"));
    }

    /** 编码器留下 ffmpeg 读不了的文件 */
    @Implements(MediaRecorder.class)
    public static class UnreadableRecorder extends ShadowRecorder {
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                // Opening the output for writing truncates it to zero bytes, which leaves ffmpeg
                // nothing to decode.
                new FileOutputStream(getOutputPath()).close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    @Config(shadows = UnreadableRecorder.class)
    public void failedWatermarkIsReportedWithTheRawFile() throws Exception {
        CameraExample host = open();
        host.call("addWaterText", options("{mode:1,tag:'一号仓库',x:40,y:60}"));
        host.call("startRecord", null);
        host.call("stopRecord", null);

        // The failed ffmpeg pass sends no save success; the code 300 report carries the raw
        // recording's path instead.
        assertFalse(host.types().contains("onVideoSaveSuccess"));
        Map<?, ?> info = host.detail("receiveInfo");
        assertEquals(300, info.get("code"));
        assertEquals(host.detail("recordStart").get("videoPath"), info.get("videoPath"));
    }

    @Test
    public void frontCameraAndFlashForTheNextPhoto() throws Exception {
        CameraExample host = open();
        host.call("openFront", null);
        // Switching opens front device "1", and the ratio 1.0 matches its square 720x720 size.
        assertEquals("1", device(host).getId());
        assertEquals(1.0, host.detail("receiveRatio").get("ratio"));

        host.call("openFlash", null);
        host.call("takePhoto", null);
        // openFlash applies to the next still capture, which must request FLASH_MODE_SINGLE; after
        // closeFlash, the next one asks for FLASH_MODE_OFF.
        assertEquals(CaptureRequest.FLASH_MODE_SINGLE, (int) ShadowCameraSession.getLastCapture().get(CaptureRequest.FLASH_MODE));
        host.call("closeFlash", null);
        host.call("takePhoto", null);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) ShadowCameraSession.getLastCapture().get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void pauseClosesTheCameraAndRestartOpensItAgain() throws Exception {
        CameraExample host = open();
        CameraDevice opened = device(host);
        // Pausing must both clear the field and close the device, which then refuses new requests
        // with IllegalStateException.
        host.component.onActivityPause();

        assertNull(device(host));
        try {
            opened.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            fail("camera still open");
        } catch (IllegalStateException expected) {
            // 已关闭
        }
        int fired = host.types().size();
        host.call("takePhoto", null);
        // A photo taken while paused fires nothing, so the event count is unchanged.
        assertEquals(fired, host.types().size());

        host.call("restartPreview", null);
        // restartPreview opens the back camera again.
        assertEquals("0", device(host).getId());
    }

    @Test
    public void resolutionRatioSetsPhotoSizeAndVideoBitRate() throws Exception {
        // Each entry holds the photo width, photo height and video bit rate for one
        // resolutionRatio value; an unknown value gets the 1920x1080 photo size with a bit rate of
        // its own.
        Map<String, int[]> expected = new HashMap<>();
        expected.put("S", new int[]{1280, 720, 2592000});
        expected.put("XS", new int[]{640, 480, 1536000});
        expected.put("M", new int[]{1920, 1080, 4608000});
        expected.put("unknown", new int[]{1920, 1080, 10368000});
        CameraExample host = open();
        // HashMap iteration order is unspecified, so each setting must hold whichever one came
        // before it.
        for (Map.Entry<String, int[]> ratio : expected.entrySet()) {
            ((LuanQingCamera) host.component).setResolutionRatio(ratio.getKey());
            // restartPreview must apply the ratio just set, since the ImageReader is read right
            // after it.
            host.call("restartPreview", null);
            ImageReader reader = ReflectionHelpers.getField(host.component, "mImageReader");
            // The assertion messages carry the key, so a failure names the ratio that broke.
            assertEquals(ratio.getKey(), ratio.getValue()[0], reader.getWidth());
            assertEquals(ratio.getKey(), ratio.getValue()[1], reader.getHeight());

            host.call("startRecord", null);
            MediaRecorder recorder = ReflectionHelpers.getField(host.component, "mMediaRecorder");
            ShadowMediaRecorder shadow = Shadow.extract(recorder);
            assertEquals(ratio.getKey(), ratio.getValue()[2], shadow.getVideoEncodingBitRate());
        }
    }
}
