/*
 * Runs a Camera2 camera view inside a uni-app page: it shows a live preview under a watermark
 * overlay, takes watermarked photos and records watermarked video. Startup begins in
 * surfaceChanged, which asks for permissions and then calls initCameraOption. That fills the
 * orientation table, resolves the camera IDs, builds a JPEG ImageReader in configureCamera and
 * opens the device, whose onOpened starts a preview session. takePhoto pauses the preview and
 * captures one still into the ImageReader, whose listener draws text and logo watermarks onto the
 * decoded frame and saves it to app storage or the gallery. startRecord swaps in a session that
 * feeds a MediaRecorder; stopRecord releases the recorder, burns the overlay into the file with
 * FFmpeg and saves the result, with results reported to the front end mostly as backData events
 * under both a camelCase and a kebab-case name.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.feature.uniapp.utils.UniViewUtils;
import io.dcloud.uniplugin.util.CalcUtil;
import io.dcloud.uniplugin.util.FFmpegUtil;
import io.dcloud.uniplugin.util.ImageUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.WaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkLayout;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.luanqing.camera.R;

/**
 * Weex 插件
 */
public class LuanQingCamera extends BaseCamera implements SurfaceHolder.Callback {

    /**
     * Created in configMediaRecorder, then released and set to null when recording stops, when
     * preparation fails or when the activity pauses; config and startRecord check for null to tell
     * whether a prepared recorder exists.
     */
    private MediaRecorder mMediaRecorder;
    /**
     * Taken from the SurfaceView once in initComponentHostView; its surface is a target of both
     * the preview and the recording sessions and is the MediaRecorder preview display, so camera
     * setup waits for the surface callbacks.
     */
    private SurfaceHolder mHolder;

    /**
     * Replaced on each configureCamera call, so also on each startPreview; it holds at most one
     * JPEG image at a time, so saveImage2Sdcard must close each image before the next capture can
     * be delivered.
     */
    private ImageReader mImageReader;

    /**
     * Selects BACKId or FRONTId in configureCamera, initCameraOption and configMediaRecorder, and
     * turns on the front-camera flips in saveImage2Sdcard; set from the defaultCamera prop and by
     * openFront/openBack.
     */
    private boolean isDefaultBackCamera = true;

    public LuanQingCamera(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * 默认摄像头 0 后置 1 前置
     */
    @UniComponentProp(name = "defaultCamera")
    public void setDefaultCamera(String camera) {
        // Only the exact string "0" selects the back camera; "1", any other value or null selects
        // the front camera.
        isDefaultBackCamera = "0".equals(camera);
        UniLogUtils.e("默认摄像头:" + camera + " " + isDefaultBackCamera);
    }


    /**
     * address 水印地址
     */
    @UniComponentProp(name = "address")
    public void setAddress(String address) {
        // The same field that addWaterText mode 0 overwrites; saveImage2Sdcard reserves an address
        // line only when it is non-empty.
        waterTextAddress = address;
        UniLogUtils.e("水印地址:" + address + " ");
    }

    /**
     * resolutionRatio 分辨率 S 小 M 中  L大
     */
    @UniComponentProp(name = "resolutionRatio")
    public void setResolutionRatio(String resolutionRatio) {
        // Read by the string switches in configureCamera (photo size) and configMediaRecorder
        // (bitrate); a switch on a null String throws NullPointerException, so this needs a
        // non-null code before the camera starts.
        this.resolutionRatio = resolutionRatio;
        UniLogUtils.e("分辨率等级:" + resolutionRatio+" ");
    }


    /**
     * 是否保存图片
     *
     * @param isSaveImage2Album 是否保存到本地
     */
    @UniComponentProp(name = "isSaveImage2Album")
    public void isSaveImage2Album(String isSaveImage2Album) {
        // Only "1" sends photos through the gallery branches of fileSaveToPublic; any other value
        // keeps them in the app's external files directory.
        this.isSaveImage2Album = "1".equals(isSaveImage2Album);
        UniLogUtils.e("是否保存到相册:" + isSaveImage2Album + " ");
    }

    /**
     * 是否保存视频
     *
     * @param isSaveVideo2Album 是否保存到本地
     */
    @UniComponentProp(name = "isSaveVideo2Album")
    public void setSaveVideo2Album(String isSaveVideo2Album) {
        // Only "1" makes mergeWaterMark4Video pass the finished video to the gallery save;
        // otherwise it reports success and leaves the file under the app's video directory.
        this.isSaveVideo2Album = "1".equals(isSaveVideo2Album);
        UniLogUtils.e("是否保存到相册:" + isSaveVideo2Album + " ");
    }

    /**
     * 前后摄像头ID
     */
    private String FRONTId, BACKId;
    /**
     * 摄像头管理者
     */
    private CameraManager mCameraManager;
    /**
     * 相机设备
     */
    private CameraDevice mCameraDevice;
    /**
     * 相机CameraCaptureSession
     */
    private CameraCaptureSession mCameraCaptureSession;

    /**
     * 预览请求
     */
    private CaptureRequest mPreviewCaptureRequest;

    /**
     * 预览请求构建器
     */
    private CaptureRequest.Builder mPreviewCaptureRequestBuilder;

    /**
     * Overlay of tag watermarks drawn above the preview; addWaterText adds tags to it and
     * mergeWaterMark4Video renders it into a bitmap that is burnt into recorded video. Photo
     * watermarks are drawn separately in saveImage2Sdcard.
     */
    private WaterMarkLayout waterMarkLayout;

    @Override
    protected FrameLayout initComponentHostView(@NonNull Context context) {
        // The SurfaceView is added first and the overlay second, so the FrameLayout draws the
        // watermark layer on top of the preview.
        FrameLayout frameLayout = new FrameLayout(context);
        SurfaceView surfaceView = new SurfaceView(context);
        frameLayout.addView(surfaceView);
        waterMarkLayout = new WaterMarkLayout(mUniSDKInstance.getContext());
        frameLayout.addView(waterMarkLayout);
        // Registering this component as the holder callback is what starts the camera:
        // surfaceChanged triggers the permission check and then camera initialization.
        if (mHolder == null) {
            mHolder = surfaceView.getHolder();
            mHolder.addCallback(this);
        }
        // Turns on debug output of the FFmpeg library that mergeWaterMark4Video uses.
        RxFFmpegInvoke.getInstance().setDebug(true);
        return frameLayout;
    }


    /**
     * 摄像头配置
     */
    public void configureCamera() {
        //获取摄像头管理者
        mCameraManager = (CameraManager) mUniSDKInstance.getContext().getSystemService(Context.CAMERA_SERVICE);
        //获取摄像头列表 并遍历
        String[] cameraIds = new String[]{};
        try {
            cameraIds = mCameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        //遍历这些摄像头
        for (String key : cameraIds) {
            // Camera IDs are matched literally: "0" becomes the back camera and "1" the front
            // camera. Other IDs are ignored, so on a device whose list lacks one of these the
            // matching ID stays null.
            if (key.equals("0")) {
                BACKId = key;
            }
            if (key.equals("1")) {
                FRONTId = key;
            }
        }

        //获取摄像头特征
        CameraCharacteristics characteristics = null;
        //获取属性
        try {
            // Characteristics of the currently selected camera; only its stream configuration map
            // is used below, to list the preview output sizes.
            characteristics = mCameraManager.getCameraCharacteristics(isDefaultBackCamera ? BACKId : FRONTId);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        ArrayList<Size> previewSizes = new ArrayList<>(Arrays.asList(streamConfigurationMap.getOutputSizes(SurfaceTexture.class)));
        int weexWidth = UniViewUtils.getWeexWidth(mUniSDKInstance.getInstanceId());
        int uniHeight = UniViewUtils.getUniHeight(mUniSDKInstance.getInstanceId());
        UniLogUtils.e("计算值支持高度：" + uniHeight + "  宽：" + weexWidth);

        for (Size size : previewSizes) {
            // ratio is the output height divided by its width; for example, 1920x1080 gives
            // 0.5625, and with a component width of 750 the preview would need 750 / 0.5625 = 1333
            // units of height. The first size whose needed height fits uniHeight ends the loop and
            // keeps ratio at that size's value. If no size fits, ratio keeps the last size's value
            // and no event is sent.
            ratio = (double) size.getHeight() / (double) size.getWidth();
            UniLogUtils.e("计算值支持高度：" + size.getWidth() + "  宽度：" + size.getHeight() + "  比例：" + ratio);
            if ((int) (weexWidth / ratio) <= uniHeight) {
                // Both event spellings are sent, as everywhere in this class, so front ends
                // listening on either one receive it; the event carries only a status code and a
                // message, not the ratio.
                backData("receive-ratio", 200, "返回最优的摄像头宽高比");
                backData("receiveRatio", 200, "返回最优的摄像头宽高比");
                break;
            }
        }

        //设置分辨率
        int imageWidth, imageHeight;
        // Picks the JPEG capture size for the ImageReader: "S", "L", "XS", "XL" and "XXL" have
        // their own sizes, while "M" and any other code fall to the default of 1920x1080. This
        // size is not checked against the sizes that the stream configuration map lists.
        switch (resolutionRatio) {
            case "S":
                imageWidth = 1280;
                imageHeight = 720;
                break;
            case "L":
                imageWidth = 2592;
                imageHeight = 1940;
                break;
            case "XS":
                imageWidth = 640;
                imageHeight = 480;
                break;
            case "XL":
                imageWidth = 5202;
                imageHeight = 3850;
                break;
            case "XXL":
                imageWidth = 7296;
                imageHeight = 5472;
                break;
            default:
                imageWidth = 1920;
                imageHeight = 1080;
                break;
        }
        UniLogUtils.e("分辨率宽高：" + imageWidth + " " + imageHeight);
        //分辨率 拍照 个性化分辨率
        mImageReader = ImageReader.newInstance(imageWidth,
                imageHeight,
                ImageFormat.JPEG, 1);
        //拍照数据就绪后保存图片
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // With a null handler the listener runs on the Looper of the thread that set it,
                // so decoding, drawing and file writing all happen there.
                saveImage2Sdcard(reader);
            }
        }, null);
    }

