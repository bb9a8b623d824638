package com.galbelor.libraries;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ImageView ampliable con los dedos: la misma que TouchImageView.
 */
public class ZoomableImageView extends TouchImageView {

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
