/*
 * Holds watermark tags over the preview in a FrameLayout and places each one either centred or at
 * a pixel offset from the top-left corner.
 */
package io.dcloud.uniplugin.view.watermark;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * 预览上方的透明水印层，放置水印标签
 */
public class WaterMarkLayout extends FrameLayout {

    public WaterMarkLayout(Context context) {
        super(context);
    }

    /**
     * 没有坐标时放在水印层中央
     */
    public void addWaterMark(WaterMark waterMark) {
        addView(waterMark, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * 放在 x, y（px）处
     */
    public void addWaterMark(WaterMark waterMark, int x, int y) {
        // Top-start gravity makes the margins act as an offset from the top-left corner, so x=40,
        // y=60 puts the tag's left edge at 40 and its top at 60 once it is laid out.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        params.leftMargin = x;
        params.topMargin = y;
        addView(waterMark, params);
    }

    public boolean hasMark() {
        // Counts every child, not only WaterMark instances.
        return getChildCount() > 0;
    }

    public void hideAllController() {
        // Children that aren't WaterMark are skipped, and nothing in this class makes the buttons
        // visible again.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof WaterMark) {
                ((WaterMark) getChildAt(i)).setControlBtnVisible(false);
            }
        }
    }
}