    /**
     * Turns the single JPEG image in the reader into a watermarked bitmap and saves it. It decodes
     * the image, turns it upright, draws the time, date, weekday, weather, address, remark lines,
     * logo text and optional logo image along the bottom edge, and passes the result to
     * fileSaveToPublic. Text sizes come from infoTextSize and timeTextSize, doubled in pixels, and
     * every position is measured from the bitmap's bottom edge and its left or right edge.
     */
    public void saveImage2Sdcard(ImageReader reader) {

        UniLogUtils.e("拍照保存：开始");
        //创建一个拍照帧 帧
        Image image = reader.acquireNextImage();
        //通过帧拿 字节流
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        //拿出大小
        int length = buffer.remaining();
        // For JPEG images, plane 0 holds the whole compressed file, so remaining() gives the
        // encoded byte length, not width times height.
        byte[] bytes = new byte[length];
        UniLogUtils.e("检查旋转角度：  w=" + image.getWidth() + "  " + image.getHeight());
        buffer.get(bytes);

        //获取文件的地址
        File saveDirFile = new File(imageSavePath);
        //在创建文件夹
        if (!saveDirFile.exists())
            saveDirFile.mkdirs();

        try {
            // 插入 logo，时间戳，地址水印
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes at full resolution, so the watermark is drawn onto the
            // full capture size chosen in configureCamera.
            options.inSampleSize = 1;
            //转化位图 字节流转换位图
            Bitmap srcBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // 进行了 旋转 缩放
            Matrix matrix = new Matrix();

            // A landscape decode is turned to portrait; for example, a 1920x1080 decode becomes
            // 1080x1920. A decode that is already portrait or square is not rotated.
            if (srcBitmap.getWidth() > srcBitmap.getHeight()) {
                matrix.postRotate(90);
            }

            // On HarmonyOS the front-camera frame gets an extra half turn; postRotate applies
            // rotations in call order, so this follows the quarter turn above.
            if (!isDefaultBackCamera && Utils.isHarmonyOS()) {
                UniLogUtils.e("鸿蒙系统，前置摄像头拍照旋转180度");
                matrix.postRotate(180);
            }

            // For the front camera the y axis is negated after the rotations, which flips the
            // output top to bottom inside the rotated frame.
            if (!isDefaultBackCamera) matrix.postScale(1, -1);
            //创建一个新的 bitmap
            Bitmap copyBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                    srcBitmap.getHeight(), matrix, true);
            Canvas canvas;
            //创建画笔
            Paint paint = new Paint();
            // getConfig can return null for configs outside the public set; RGB_565 is then used
            // so that copy() gets a valid config and returns a mutable bitmap.
            Bitmap.Config bitmapConfig =
                    copyBitmap.getConfig();
            paint.setAlpha(255);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            // 在src的基础上进行修改
            paint.setARGB(255, 255, 255, 255);
            paint.setFakeBoldText(true);
            paint.setAntiAlias(true);

            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(infoTextSize * 2f);
            paint.setColor(Color.WHITE);
            // 设置位图的颜色质量 RGB.565这种更容易保存

            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.RGB_565;
            }

            // The copy is made mutable because createBitmap with a matrix can return an immutable
            // bitmap, and a Canvas can draw only on a mutable one.
            Bitmap bitmap = copyBitmap.copy(bitmapConfig, true);

            canvas = new Canvas(bitmap);

