/*
 * Measures the view to keep its drawable's aspect ratio by deriving height from width, or
 * shrinking width when that height exceeds the offered height. Until a drawable with a nonzero
 * intrinsic width is measured, it uses CENTER_INSIDE and default measuring, then switches to
 * CENTER_CROP.
 */
package com.renvavik.hexise.inst.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ScaleImageView extends AppCompatImageView {
    public ScaleImageView(Context context) {
        super(context);
        initScaleType();
    }

    public final void initScaleType() {
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int iw;
        int ih;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // 图片可用
        if (getDrawable() != null && getDrawable().getIntrinsicWidth() != 0) {
            /* 等比例父布局宽度，计算view高度，并保证view展示完整 */
            iw = getDrawable().getIntrinsicWidth();
            ih = getDrawable().getIntrinsicHeight();
            // An unspecified width (e.g. in a horizontal scroll) takes the drawable's own width.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                width = iw;
            }
            // Example: width 400 with a 200x100 drawable gives 400*100/200 = 200.
            int scaledHeight = width * ih / iw;
            // An offered height of 0 skips this cap. With height 150, the 200 above is too tall,
            // so width becomes 200*150/100 = 300 and height stays 150.
            if (height > 0 && scaledHeight > height) {
                // 高度超出时按高度等比例缩小宽度
                width = iw * height / ih;
            } else {
                height = scaledHeight;
            }
            // The measured box matches the drawable's ratio apart from integer rounding, so
            // cropping trims only that rounding.
            setScaleType(ScaleType.CENTER_CROP);
            setMeasuredDimension(width, height);
        } else {
            // 否则，延用默认
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScaleType();
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleType();
    }
}
