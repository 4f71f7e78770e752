/*
 * Image view whose measured height follows its drawable's aspect ratio for the width the parent
 * offers; without a drawable it falls back to the standard measurement.
 */
package com.veldavel.ozonerider.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ResizableImageView extends AppCompatImageView {

	public ResizableImageView(Context context) {
		super(context);
	}

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();

		if (d != null) {
			// height follows the drawable's aspect ratio, rounded up
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Example: an offered width of 30 and a 40x38 drawable give 30*38/40 = 28.5, which
			// rounds up to 29; only the size of the measure spec is used, not its mode.
			int height = (int) Math.ceil((float) width
					* (float) d.getIntrinsicHeight() / d.getIntrinsicWidth());
			setMeasuredDimension(width, height);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
