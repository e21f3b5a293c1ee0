/*
 * Draws a filled pie wedge in the chosen color, with a sweep set by a stored angle. Both setters
 * store their value and call invalidate, so onDraw repaints with the new angle or color.
 */
package com.qualator.tiltr.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcGyroView extends View {
	
	private float angle = -5;
	private int arcColor = Color.GREEN;

	public ArcGyroView(Context context) {
		super(context);
	}

	public ArcGyroView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ArcGyroView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(5);

		// The 5 px inset on every side keeps the 5 px stroke inside the view's bounds.
		RectF rectF = new RectF(5, 5, getWidth() - 5, getHeight() - 5);

		// Set Arc Color
		paint.setColor(arcColor);
		// The wedge starts at -180 degrees, the left edge, and useCenter closes it to the center.
		// A negative sweep, such as the default -5, turns counterclockwise toward the top.
		canvas.drawArc(rectF, -180, angle, true, paint);
		
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		// Only large negative sweeps are clamped: -200 becomes -180, a half circle over the top.
		// Positive values pass unchanged.
		if(angle < -180){
			this.angle = -180;
		} else {
			this.angle = angle;
		}
		invalidate();
	}

	public int getArcColor() {
		return arcColor;
	}

	public void setArcColor(int arcColor) {
		this.arcColor = arcColor;
		invalidate();
	}

}
