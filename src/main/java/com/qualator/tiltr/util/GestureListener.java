package com.qualator.tiltr.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Keeps the x of the last scroll, which the players read to pick a frame by the finger's position.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {

	public static float currentX;

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		currentX = e2.getX();
		return true;
	}
}
