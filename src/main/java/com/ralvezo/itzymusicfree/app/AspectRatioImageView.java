package com.ralvezo.itzymusicfree.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Custom ImageView that automatically resizes itself so the image keeps its aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean adjustWidth;
    private final boolean adjustHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the flags attribute enables width adjustment, bit 2 height adjustment.
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        // -1 means no target view, and then the target-view step in onMeasure is skipped.
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);

        int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();

        // Both limits are the space left for the image once padding is taken off. With an
        // UNSPECIFIED spec the size can be 0, which leaves nothing to scale to.
        double maxWidth = specSizeWidth - paddingHorizontal;
        double maxHeight = specSizeHeight - paddingVertical;

        // The target is only looked up when at least one ratio differs from 1.0; with both ratios
        // at 1.0 the spec sizes are used as they stand.
        if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Find our target view, and adjust our size according to the target view's size and
            // the desired ratio of our width/height to the target's width/height.
            View targetView = null;
            ViewParent viewParent = getParent();
            // The search goes up through ancestors only, so the target must enclose this view.
            // Siblings and children are never found.
            while (viewParent instanceof View) {
                View parentView = (View) viewParent;
                if (parentView.getId() == targetViewId) {
                    targetView = parentView;
                    break;
                }
                viewParent = parentView.getParent();
            }

            if (targetView != null) {
                ViewGroup.LayoutParams targetLP = targetView.getLayoutParams();
                if (targetLP != null) {
                    double targetWidth;
                    double targetHeight;
                    // A fixed layout size wins over the measured size, because an ancestor may not
                    // be measured yet while its children are. MATCH_PARENT and WRAP_CONTENT are
                    // negative and fall through to the measured size.
                    if (targetLP.width > 0) targetWidth = targetLP.width;
                    else targetWidth = targetView.getMeasuredWidth();
                    if (targetLP.height > 0) targetHeight = targetLP.height;
                    else targetHeight = targetView.getMeasuredHeight();

                    // The ratio scales the target's size and then padding is removed. Example: a
                    // target 400 wide, widthRatio 0.5 and padding 20 give 180.
                    targetWidth = (targetWidth * widthRatio) - paddingHorizontal;
                    targetHeight = (targetHeight * heightRatio) - paddingVertical;

                    // The target can only shrink the limit, never grow it. A result of 0 or less
                    // is ignored.
                    if (targetWidth > 0 && maxWidth > targetWidth) maxWidth = targetWidth;
                    if (targetHeight > 0 && maxHeight > targetHeight) maxHeight = targetHeight;
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double imageWidth = d.getIntrinsicWidth();
                double imageHeight = d.getIntrinsicHeight();
                if (imageWidth > 0 && imageHeight > 0) {
                    // Scaling by the smaller ratio fits the image inside both limits. Example:
                    // limits 300x300 and an image 600x400 give ratio 0.5, so the image becomes
                    // 300x200.
                    double ratioX = Math.abs(maxWidth / imageWidth);
                    double ratioY = Math.abs(maxHeight / imageHeight);
                    double ratio = Math.min( ratioX, ratioY );
                    imageWidth *= ratio;
                    imageHeight *= ratio;

                    // We did everything to get the image aspect ratio correct.
                    // Now add padding, which stays the same.
                    imageWidth += paddingHorizontal;
                    imageHeight += paddingVertical;

                    specSizeWidth = (int)(imageWidth + 0.5); // round instead of truncating
                    specSizeHeight = (int)(imageHeight + 0.5);
                    // Both sizes are forced to EXACTLY, so the parent's spec modes no longer count
                    // here.
                    specModeWidth = MeasureSpec.EXACTLY;
                    specModeHeight = MeasureSpec.EXACTLY;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(specSizeWidth, specModeWidth),
                            MeasureSpec.makeMeasureSpec(specSizeHeight, specModeHeight));
                    return;
                }
                // Just accept whatever measurements we did get
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustWidth) {
                double imageWidth = d.getIntrinsicWidth();
                if (imageWidth > 0) {
                    double imageHeight = d.getIntrinsicHeight();
                    // The width limit drives the height. Example: maxWidth 300 and an image
                    // 600x400 give a height of 200, plus vertical padding. The width spec is
                    // passed on unchanged.
                    imageHeight = maxWidth * imageHeight / imageWidth;
                    // We have now adjusted the image height for the image aspect ratio (and the max width).
                    // Round, then add the padding, which stays the same.
                    specSizeHeight = (int)(imageHeight + 0.5) + paddingVertical; // round instead of truncating
                    specModeHeight = MeasureSpec.EXACTLY;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(specSizeHeight, specModeHeight)
                    );
                    return;
                }
                // Just accept whatever measurements we did get
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustHeight) {
                double imageHeight = d.getIntrinsicHeight();
                if (imageHeight > 0) {
                    double imageWidth = d.getIntrinsicWidth();
                    // The height limit drives the width, in the same way as the width case, with
                    // the height spec passed on unchanged.
                    imageWidth = maxHeight * imageWidth / imageHeight;
                    // We have now adjusted the image width for the image aspect ratio (and the max height).
                    // Round, then add the padding, which stays the same.
                    specSizeWidth = (int)(imageWidth + 0.5) + paddingHorizontal; // round instead of truncating
                    specModeWidth = MeasureSpec.EXACTLY;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(specSizeWidth, specModeWidth),
                            heightMeasureSpec);
                    return;
                }
                // Just accept whatever measurements we did get
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // Just accept whatever measurements we did get
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