            paint.setTextSize(infoTextSize * 2f);
            // The bounds of one CJK glyph at the info size give the line height for every info
            // row. For example, infoTextSize 14 draws at 28px, and if the glyph bounds are 26px
            // high, textHeight becomes 30 after the 4px padding.
            Rect charBounds = new Rect();
            paint.setTypeface(Typeface.DEFAULT);
            // 计算文字字宽高
            paint.getTextBounds("字", 0, 1, charBounds);
            // 文本总高度
            int textHeight = charBounds.height() + 4;
            // 绘制文字
            paint.setTextSize(timeTextSize * 2f);
            // Every left-aligned element starts at this 20px margin: time, weather, address and
            // remark lines, and the date/weekday column is offset from it.
            int timeMarginLeft = 20;
            // 地址文本占用高度
            int addressTextLineHeight = 0;
            // Character count of the remark; it sets both the height reserved for the remark and
            // whether the remark is split into chunks.
            int remarkCount = 0;

            if (waterTextAddress != null && waterTextAddress.length() > 0) {
                // An address reserves one info line plus 10px between it and the rows above.
                addressTextLineHeight = (int) (textHeight + 10f);
            }

            if (waterTextRemark != null && waterTextRemark.length() > 0) {
                remarkCount = waterTextRemark.length();
            }

            int remarkTextLineHeight = 0;
            if (remarkCount > 0) {
                // 备注文本行数占用高度

                if (remarkCount < 13) {
                    // 默认一行
                    remarkTextLineHeight = textHeight;
                } else {
                    // Fewer than 13 characters reserve one line; longer remarks grow in proportion
                    // to their length. With textHeight 30, 26 characters reserve 30 * 2.0 + 30 =
                    // 90, and 30 characters reserve 30 * 2.307 + 30 = 99 after truncation.
                    remarkTextLineHeight = (int) (textHeight * (remarkCount / 13.0) + textHeight);
                }
            }

            // 时间文本占用高度与宽度
            float timeTextHeight = 0;
            float timeTextWidth = 0;
            ArrayList<String> strList = new ArrayList<>();
            if (remarkCount > 0) {
                // 每14个字符换行处理
                int index = 1;
                // Splits the remark into chunks of 14 characters: index marks the next boundary
                // (14, 28, ...) and reaching the end adds the remainder. Thirty characters yield
                // chunks of 14, 14 and 2. When the length is an exact multiple of 14, both checks
                // fire on the last character and an empty string is added after the final full
                // chunk.
                char[] charArray = null;
                if (remarkCount > 0) {
                    charArray = waterTextRemark.toCharArray();
                }

                String showText = "";
                for (int a = 0; a < charArray.length; ) {
                    showText = showText + charArray[a];
                    a++;
                    if (a == index * 14) {
                        index++;
                        strList.add(showText);
                        showText = "";
                    }
                    if (a == charArray.length) {
                        strList.add(showText);
                        showText = "";
                    }

                }

            }

            // 所有的文本初始位置
            int allTextBeginTopHeight = (int) (bitmap.getHeight() - addressTextLineHeight - remarkTextLineHeight - 20f);

            // The time baseline sits 20px above the address and remark blocks; for example, a
            // 1920px-high bitmap with an address (40) and a 26-character remark (90) puts it at
            // 1920 - 40 - 90 - 20 = 1770. The width and height measured here use the time text
            // size and place the weather, date, weekday and marker.
            if (waterTextTime != null && waterTextTime.length() > 0) {
                Rect textBounds = new Rect();
                // 计算时间长度
                paint.getTextBounds(waterTextTime, 0, waterTextTime.length(), textBounds);
                // Both measurements stay 0 when no time is set, so the date and weekday then start
                // 48px past the left margin and the weather sits 20px above the time baseline.
                timeTextWidth = textBounds.width();
                timeTextHeight = textBounds.height();
                canvas.drawText(waterTextTime, timeMarginLeft, allTextBeginTopHeight, paint);
            }

            // Switches back to the info size, without bold and with slight letter spacing, for
            // every element drawn after the time.
            paint.setTextSize(infoTextSize * 2f);
            paint.setFakeBoldText(false);
            paint.setLetterSpacing(0.025f);
            Rect textWidthRect = new Rect();
            // 计算文字字宽高
            paint.getTextBounds("字", 0, 1, textWidthRect);

            // 绘制天气
            if (waterTextWeather != null && !("").equals(waterTextWeather)) {
                // The weather goes one time-text height plus 20px above the time baseline, so it
                // clears the larger time text.
                canvas.drawText(waterTextWeather, timeMarginLeft, allTextBeginTopHeight - timeTextHeight - 20f, paint);
            }

            // 绘制GPS信息
            if (addressTextLineHeight > 0) {
                // The address baseline sits 20px above the remark block, in the line reserved for
                // it below the time.
                canvas.drawText(waterTextAddress, timeMarginLeft, bitmap.getHeight() - 20f - remarkTextLineHeight, paint);
            }

            // 绘制日期
            if (this.waterTextDate != null && this.waterTextDate.length() > 0) {
                // The date and weekday form a column 48px past the measured time width; the date
                // baseline is one textHeight above the time baseline, and the weekday shares the
                // time baseline.
                canvas.drawText(this.waterTextDate, timeMarginLeft + timeTextWidth + 48f,
                        bitmap.getHeight() - textHeight - addressTextLineHeight - remarkTextLineHeight - 20f, paint);
            }

            // 绘制星期
            if (waterTextWeekday != null && waterTextWeekday.length() > 0) {
                canvas.drawText(waterTextWeekday, timeMarginLeft + timeTextWidth + 48f,
                        bitmap.getHeight()  - addressTextLineHeight - remarkTextLineHeight - 20f, paint);
            }

            // 灰色Logo
            if (waterTextLogo != null && waterTextLogo.length() > 0) {
                // Logo text uses "|" to separate lines; each line is right-aligned, 18px plus
                // logoMarginRight from the right edge.
                String[] logoTextList = waterTextLogo.split("\\|");
                UniLogUtils.e("logo距离底部的值：" + logoMarginBottom + "  " + textHeight);
                for (int a = 0; a < logoTextList.length; a++) {
                    String logoText = logoTextList[a];

                    // Lines stack from the bottom, so the last entry sits lowest. With two
                    // entries, textHeight 30, logoMarginBottom 15 and a height of 1920, entry 0
                    // lands at 1920 - 9 - 60 = 1851 and entry 1 at 1881.
                    float textWidth = paint.measureText(logoText);
                    // 计算左边偏移量
                    canvas.drawText(logoText, bitmap.getWidth() - textWidth - 18f - logoMarginRight,
                            (float) (bitmap.getHeight() - (logoMarginBottom * .6) - (logoTextList.length - a) * textHeight), paint);
                }

            }

