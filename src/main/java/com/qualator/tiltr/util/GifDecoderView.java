package com.qualator.tiltr.util;

import android.content.Context;
import android.widget.ImageView;

/**
 * The type of TiltrPlayer's loader field; the player shows its loader through loader_img instead.
 */
public class GifDecoderView extends ImageView {

	public GifDecoderView(Context context) {
		super(context);
	}
}
