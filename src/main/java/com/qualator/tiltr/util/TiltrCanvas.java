/*
 * Holds one bitmap frame and paints it stretched over the whole view on each draw. setCurrentFrame
 * only stores the frame and does not invalidate, so a new frame shows at the view's next redraw.
 */
package com.qualator.tiltr.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class TiltrCanvas extends View {

	public Bitmap getCurrentFrame() {
		return currentFrame;
	}

	public void setCurrentFrame(Bitmap currentFrame) {
		this.currentFrame = currentFrame;
	}

	private Bitmap currentFrame;

	public TiltrCanvas(Context context) {
		super(context);
		// Setup is skipped in the layout editor preview, where isInEditMode is true.
		if (!isInEditMode()) {
			init(context);
		}
	}

	public TiltrCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init(context);
		}
	}

	public TiltrCanvas(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			init(context);
		}
	}

	private void init(Context context) {

	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		try {
			// The frame is scaled to exactly the view's width and height without filtering, so its
			// aspect ratio is not kept. Any exception, as when no frame is set yet, leaves only
			// what super.onDraw drew.
			canvas.drawBitmap(Bitmap.createScaledBitmap(currentFrame,getWidth(),getHeight(),false),0,0,null);
		} catch (Exception e) {
			// no frame to draw yet
		}	
		
	}

}