            // Only the exact string "1" draws the bundled logo image.
            if (waterTextLogoImg != null && ("1").equals(waterTextLogoImg)) {
                int bitmapWidth = 100;
                Bitmap logoBitmap = BitmapFactory.decodeResource(mUniSDKInstance.getContext().getResources(), R.drawable.logo225);
                int width = logoBitmap.getWidth();
                int height = logoBitmap.getHeight();
                Matrix logoMatrix = new Matrix();
                // Scales each axis separately to 100px, so the logo becomes 100x100 whatever its
                // source aspect ratio.
                logoMatrix.postScale(bitmapWidth / (float) width, bitmapWidth / (float) height);
                Bitmap scaledLogo = Bitmap.createBitmap(logoBitmap, 0, 0, width, height, logoMatrix, true);
                logoBitmap.recycle();
                // Right-aligned like the logo text, placed above two text rows (each textHeight +
                // 5), a 16px gap and logoSpace, all measured from the same logoMarginBottom * 0.6
                // offset.
                canvas.drawBitmap(scaledLogo, bitmap.getWidth() - scaledLogo.getWidth() - 18 - logoMarginRight,
                        (float) (bitmap.getHeight() - (logoMarginBottom * .6) - (textHeight + 5) * 2 - scaledLogo.getHeight() - 16 - logoSpace), new Paint());

                UniLogUtils.e("绘制了logo " + 15);
            }

            if (remarkCount > 0) {
                // 绘制备注文本（如果有）
                Collections.reverse(strList);
                for (int y = 0; y < strList.size(); y++) {
                    canvas.drawText(strList.get(y), timeMarginLeft, bitmap.getHeight() - (y * textHeight + 10), paint);
                }
            }

            // The marker is 8px wide, running from 30px to 38px past the end of the time text,
            // inside the 48px gap before the date column. Vertically it runs from 4px above the
            // top of the time glyphs to 8px below the time baseline.
            paint.setColor(0xFFCE3D3A);
            // 绘制标记（左侧竖线）时间位置
            canvas.drawRect(timeMarginLeft + 30f + timeTextWidth, bitmap.getHeight() - timeTextHeight - addressTextLineHeight - remarkTextLineHeight - 24f, timeMarginLeft + timeTextWidth + 38f,
                    bitmap.getHeight() - addressTextLineHeight - remarkTextLineHeight - 12, paint);

