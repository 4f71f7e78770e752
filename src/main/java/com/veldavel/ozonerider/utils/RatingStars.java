/*
 * Builds a horizontal row of star images that shows a fractional rating. Each constructor walks
 * the star slots, subtracting one from a running rating per slot, and asks fillStar for a full,
 * partial or empty star. fillStar picks one of five drawables by quarter thresholds and scales its
 * bitmap to a starSize square through getResizedImageBitmap. The setSize overloads replace the
 * row's own layout params, and getRating returns the rating stored at construction.
 */
package com.veldavel.ozonerider.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veldavel.ozonerider.R;

public class RatingStars extends LinearLayout {
	final ImageView[] stars;
	private final double rating;
	/**
	 * Side length in pixels of each star bitmap and its layout slot; fillStar reads it, so it must
	 * hold its final value before the star loop runs, which is why the second constructor assigns
	 * it first.
	 */
	private int starSize = 30;

	public RatingStars(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		stars = new ImageView[5];
		rating = 3;
		double currentRating = rating;
		// Trace for the fixed rating 3: the slots see 3, 2 and 1, which give full stars, then 0
		// and -1, both of which fillStar maps to the empty star.
		for (int i = 0; i < stars.length; currentRating -= 1) {
			if (currentRating > 0) {
				stars[i] = fillStar(1);
			} else {
				stars[i] = fillStar(currentRating);
			}
			addView(stars[i]);
			i++;
		}
	}

	public RatingStars(Context context, int noOfStars, double rating,
					   int starSize) {
		super(context);
		setOrientation(HORIZONTAL);
		// The weight sum equals the star count, matching the weight of 1 that fillStar gives each
		// star.
		this.setWeightSum(noOfStars);
		stars = new ImageView[noOfStars];
		this.rating = rating;
		this.starSize = starSize;
		double currentRating = rating;
		// Example with rating 3.6: 3.6, 2.6 and 1.6 give full stars, 0.6 gives the 75 percent
		// image, and -0.4 is clamped to 0 and gives an empty star.
		for (int i = 0; i < stars.length; currentRating -= 1) {
			if (currentRating >= 1) {
				stars[i] = fillStar(1);
			} else if (currentRating < 0) {
				stars[i] = fillStar(0);
			} else {
				stars[i] = fillStar(currentRating);
			}
			addView(stars[i]);
			requestLayout();
			i++;
		}
		setMinimumHeight(30);
		setMinimumWidth(30);
		setSize(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
	}

	public RatingStars(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setWeightSum(5);
		setOrientation(HORIZONTAL);
		stars = new ImageView[5];
		// Rows inflated from XML always show 3.0 out of 5, because nothing is read from attrs.
		rating = 3.0;
		double currentRating = rating;
		for (int i = 0; i < stars.length; currentRating -= 1) {
			if (currentRating > 0) {
				stars[i] = fillStar(1);
			} else if (currentRating < 0) {
				stars[i] = fillStar(0);
			} else {
				stars[i] = fillStar(currentRating);
			}
			addView(stars[i]);
			i++;
		}
        setSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setMinimumHeight(30);
		setMinimumWidth(30);
		setGravity(Gravity.CENTER);

	}

	// Fill star images with right method
	private ImageView fillStar(double filledRatio) {
			ResizableImageView smallStar = new ResizableImageView(getContext());
			int id = R.drawable.star_0;
			// The thresholds are exclusive: 0.5 maps to star_50, 0.76 maps to star_100, and 0 or
			// anything below maps to star_0.
			if (filledRatio > .75) {
				id = R.drawable.star_100;
			} else if (filledRatio > .5) {
				id = R.drawable.star_75;
		} else if (filledRatio > .25) {
			id = R.drawable.star_50;
		} else if (filledRatio > 0) {
			id = R.drawable.star_25;
		}
		smallStar.setImageBitmap(getResizedImageBitmap(BitmapFactory
				.decodeResource(getContext().getResources(), id)));
		// Each star gets a square slot of starSize pixels with weight 1, centred in the row.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				starSize, starSize, 1f);
		params.gravity = Gravity.CENTER;
		smallStar.setLayoutParams(params);
		smallStar.setPadding(5, 3, 5, 3);
		smallStar.requestLayout();
		return smallStar;
	}

	private Bitmap getResizedImageBitmap(Bitmap origBitmap) {
		int width = origBitmap.getWidth();
		int height = origBitmap.getHeight();
		// Each axis is scaled on its own to reach starSize, so the aspect ratio is not kept: a
		// 60x40 source with starSize 30 scales by 0.5 and 0.75.
		int newSize = starSize;

		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the Bitmap
		matrix.postScale((float) newSize / (float) width,
				(float) newSize / (float) height);
		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(origBitmap, 0, 0, width,
				height, matrix, false);
		return resizedBitmap;
	}

	public void setSize(int width, int height) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
				height);
		params.gravity = Gravity.CENTER;
		setLayoutParams(params);
		requestLayout();

	}

    /**
     * Zeroes the dimension along the parent's main axis so that the weight decides that size; with
     * isVertical set, the height becomes 0 and the parent shares its leftover height by weight.
     */
    public void setSize(int width, int height,float weight, boolean isVertical){
	    if (isVertical){
	        height = 0;
        }else {
	        width = 0;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,height,weight);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);
        requestLayout();

    }

	/**
	 * Returns the value given at construction; it is not read back from the star images.
	 */
	public double getRating() {
		return rating;
	}

}
