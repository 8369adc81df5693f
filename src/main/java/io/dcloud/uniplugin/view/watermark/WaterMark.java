/*
 * Builds a draggable watermark tag: a bordered TextView with a round close button over its
 * top-right corner, both inside one FrameLayout. Colour and alpha are stored separately and
 * recombined by applyColors after every setter, so they can be set in any order. Dragging moves
 * the tag only through its translation, clamped to the parent's bounds, and leaves its layout
 * margins as they were.
 */
package io.dcloud.uniplugin.view.watermark;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 水印标签：边框内的文字，右上角的关闭按钮移除标签，手指可在水印层内拖动
 */
public class WaterMark extends FrameLayout {

    private final TextView textView;
    private final TextView closeBtn;
    private final GradientDrawable border = new GradientDrawable();
    /**
     * Stroke width in pixels, about one density-independent pixel and never below 1.
     */
    private final int borderWidth;

    /**
     * Only the RGB parts of these colours are used; the alpha comes from textAlpha and
     * borderAlpha.
     */
    private int textColor = Color.WHITE;
    private int borderColor = Color.WHITE;
    private int textAlpha = 255;
    private int borderAlpha = 255;

    // 拖动起点
    private float downX, downY, downTranslationX, downTranslationY;

    public WaterMark(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds density to the nearest pixel, so 2.625 gives 3, and keeps at least 1 on
        // low-density screens.
        borderWidth = Math.max(1, (int) (density + 0.5f));
        int padding = (int) (6 * density);
        int control = (int) (18 * density);

        textView = new TextView(context);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        textView.setBackground(border);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Top and right margins of half the button size let the button sit over the tag's
        // top-right corner.
        textParams.setMargins(0, control / 2, control / 2, 0);
        addView(textView, textParams);

        closeBtn = new TextView(context);
        closeBtn.setText("×");
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setTextColor(Color.WHITE);
        GradientDrawable closeBackground = new GradientDrawable();
        closeBackground.setShape(GradientDrawable.OVAL);
        closeBackground.setColor(0xFFCE3D3A);
        closeBtn.setBackground(closeBackground);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the whole tag from whatever parent holds it; a tag with no parent
                // ignores the click.
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(WaterMark.this);
                }
            }
        });
        addView(closeBtn, new LayoutParams(control, control, Gravity.TOP | Gravity.END));
        // Applies the default white, fully opaque colours to the text and the border.
        applyColors();
    }

    /**
     * @param color RRGGBB
     */
    public void setWaterMarkTextColor(String color) {
        // Color.parseColor throws IllegalArgumentException for text that isn't a valid colour, and
        // any alpha written in the text is replaced by the stored alpha in applyColors.
        textColor = Color.parseColor("#" + color);
        applyColors();
    }

    /**
     * @param color RRGGBB
     */
    public void setWaterMarkBorderColor(String color) {
        borderColor = Color.parseColor("#" + color);
        applyColors();
    }

    /**
     * @param alpha 0-255
     */
    public void setWaterMarkTextAlpha(int alpha) {
        // Applied at once as the alpha channel of the stored text colour.
        textAlpha = alpha;
        applyColors();
    }

    /**
     * @param alpha 0-255
     */
    public void setWaterMarkBorderAlpha(int alpha) {
        borderAlpha = alpha;
        applyColors();
    }

    public void setControlBtnVisible(boolean visible) {
        closeBtn.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTextSize(int size) {
        // TextView.setTextSize(float) takes scaled pixels, so the value is in sp.
        textView.setTextSize(size);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    private void applyColors() {
        // Rebuilds each colour from its stored alpha and the RGB of the stored colour.
        textView.setTextColor(Color.argb(textAlpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
        border.setStroke(borderWidth, Color.argb(borderAlpha, Color.red(borderColor), Color.green(borderColor), Color.blue(borderColor)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View parent = (View) getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view itself moves during the drag,
                // which would shift coordinates local to the view.
                downX = event.getRawX();
                downY = event.getRawY();
                downTranslationX = getTranslationX();
                downTranslationY = getTranslationY();
                // Consuming ACTION_DOWN is what makes the view receive the MOVE events that
                // follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (parent != null) {
                    // 不拖出水印层
                    float x = Math.max(0, Math.min(getLeft() + downTranslationX + event.getRawX() - downX, parent.getWidth() - getWidth()));
                    float y = Math.max(0, Math.min(getTop() + downTranslationY + event.getRawY() - downY, parent.getHeight() - getHeight()));
                    // Only the translation changes, so in that example translationX becomes 180
                    // and the margins set when the tag was added stay the same.
                    setTranslationX(x - getLeft());
                    setTranslationY(y - getTop());
                }
                return true;
            default:
                // Other actions, such as ACTION_UP and ACTION_CANCEL, get FrameLayout's default
                // handling.
                return super.onTouchEvent(event);
        }
    }
}