            // 保存图片
            fileSaveToPublic(mUniSDKInstance.getContext(), imageFileName, bitmap);
            // The bitmap is recycled once fileSaveToPublic returns, so every compress call in it
            // must finish before returning.
            bitmap.recycle();//回收bitmap空间
        } catch (Exception e) {
            UniLogUtils.e("拍照保存出现异常：" + e.toString());
            // Any failure while drawing or saving, including a null result from decoding, is
            // reported to the front end with code 2004.
            backData("receiveInfo", 2004, "图片保存失败:[" + e.toString() + "]");
            backData("receive-info", 2004, "图片保存失败:[" + e.toString() + "]");
            e.printStackTrace();
        } finally {
            // Closing the image in finally frees the reader's single slot; while an image is still
            // held, the reader cannot hand out the next one.
            image.close();
        }
    }


    /**
     * Writes the bitmap as a quality-100 JPEG into the app's "img" external files directory; on
     * success it stores the absolute path in imageSavePath and then sends the success events.
     */
    private void save2SandboxSimple(String pictureName, Bitmap bitmap) {


        FileOutputStream outputStream = null;
        try {
            UniLogUtils.e("开始图片保存：");
            File pictures = mUniSDKInstance.getContext().getExternalFilesDir("img");
            if (pictures.exists() || pictures.mkdir()) { // 目录存在，或者创建目录
                // The name is the timestamped imageFileName from takePhoto plus imageFormat, so
                // each photo gets its own file.
                File picture = new File(pictures, pictureName + imageFormat);
                outputStream = new FileOutputStream(picture);
                UniLogUtils.e("开始图片保存2：");
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                imageSavePath = picture.getAbsolutePath();
                backData("onImageSaveSuccess", 200, "图片保存成功！");
                backData("on-image-save-success", 200, "图片保存成功！");
            }
        } catch (IOException e) {
            UniLogUtils.e("保存失败：" + e.toString());
            backData("receiveInfo", 2004, "图片保存失败:[" + e.toString() + "]");
            backData("receive-info", 2004, "图片保存失败:[" + e.toString() + "]");
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 保存图片到系统相册，保存成功可以从相册中打开
     *
     * @param pictureName
     */
    public String fileSaveToPublic(Context context, String pictureName, Bitmap bitmap) {
        // Returns null when a gallery save fails, and the caller in this class ignores the return
        // value and relies on imageSavePath and the events. With album saving off, it returns
        // imageSavePath, which still holds the earlier value if the sandbox save failed.
        String path = null;
        if (!isSaveImage2Album) {
            save2SandboxSimple(pictureName, bitmap);
            return imageSavePath;
        }
        // Below Android 10 the file is written straight into the public DCIM directory and then
        // passed to the media scanner; from Android 10 on it is inserted through MediaStore with a
        // relative path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            FileOutputStream outputStream = null;
            try {
                File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                if (pictures.exists() || pictures.mkdir()) { // 目录存在，或者创建目录成功
                    File picture = new File(pictures, pictureName + imageFormat);
                    outputStream = new FileOutputStream(picture);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                    path = picture.getAbsolutePath();// 返回图片全路径
                    // 保存图片到本地
                    imageSavePath = picture.getAbsolutePath();
                    backData("onImageSaveSuccess", 200, "图片保存成功！");
                    backData("on-image-save-success", 200, "图片保存成功！");


                    UniLogUtils.e("获取到图片保存地址：" + imageSavePath);

                    // Scanning adds the new file to the media store so that gallery apps list it;
                    // the callback only logs.
                    MediaScannerConnection.scanFile(mUniSDKInstance.getContext(), new String[]{imageSavePath}, new String[]{"image/jpeg", "image/jpg", "image/png"},
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    UniLogUtils.e("开始保存 扫描文件ExternalStorage" + path + ":");
                                    Log.i("保存ExternalStorage", "-> uri=" + uri);
                                }
                            });
                }
            } catch (IOException e) {
                backData("receiveInfo", 2004, "图片保存失败:[" + e.toString() + "]");
                backData("receive-info", 2004, "图片保存失败:[" + e.toString() + "]");
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // 高版本保存照片处理
            ContentValues values;
            Uri external;

            UniLogUtils.e("准备写入存储Q系统");
            // On Android 10 and later the image goes under Pictures through RELATIVE_PATH;
            // DISPLAY_NAME is the bare timestamped name, with no extension added here.
            String relativePath = Environment.DIRECTORY_PICTURES;
            values = new ContentValues();

            values.put(MediaStore.MediaColumns.TITLE, "示例相册");
            // 文件名
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, pictureName);
            values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/JPEG");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            OutputStream outputStream = null;
            Uri insert = context.getContentResolver().insert(external, values);
            UniLogUtils.e("开始写入存储" + (insert == null));
            try {
                if (insert != null) {
                    outputStream = context.getContentResolver().openOutputStream(insert);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                    // path holds the content URI's path part, not a filesystem path; imageSavePath
                    // gets a file path from Utils.uriToFileApiQ instead.
                    path = insert.getPath();
                    imageSavePath = Utils.uriToFileApiQ(mUniSDKInstance.getContext(), insert);
                    backData("onImageSaveSuccess", 200, "图片保存成功！");
                    backData("on-image-save-success", 200, "图片保存成功！");
                }else{
                    UniLogUtils.e("保存文件添加失败！！！");
                }
            } catch (IOException e) {
                UniLogUtils.e("写入存储失败");
                backData("receiveInfo", 2004, "图片保存失败:[" + e.toString() + "]");
                backData("receive-info", 2004, "图片保存失败:[" + e.toString() + "]");
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return path;
    }


    /**
     * 配置媒体录制器
     */
    private void configMediaRecorder() {
        // The leading slash is needed because videoSavePath has no trailing separator here; the
        // two are joined for the output file and again in stopRecord.
        videoFileName = "/video_" + System.currentTimeMillis() + ".mp4";
        videoSavePath = mUniSDKInstance.getContext().getExternalFilesDir("video").getAbsolutePath();
        //生成时间戳（防止重名）
        File video = new File(videoSavePath + videoFileName);
        if (video.exists()) {
            video.delete();
        }
        // Bitrate chosen by resolution code; this starting value is kept for "L" and for any code
        // not listed.
        int videoEncodingBitRate = 10368000;
        // A recorder left from earlier is reset to its initial state so the setters can be called
        // again; after stopRecord the field is null and a new recorder is made.
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        } else {
            mMediaRecorder.reset();
        }

        switch (resolutionRatio) {
            case "S":
                videoEncodingBitRate = 2592000;
                break;
            case "M":
                videoEncodingBitRate = 4608000;
                break;
            case "XS":
                videoEncodingBitRate = 1536000;
                break;
            case "XL":
                videoEncodingBitRate = 41472000;
                break;
            case "XXL":
                videoEncodingBitRate = 130944000;
                break;
            case "L":
                videoEncodingBitRate = 10368000;
                break;
            default:
                break;

        }
        // From here on, MediaRecorder needs this order: sources, then output format, then encoders
        // and their parameters, then prepare(); calling a setter out of order throws
        // IllegalStateException.
        UniLogUtils.e("分辨率：" + videoEncodingBitRate);

        //设置音频源为麦克风
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        //设置视频源为 Surface
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        //设置输出格式为默认
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        //设置音频编码格式为 AAC
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        //设置视频编码为 H264
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setVideoEncodingBitRate(videoEncodingBitRate);
        mMediaRecorder.setVideoFrameRate(30); // 30 fps
        // The video size comes from Utils.getMatchingSize for the active camera and does not
        // depend on resolutionRatio, which sets only the bitrate.
        Size matchingSize = Utils.getMatchingSize(mUniSDKInstance.getContext(),
                mCameraManager,
                isDefaultBackCamera ? BACKId : FRONTId);
        mMediaRecorder.setVideoSize(matchingSize.getWidth(), matchingSize.getHeight());
        //设置视频
        int rotation = ((Activity) mUniSDKInstance.getContext()).getWindowManager().getDefaultDisplay().getRotation();
        // ORIENTATIONS maps the display rotation to a degree value and is filled by
        // backOrientation or frontOrientation in initCameraOption; the cast requires the instance
        // context to be an Activity.
        mMediaRecorder.setOrientationHint(ORIENTATIONS.get(rotation));//设置预览视频的角度为 预览向行
        UniLogUtils.e("监听屏幕方向：" + rotation + "  " + ORIENTATIONS.get(rotation));
        //设置预览窗口
        mMediaRecorder.setPreviewDisplay(mHolder.getSurface());
        //设置保存路径
        mMediaRecorder.setOutputFile(video.getAbsolutePath());
        try {
            // getSurface() is only valid after prepare() succeeds. If prepare fails here, the
            // recorder is released and nulled, so config and startRecord do not use it.
            mMediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            UniLogUtils.e("准备录像 出现异常" + e.toString());
            mMediaRecorder.release();
            mMediaRecorder = null;
            // Reported through backInfo so that the front end learns that recording did not start.
            backInfo("准备录像 出现异常" + e.toString());
        }
    }

    /**
     * config
     */
    private void config() {
        // Creating a new session on a device closes its current one; the preview session, which
        // also feeds the ImageReader, is stopped and closed here before the recording session is
        // built.
        try {
            if (mCameraCaptureSession != null) {
                mCameraCaptureSession.stopRepeating();
                mCameraCaptureSession.close();
                mCameraCaptureSession = null;
            }
        } catch (CameraAccessException e) {
            UniLogUtils.e("插件日志 配置录制 录像 异常");
            e.printStackTrace();
        }
        configMediaRecorder();
        UniLogUtils.e("准备录像 配置完成" + (mMediaRecorder == null));
        if (mMediaRecorder == null) {
            // 录像器没准备好：恢复预览，不开始录像
            startPreview();
            return;
        }
        //获取录制用的 Surface
        Surface recorderSurface = mMediaRecorder.getSurface();

        /*
         * 重新创建请求
         */
        try {
            // A fresh builder replaces the preview one; the recording session has only the preview
            // surface and the recorder surface, so the ImageReader is not one of its outputs.
            mPreviewCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // 设置预览输出的Surface。
            mPreviewCaptureRequestBuilder.addTarget(mHolder.getSurface());
            //关联 录制 Surface
            mPreviewCaptureRequestBuilder.addTarget(recorderSurface);

            // 创建相机捕获会话。
            mCameraDevice.createCaptureSession(Arrays.asList(mHolder.getSurface(), recorderSurface), new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    mCameraCaptureSession = session;
                    try {
                        // 开始预览，即一直发送预览的请求。
                        CaptureRequest previewRequest = mPreviewCaptureRequestBuilder.build();
                        // The repeating request streams frames to both surfaces until the session
                        // is closed; its callbacks only call through to the superclass.
                        mCameraCaptureSession.setRepeatingRequest(previewRequest, new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                           @NonNull CaptureRequest request,
                                                           @NonNull TotalCaptureResult result) {
                                super.onCaptureCompleted(session, request, result);
                            }

                            @Override
                            public void onCaptureFailed(@NonNull CameraCaptureSession session,
                                                        @NonNull CaptureRequest request,
                                                        @NonNull CaptureFailure failure) {
                                super.onCaptureFailed(session, request, failure);
                            }

                        }, null);
                    } catch (CameraAccessException e) {
                        Log.e("插件录制视频出错：", e.toString());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {

                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            UniLogUtils.e("录像过程出现异常：", e.toString());
        }
    }

    /**
     * Returns without any callback or event when CAMERA permission is missing; otherwise the
     * device opens asynchronously and onOpened starts the preview.
     */
    public void openCamera(@NonNull String cameraId) {
        try {
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            UniLogUtils.e("检测异常 openCamera 1");
            // With a null handler, the callbacks arrive on the calling thread's Looper, so
            // onOpened runs after the current call, such as openFront, has returned.
            mCameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    UniLogUtils.e("插件日志摄像头打开了：");
                    mCameraDevice = camera;
                    // 相机打开 预览界面
                    startPreview();
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    // A disconnect closes both the device and the session through destroyCamera.
                    destroyCamera();
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    // On error the device is closed and cleared, so takePhoto's null check skips
                    // capture; no event reaches the front end.
                    camera.close();
                    mCameraDevice = null;
                    UniLogUtils.e("摄像头打开异常：" + error);

                }

            }, null);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * initCameraOption
     */
    private void initCameraOption() {
        // The order matters: the orientation table is filled before recording reads it, and
        // configureCamera runs before openCamera because it resolves BACKId and FRONTId from the
        // camera list.
        if (isDefaultBackCamera) {
            backOrientation();
        } else {
            frontOrientation();
        }

        configureCamera();
        openCamera(isDefaultBackCamera ? BACKId : FRONTId);
    }

    /**
     * 检查权限
     */
    public void checkPermission() {
        // Asks for camera, microphone and storage permission together; initialization runs only
        // when all of them are granted, and a partial grant only logs.
        XXPermissions.with(mUniSDKInstance.getContext())
                .permission(Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)

                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        UniLogUtils.e("权限--->" + all + "  " + permissions.toString());
                        if (all) {
                            initCameraOption();
                        }
                    }
                });
    }

    /**
     * 开启预览
     */
    @UniJSMethod()
    public void startPreview() {
        // Needs an open mCameraDevice and a live holder surface; it runs from onOpened, after each
        // finished photo, and from config when the recorder could not be prepared.
        try {
            mPreviewCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            mPreviewCaptureRequestBuilder.addTarget(mHolder.getSurface());
            // configureCamera runs on each preview start and builds a fresh ImageReader whose
            // surface joins the session; takePhoto then targets whichever reader is current.
            configureCamera();
            List<Surface> surfaces = Arrays.asList(mHolder.getSurface(), mImageReader.getSurface());
            // The session has two outputs, preview and JPEG, but the repeating request targets
            // only the preview surface, so the ImageReader gets frames only from explicit still
            // captures.
            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    mCameraCaptureSession = session;
                    try {
                        mPreviewCaptureRequest = mPreviewCaptureRequestBuilder.build();
                        UniLogUtils.e("初始化开启预览");
                        mCameraCaptureSession.setRepeatingRequest(mPreviewCaptureRequest,
                                null, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    // 数据捕捉开启失败
                    UniLogUtils.e("预览失败");
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            UniLogUtils.e("检测异常 预览时报出异常：" + e.toString());
        }
    }


    /**
     * 执行拍照
     */
    @UniJSMethod()
    public void takePhoto() {
        // Without an open device, nothing happens and no event is sent.
        if (mCameraDevice == null) return;
        try {
            // A millisecond timestamp name; saveImage2Sdcard reads imageFileName only when the
            // image arrives, so a second takePhoto before then replaces the name.
            imageFileName = "water_mark_file_" + System.currentTimeMillis();
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Capture proceeds only when the context is an Activity, because the display rotation
            // is read from its window manager.
            if (mUniSDKInstance.getContext() instanceof Activity) {
                int rotation = ((Activity) mUniSDKInstance.getContext()).getWindowManager().getDefaultDisplay().getRotation();
                //设置接受数据的 Surface
                builder.addTarget(mImageReader.getSurface());
                /// 自动曝光
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                // 设置图片质量
                builder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
                // 闪光灯
                if (flashState == 0) {
                    // A flashState of 0 turns the flash off; any other value fires it once for
                    // this capture. Preview and recording do not read flashState.
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF); // off
                } else {
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE); //on
                }
                // 拍照方向
                builder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(rotation));
                //停止preview
                mCameraCaptureSession.stopRepeating();
                // The preview is stopped before the still capture and restarted by startPreview
                // when the capture completes, which also builds a new ImageReader. A failed
                // capture reports code 2001 and does not call startPreview.
                CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                    //监听拍照结果
                    @Override
                    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                        super.onCaptureCompleted(session, request, result);
                        UniLogUtils.e("拍照成功：");
                        backData("takePhotoSuccess", 200, "ok");
                        backData("take-photo-success", 200, "ok");

                        startPreview();
                    }

                    @Override
                    public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                        super.onCaptureFailed(session, request, failure);

                        UniLogUtils.e("拍照失败：");
                        backData("takePhotoFail", 2001, "拍照操作失败");
                        backData("take-photo-fail", 2001, "拍照操作失败");
                    }
                };
                UniLogUtils.e("开始拍照");
                // The success events fire when the capture completes, which can be before the
                // image listener has finished saving; the save result arrives separately as
                // onImageSaveSuccess or receiveInfo 2004.
                mCameraCaptureSession.capture(builder.build(), captureCallback, null);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取传感器方向
     */
    public int getSensorOrientation() throws CameraAccessException {
        // Looks up "0" or "1" directly, not BACKId or FRONTId; the Integer result is unboxed on
        // return.
        CameraCharacteristics characteristics
                = mCameraManager.getCameraCharacteristics(isDefaultBackCamera ? "0" : "1");
        return characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    @UniJSMethod()
    public void restartPreview() {
        // Runs the full initialization again: orientation table, camera IDs, a new ImageReader and
        // opening the camera.
        UniLogUtils.e("收到了初始化预览类型：");
        initCameraOption();
    }


    /**
     * 开始录像
     */
    @UniJSMethod()
    public void startRecord() {
        // config creates the recording session asynchronously, so start() runs before
        // onConfigured; frames reach the recorder once the repeating request begins.
        config();

        //录像接前端
        if (mMediaRecorder != null){
            mMediaRecorder.start();//开始录制
            backData("recordStart", 200, "用户开始录像");
            backData("record-start", 200, "用户开始录像");
        }
    }

    /**
     * 停止录制
     */
    @UniJSMethod()
    public void stopRecord(Map<String, Object> options) {
        //传递给录制存储方式

        if (options != null) {
            // showDateTime changes only when options are given; without options the logo text and
            // size are reset so that an earlier logo does not carry over.
            isShowDateTime4Video = CalcUtil.getMapValue(options, "showDateTime", false);
            waterTextLogo4Video=CalcUtil.getMapValue(options, "logoText", null);
            waterTextLogo4VideoSize=CalcUtil.getMapIntValue(options, "logoSize", 36);
        }else{
            waterTextLogo4Video=null;
            waterTextLogo4VideoSize=36;
        }

        if (mMediaRecorder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On Android 7 and later the recorder is paused before it is stopped.
                mMediaRecorder.pause();
            }
            mMediaRecorder.stop();        //停止录制
            mMediaRecorder.reset();       //重置录像配置
            // After release the object cannot be reused, so the field is nulled.
            // configMediaRecorder then creates a new recorder next time.
            mMediaRecorder.release();     //释放资源
            mMediaRecorder = null;

            // The success events go out right after the watermark merge starts, without waiting
            // for FFmpeg; the save result follows as onVideoSaveSuccess or a backInfo message.
            mergeWaterMark4Video(videoSavePath + videoFileName);
            backData("record-success", 200, "录像成功");
            backData("recordSuccess", 200, "录像成功");
            backData("onRecordSuccess", 200, "录像成功");
            backData("on-record-success", 200, "录像成功");
        }
        // Reinitializes the camera to return to the photo preview after recording.
        initCameraOption();

    }

    /**
     * 保存视频到相册：Android Q 及以上通过 MediaStore 写入，低版本通知媒体扫描
     *
     * @param video 视频文件
     */
    public void videoSaveToNotifyGalleryToRefreshWhenVersionGreaterQ(File video) {
        // On Android 10 and later the file is copied into MediaStore under DCIM with its own name;
        // older versions only scan the file in place, which stays in the app's external files
        // directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, video.getName());
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            ContentResolver contentResolver = mUniSDKInstance.getContext().getContentResolver();
            Uri insert = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (insert == null) {
                backInfo("视频文件保存失败 uri == null！");
                UniLogUtils.e("视频文件保存失败");
                return;
            }
            try (OutputStream os = contentResolver.openOutputStream(insert);
                 FileInputStream inputStream = new FileInputStream(video)) {
                // FileUtils.copy needs API 29, which the Q check above guarantees;
                // try-with-resources closes both streams even when the copy fails.
                FileUtils.copy(inputStream, os);
                inputStream.close();
                os.close();
                backData("on-video-save-success", 200, "视频保存成功！");
                backData("onVideoSaveSuccess", 200, "视频保存成功！");
                UniLogUtils.e("视频文件保存成功:" + videoSavePath);
            } catch (IOException e) {
                e.printStackTrace();
                backInfo("视频文件保存失败！" + e.toString());
                UniLogUtils.e("开始保存视频：15" + e.toString());
            }

        } else {
            UniLogUtils.e("开始保存视频 低端API " + videoSavePath + videoFileName);
            // The scanned path comes from the fields, which mergeWaterMark4Video may have pointed
            // at the watermarked file or back at the raw one.
            MediaScannerConnection.scanFile(mUniSDKInstance.getContext(), new String[]{videoSavePath + videoFileName}, new String[]{"video/mp4"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            backData("on-video-save-success", 200, "视频保存成功！");
                            backData("onVideoSaveSuccess", 200, "视频保存成功！");
                            UniLogUtils.e("开始保存 扫描文件ExternalStorage" + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        }
    }

    /**
     * 切换前置摄像头
     */
    @UniJSMethod()
    public void openFront() {
        // switchCamera closes and reopens the device; the orientation table and flag are updated
        // before onOpened runs, so startPreview's configureCamera sees the new camera.
        switchCamera("1");
        frontOrientation();
        isDefaultBackCamera = false;
    }

    /**
     * 切换后置摄像头
     */
    @UniJSMethod()
    public void openBack() {
        // The same sequence for the back camera, ID "0".
        switchCamera("0");
        backOrientation();
        isDefaultBackCamera = true;
    }

    @UniJSMethod()
    public void addWaterText(Map<String, Object> options) {
        // 文档添加条水印。
        if (options != null) {
            // Mode 0 stores photo watermark text and layout values that saveImage2Sdcard draws;
            // any other mode adds a tag view to the overlay that is used for video.
            int mode = CalcUtil.getMapIntValue(options, "mode", 0);
            if (mode == 0) {
                waterTextAddress = CalcUtil.getMapValue(options, "address");
                waterTextDate = CalcUtil.getMapValue(options, "date");
                waterTextTime = CalcUtil.getMapValue(options, "time");
                waterTextWeekday = CalcUtil.getMapValue(options, "week");
                waterTextRemark = CalcUtil.getMapValue(options, "remark");
                waterTextLogo = CalcUtil.getMapValue(options, "logo");
                waterTextWeather = CalcUtil.getMapValue(options, "weather");
                waterTextLogoImg = CalcUtil.getMapValue(options, "logoImg");

                // Margins, spacing and sizes use the defaults given here when absent: right margin
                // 0, bottom margin 15, logo spacing 0, info size 14 and time size 35; both text
                // sizes are doubled in pixels when drawn.
                logoMarginRight = CalcUtil.getMapIntValue(options, "logoMarginRight", 0);
                logoMarginBottom = CalcUtil.getMapIntValue(options, "logoMarginBottom", 15);
                logoSpace = CalcUtil.getMapIntValue(options, "logoSpace", 0);

                infoTextSize = CalcUtil.getMapIntValue(options, "infoTextSize", 14);
                timeTextSize = CalcUtil.getMapIntValue(options, "timeTextSize", 35);
            } else if (options != null &&
                    waterMarkLayout != null) {
                // The tag text is required; without it, only a backInfo message is sent.
                String tag = CalcUtil.getMapValue(options, "tag", null);
                if (tag == null) {
                    backInfo("水印标签名称不允许为空！");
                    return;
                }
                // 水印是否可以编辑 false 为 可编辑 否则不可编辑
                boolean unShowControl = CalcUtil.getMapValue(options, "unShowControl", true);
                // -1 for either coordinate lets the layout place the tag itself; both coordinates
                // must be given to set a position.
                int x = CalcUtil.getMapIntValue(options, "x", -1);
                int y = CalcUtil.getMapIntValue(options, "y", -1);
                String tagSize = CalcUtil.getMapValue(options, "tagSize", "M");
                int fontSize = CalcUtil.getTextSizeByString(tagSize);
                String tagColor, tagBorderColor;
                int tagAlphaCode = CalcUtil.getMapIntValue(options, "tagAlpha", -1);
                int tagBorderAlphaCode = CalcUtil.getMapIntValue(options, "tagBorderAlpha", -1);
                tagColor = CalcUtil.getMapValue(options, "tagColor", null); // #f5f5f5
                tagBorderColor = CalcUtil.getMapValue(options, "tagBorderColor", null); // #f5f5f5

                WaterMark waterMark = new WaterMark(mUniSDKInstance.getContext());
                // Colors are passed without the leading "#", so "#f5f5f5" becomes "f5f5f5"; alpha
                // values are set only when provided.
                if (tagColor != null) waterMark.setWaterMarkTextColor(tagColor.replace("#", ""));
                if (tagBorderColor != null)
                    waterMark.setWaterMarkBorderColor(tagBorderColor.replace("#", ""));
                if (tagAlphaCode != -1) waterMark.setWaterMarkTextAlpha(tagAlphaCode);
                if (tagBorderAlphaCode != -1) waterMark.setWaterMarkBorderAlpha(tagBorderAlphaCode);
                waterMark.setControlBtnVisible(!unShowControl);
                waterMark.setTextSize(fontSize);
                waterMark.setText(tag);
                if (x == -1 || y == -1) {
                    waterMarkLayout.addWaterMark(waterMark);
                } else {
                    // 坐标
                    waterMarkLayout.addWaterMark(waterMark, x, y);
                }
            } else {
                // Reached only when the mode is not 0 and the overlay has not been created yet.
                backData("receive-info", 300, "水印信息不能为空");
                backData("receiveInfo", 300, "水印信息不能为空");
            }
        }


    }

    @UniJSMethod()
    public void openFlash() {
        // Only stored here; it takes effect at the next takePhoto.
        flashState = 1;
    }

    @UniJSMethod()
    public void closeFlash() {
        flashState = 0;
    }

    /**
     * 切换摄像头
     *
     * @param cameraId
     */
    private void switchCamera(String cameraId) {
        // Closing the device also closes its active capture session; the new device then reaches
        // startPreview through onOpened.
        UniLogUtils.e("检测异常 switchCamera 1");
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        UniLogUtils.e("检测异常 switchCamera 2");
        openCamera(cameraId);

    }

    @UniJSMethod()
    public void destroyCamera() {
        // Called from onDisconnected and from the activity lifecycle; the null checks let repeated
        // calls pass without effect.
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }

        if (mCameraCaptureSession != null) {
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }

    }

    @UniJSMethod()
    public void destroyMediaRecord(){
        // Stops and releases an active recorder, for example when the activity pauses
        // mid-recording; the file is left without watermarking or saving.
        if (mMediaRecorder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mMediaRecorder.pause();
            }
            mMediaRecorder.stop();        //停止录制
            mMediaRecorder.release();     //释放资源
            mMediaRecorder = null;
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        UniLogUtils.e("示例摄像插件 onActivityResume");

    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        UniLogUtils.e("示例摄像插件 onActivityPause");
        // The camera, recorder and image reader are released on pause; they are set up again when
        // surfaceChanged reruns the permission check and initialization.
        destroyCamera();
        destroyMediaRecord();
        // 侦听器
        if (mImageReader != null) {
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
            mImageReader = null;
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        UniLogUtils.e("示例摄像插件 onActivityDestroy");
        destroyCamera();
        destroyMediaRecord();
        if (mHolder != null) {
            mHolder.removeCallback(this);
        }
        if (ORIENTATIONS != null) {
            // Empties the shared orientation table; initCameraOption fills it again on the next
            // start.
            ORIENTATIONS.clear();
        }
        // 侦听器
        if (mImageReader != null) {
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
            mImageReader = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        UniLogUtils.e("权限 surfaceChanged");
        // surfaceChanged, not surfaceCreated, starts initialization, so it runs again on each size
        // or format change of the preview surface.
        checkPermission();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * 把水印层合成到录制好的视频中
     *
     * @param rawVideoPath 原视频路径
     */
    private void mergeWaterMark4Video(String rawVideoPath) {
        // A watermark pass runs when the overlay has tags or stopRecord received a video logo
        // text; otherwise the raw file goes straight to saving.
        if (waterMarkLayout != null && (waterMarkLayout.hasMark() || !TextUtils.isEmpty(waterTextLogo4Video))) {
            // Control buttons are hidden first so that they are not rendered into the watermark
            // bitmap.
            waterMarkLayout.hideAllController();
            FileOutputStream outputStream = null;
            Bitmap waterBitmap = ImageUtil.getBitmap(waterMarkLayout,waterTextLogo4Video,waterTextLogo4VideoSize); // 水印图片
            // Cropped to the overlay's view size; with overlay=0:0, FFmpeg places the image at the
            // video's top-left corner at that pixel size.
            Bitmap scaleBitmap = Bitmap.createBitmap(waterBitmap, 0, 0, waterMarkLayout.getWidth(), waterMarkLayout.getHeight());
            try {
                String pictureName = "wm_image.png";
                File pictures = mUniSDKInstance.getContext().getExternalFilesDir("water_mark_image");
                File picture = new File(pictures, pictureName);
                videoSavePath = mUniSDKInstance.getContext().getExternalFilesDir("video") + File.separator;
                // The output fields are switched to the watermarked file before FFmpeg starts, so
                // onFinish saves that file. Unlike configMediaRecorder, the directory ends with a
                // separator and the name has no leading slash, but joining them gives a valid path
                // either way.
                videoFileName = "wm_video_" + System.currentTimeMillis() + ".mp4";

                String watermarkedVideoPath = videoSavePath + videoFileName;

                // The PNG goes to a fixed name in the "water_mark_image" directory and is
                // overwritten each time.
                outputStream = new FileOutputStream(picture);
                scaleBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
                String command = FFmpegUtil.addWaterMark(rawVideoPath,
                        picture.getAbsolutePath(),
                        "overlay=0:0",
                        watermarkedVideoPath);
                FFmpegUtil.runCommand(command, new RxFFmpegSubscriber() {

                    @Override
                    public void onFinish() {
                        UniLogUtils.e("水印添加结束");
                        // 100 is sent only on finish; onProgress caps at 99 and raises negative
                        // values to 0.
                        backProgress(100, -1);
                        if (isSaveVideo2Album) {
                            // 保存到相册
                            videoSaveToNotifyGalleryToRefreshWhenVersionGreaterQ(new File(videoSavePath, videoFileName));
                        } else {
                            backData("onVideoSaveSuccess", 200, "视频保存成功！");
                            backData("on-video-save-success", 200, "视频保存成功！");
                        }
                    }

                    @Override
                    public void onProgress(int progress, long progressTime) {
                        if (progress <= 99) {
                            if (progress < 0) {
                                progress = 0;
                            }
                            backProgress(progress, progressTime);
                        }
                    }

                    @Override
                    public void onCancel() {
                        UniLogUtils.e("水印添加取消：");
                    }

                    @Override
                    public void onError(String message) {
                        UniLogUtils.e("水印添加异常：" + message);
                        // 水印失败：路径指回未加水印的原视频，告知前端
                        videoSavePath = new File(rawVideoPath).getParent() + File.separator;
                        videoFileName = new File(rawVideoPath).getName();
                        backInfo("水印添加异常：" + message);
                    }

                });
            } catch (IOException e) {
                UniLogUtils.e("添加视频水印时异常：", e.toString());
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    // The bitmaps are recycled once the PNG is on disk; the FFmpeg command reads
                    // the file, not the bitmaps.
                    waterBitmap.recycle();
                    scaleBitmap.recycle();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Sent as information before the raw recording is saved directly.
            backInfo("没有设置水印内容，跳过水印生成步骤");
            if (isSaveVideo2Album) {
                // 保存到相册
                videoSaveToNotifyGalleryToRefreshWhenVersionGreaterQ(new File(videoSavePath, videoFileName));
            } else {
                backData("onVideoSaveSuccess", 200, "视频保存成功！");
                backData("on-video-save-success", 200, "视频保存成功！");
            }
        }
    }
}
