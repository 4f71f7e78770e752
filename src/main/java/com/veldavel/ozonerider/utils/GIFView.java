/*
 * Shows an asset either as a looping Movie animation or, when it does not decode as a Movie with a
 * positive size, as a Bitmap. setGIFResource replaces the loaded state and asks for a new layout
 * and a redraw. onMeasure sizes the view to the content plus padding. onDraw scales the content to
 * fit. For a Movie, onDraw also chooses the frame from elapsed uptime and invalidates again, so it
 * keeps redrawing for as long as the view draws.
 */
package com.veldavel.ozonerider.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.InputStream;

/**
 * Plays a GIF from the app's assets, looping. An asset that is not a GIF (e.g. a PNG) is shown as
 * a still image.
 */
public class GIFView extends View {

    /**
     * After setGIFResource at most one of movie and image is set; both stay null when the asset
     * could not be read.
     */
    private Movie movie;
    private Bitmap image;
    /**
     * Uptime of the first drawn frame of the current movie; 0 means playback has not started yet.
     */
    private long movieStart;

    public GIFView(Context context) {
        super(context);
        init();
    }

    public GIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GIFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // Movie cannot draw on a hardware-accelerated canvas.
    private void init() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * @param name file name in assets, e.g. "success.gif"
     */
    public void setGIFResource(String name) {
        // Clearing first means a failed load leaves the view empty rather than still showing the
        // previous asset.
        movie = null;
        image = null;
        movieStart = 0;
        try {
            InputStream in = getContext().getAssets().open(name);
            try {
                movie = Movie.decodeStream(in);
            } finally {
                in.close();
            }
            // The asset is opened a second time because Movie.decodeStream consumed the first
            // stream and it has been closed.
            if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
                movie = null;
                in = getContext().getAssets().open(name);
                try {
                    image = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            Log.e("GIFView", name + ": " + e.getLocalizedMessage());
        }
        // The content's size may have changed, and onMeasure reads it, so a layout pass is
        // requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = movie != null ? movie.width() : image != null ? image.getWidth() : 0;
        int height = movie != null ? movie.height() : image != null ? image.getHeight() : 0;
        // resolveSize keeps the content size under UNSPECIFIED, caps it at the parent's size under
        // AT_MOST, and takes the parent's size under EXACTLY.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    /**
     * Fits the frame inside the padding, keeping its aspect ratio, centred.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = movie != null ? movie.width() : image != null ? image.getWidth() : 0;
        int height = movie != null ? movie.height() : image != null ? image.getHeight() : 0;
        int spaceX = getWidth() - getPaddingLeft() - getPaddingRight();
        int spaceY = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0 || spaceX <= 0 || spaceY <= 0)
            return;
        // Example: a 200x100 frame in a 100x100 space gives scale min(0.5, 1.0) = 0.5. It is drawn
        // 100x50, with left offset 0 and top offset (100 - 50) / 2 = 25.
        float scale = Math.min((float) spaceX / width, (float) spaceY / height);
        float left = getPaddingLeft() + (spaceX - width * scale) / 2;
        float top = getPaddingTop() + (spaceY - height * scale) / 2;
        if (movie != null) {
            long now = SystemClock.uptimeMillis();
            if (movieStart == 0)
                movieStart = now;
            // A zero duration, as a single-frame Movie can report, is replaced with 1000 so the
            // modulo below never divides by zero.
            int duration = movie.duration() > 0 ? movie.duration() : 1000;
            // Example: 2500 ms after movieStart with a 1000 ms duration, the frame at 500 ms is
            // shown, so playback loops.
            movie.setTime((int) ((now - movieStart) % duration));
            canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0);
            canvas.restore();
            // next frame
            invalidate();
        } else {
            // Here image is the non-null one, because a positive width required a movie or an
            // image.
            canvas.drawBitmap(image, null, new Rect(Math.round(left), Math.round(top),
                    Math.round(left + width * scale), Math.round(top + height * scale)), null);
        }
    }
}
