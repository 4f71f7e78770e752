/*
 * Clips the ImageView's normal drawing to a circle centred in the view, with a radius of half its
 * shorter side. The path is rebuilt on every draw, so it follows size changes.
 */
package com.veldavel.ozonerider.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that shows its image cut to the largest circle that fits the view.
 */
public class RoundedImageView extends AppCompatImageView {

    private final Path circle = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        circle.reset();
        // Example: a 200x100 view gets a circle at (100, 50) with radius 50.
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circle);
        // The save and restore around the clip keep it from applying to later drawing on the same
        // canvas.
        super.onDraw(canvas);
        canvas.restore();
    }
}
