/*
 * Holds the shared camera settings for subclasses: preview ratio, file names and save paths,
 * watermark text and logo layout, album-save flags and resolution tier. It reports results to the
 * page through fireEvent. backData, backInfo and backProgress each build a map keyed "detail" with
 * a code, a message, the ratio, the video path, the image save path and both album flags, then
 * fire it. ORIENTATIONS is static, so all instances share one table. frontOrientation or
 * backOrientation must fill it before a rotation is looked up for the active lens.
 */
package io.dcloud.uniplugin;

import android.util.SparseIntArray;
import android.view.Surface;
import android.widget.FrameLayout;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.util.HashMap;
import java.util.Map;

// 摄像头组件父类
public class BaseCamera extends UniComponent<FrameLayout> {

    // 屏幕旋转方向 -> 图片旋转角度
    protected static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    protected int flashState = 0;
    // 当前比例   默认4:3
    protected double ratio = 0.75;
    // 图片格式
    protected String imageFormat = ".jpg";
    // 视频/图片名称
    protected String videoFileName = "";
    protected String imageFileName = "";
    // 文件存储的位置
    protected String imageSavePath = "";
    protected String videoSavePath = "";
    // 水印内容-地址
    protected String waterTextAddress = "";
    // 水印内容-日期
    protected String waterTextDate = "";
    // 水印内容-时间
    protected String waterTextTime = "";
    // 水印内容-天气
    protected String waterTextWeather = "";
    // 水印内容-星期
    protected String waterTextWeekday = "";
    // 水印内容-备注
    protected String waterTextRemark = "";

    protected String waterTextLogo = "";
    protected String waterTextLogo4Video = "";
    protected String waterTextLogoImg = "";
    protected int waterTextLogo4VideoSize = 36;

    protected int logoMarginRight = 0;
    protected int logoMarginBottom = 30;
    protected int infoTextSize = 14;
    protected int timeTextSize = 14;
    protected int logoSpace = 0;

    // 是否保存图片到相册
    protected boolean isSaveImage2Album = false;
    // 是否保存视频到相册
    protected boolean isSaveVideo2Album = false;
    // 视频是否显示日期时间
    protected boolean isShowDateTime4Video = false;
    // 图片、视频分辨率档位，默认 "M"
    protected String resolutionRatio = "M";

    // 前置摄像头，照片旋转角度
    protected void frontOrientation(){
        // SparseIntArray.append replaces an existing key, so calling this after backOrientation
        // overwrites all four entries. For example, ROTATION_0 maps to 270 here instead of 90.
        ORIENTATIONS.append(Surface.ROTATION_0, 270);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 90);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
    // 后置摄像头，照片旋转角度
    protected void backOrientation(){
        // Portrait (ROTATION_0) needs a 90 degree turn. Reverse portrait (ROTATION_270) needs 180.
        ORIENTATIONS.append(Surface.ROTATION_0, 90); // 竖直
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180); // 反向竖直
    }

    /**
     * Only forwards to the parent component. ORIENTATIONS stays empty until one of the orientation
     * methods runs.
     */
    public BaseCamera(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        super(instance, parent, componentData);
    }

    /**
     * 拍照、录像 返回数据
     */
    public void backData(String type, int code, String message){
        Map<String, Object> params = new HashMap<>();
        // Raw Map so values of mixed types (int, double, String, boolean) can share one map.
        Map detail = new HashMap<>();
        detail.put("code", code);
        detail.put("message", message);
        detail.put("ratio", ratio);
        // Directory and file name are joined by plain concatenation with no separator added.
        // imagePath, by contrast, carries imageSavePath alone.
        detail.put("videoPath", videoSavePath + videoFileName);
        detail.put("imagePath", imageSavePath);
        detail.put("isSaveVideo2Album", isSaveVideo2Album);
        detail.put("isSaveImage2Album", isSaveImage2Album);
        // Logged at error level so the paths show up in logcat regardless of filter level.
        UniLogUtils.e(type + "图片保存路径："+imageSavePath+ "  视频保存路径："+videoSavePath + videoFileName);
        params.put("detail", detail);
        // The event name is the caller's type string, so one method serves both photo and video
        // results.
        fireEvent(type, params);
    }

    public void backInfo(String info){
        Map<String, Object> params = new HashMap<>();
        Map detail = new HashMap<>();
        // Code 300 is fixed for free-form info messages. Callers supply only the text.
        detail.put("code", 300);
        detail.put("message", info);
        detail.put("ratio", ratio);
        detail.put("videoPath", videoSavePath + videoFileName);
        detail.put("imagePath", imageSavePath);
        detail.put("isSaveVideo2Album", isSaveVideo2Album);
        detail.put("isSaveImage2Album", isSaveImage2Album);
        params.put("detail", detail);
        // 驼峰和短横线两种事件名都 fire
        fireEvent("receiveInfo", params);
        // Fired a second time under the hyphenated name so listeners bound with either spelling
        // receive it.
        fireEvent("receive-Info", params);
    }

    public void backProgress(int progress, long time){
        Map<String, Object> params = new HashMap<>();
        Map detail = new HashMap<>();
        // Code 2006 marks video-watermark progress. progress is a percentage and is also placed in
        // the message text, with time printed as given.
        detail.put("code", 2006);
        detail.put("message", "视频水印处理中，当前进度:" + progress + "%（用时:" + time +"）");
        detail.put("progress", progress);
        detail.put("ratio", ratio);
        detail.put("videoPath", videoSavePath + videoFileName);
        detail.put("imagePath", imageSavePath);
        detail.put("isSaveVideo2Album", isSaveVideo2Album);
        detail.put("isSaveImage2Album", isSaveImage2Album);
        params.put("detail", detail);

        // 驼峰和短横线两种事件名都 fire
        fireEvent("onVideoWaterMarkProgress", params);
        // Same payload as the camel-case event, fired under the hyphenated name.
        fireEvent("on-Video-Water-Mark-Progress", params);

        // 打印 logcat
        UniLogUtils.e("视频水印处理中，当前进度:" + progress + "%（用时:" + time +"）");
    }
}
