/*
 * Renders the watermark layer into an ARGB bitmap, and can stamp white, right-aligned logo lines
 * in its bottom-right corner.
 */
package io.dcloud.uniplugin.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

import io.dcloud.uniplugin.view.watermark.WaterMarkLayout;

public class ImageUtil {

    /**
     * 水印层截图（透明背景），logoText 不为空时在右下角绘制 logo 文字，"|" 分行
     */
    public static Bitmap getBitmap(WaterMarkLayout layout, String logoText, int logoSize) {
        // The layer must already be laid out, because a zero width or height makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        layout.draw(canvas);
        if (!TextUtils.isEmpty(logoText)) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(logoSize);
            Rect charBounds = new Rect();
            paint.getTextBounds("字", 0, 1, charBounds);
            // Line pitch is the height of one wide glyph plus 4 px, and every line uses it
            // whatever its own content.
            int textHeight = charBounds.height() + 4;
            String[] logoTextList = logoText.split("\\|");
            for (int a = 0; a < logoTextList.length; a++) {
                // Lines stack upward from the bottom edge, each right-aligned 18 px in from the
                // right edge: with two lines, a height of 470 and a pitch of 30, the baselines
                // fall at 410 and 440.
                canvas.drawText(logoTextList[a], bitmap.getWidth() - paint.measureText(logoTextList[a]) - 18f,
                        bitmap.getHeight() - (logoTextList.length - a) * textHeight, paint);
            }
        }
        return bitmap;
    }
}
