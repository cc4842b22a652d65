package com.brimedor.radarstop;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.brimedor.radarstop.cpp.Call;

public class TouchProcessor {
	// Motion event codes passed to the native side
	private final static int TOUCH_BASE = 0x314;
	private final static int MOUSE_MOVE=TOUCH_BASE;
	private final static int MOUSE_ZOOM_OUT=TOUCH_BASE+1;
	private final static int MOUSE_ZOOM_IN=TOUCH_BASE+2;
	private final static int MOUSE_ZOOM_START=TOUCH_BASE+3;

	// We can be in one of these 3 states
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mode = NONE;

	private float oldDist=100f, oldRot=0f;
	private final MainView mainview;

	public TouchProcessor(MainView mainview) {
		this.mainview = mainview;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Handle touch events here...
		int X = 0, Y = 0;
		int eventaction = event.getAction();

		switch (eventaction & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			X = mainview.ScaleToPixel((int) event.getX());
			Y = mainview.ScaleToPixel((int) event.getY());
			// 200 and 100 are the press and release codes sent to native code.
			Call.keyPress(200, X, Y);
			mode=DRAG;
			break;

		case MotionEvent.ACTION_UP:
			X = mainview.ScaleToPixel((int) event.getX());
			Y = mainview.ScaleToPixel((int) event.getY());
			Call.keyRelease(100, X, Y);
			mode=NONE;
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// The bits above ACTION_POINTER_INDEX_SHIFT hold the index of the pointer that went
			// up. A release is sent only for index 0, but any pointer going up ends the gesture,
			// so the remaining finger does not drag.
			if ((event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) == 0) {
				X = mainview.ScaleToPixel((int) event.getX());
				Y = mainview.ScaleToPixel((int) event.getY());
				Call.keyRelease(100, X, Y);
			}
			mode=NONE;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// A pinch starts only from a one-finger drag; further fingers during a zoom are
			// ignored.
			if (mode==DRAG) {
				// zoom
				PointF mid = new PointF();
				oldDist = spacing(event);
				oldRot = getRotation(event);
				midPoint(mid, event);
				Call.motionEvent(MOUSE_ZOOM_START, (int) mid.x, (int) mid.y);
				mode=ZOOM; // pinch zoom
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (mode==DRAG) {
				X = mainview.ScaleToPixel((int) event.getX());
				Y = mainview.ScaleToPixel((int) event.getY());
				Call.motionEvent(MOUSE_MOVE, X, Y);
			} else if (mode==ZOOM) {	// pinch zoom
				float newDist = spacing(event);
				float newRot = getRotation(event);
				// The ratio is taken against the distance at pinch start, since oldDist is not
				// updated. Spreading from 100 to 200 gives zf 0.5 and ZOOM_OUT with 200; closing
				// from 100 to 50 gives zf 2 and ZOOM_IN with 200. The first value is therefore
				// always at least 100.
				float zf = oldDist / newDist;
				if (zf < 1) {
					// view size decreasing
					Call.motionEvent(MOUSE_ZOOM_OUT, (int) (100 / zf), (int) (oldRot - newRot));
				} else {
					Call.motionEvent(MOUSE_ZOOM_IN, (int) (100 * zf), (int) (oldRot - newRot));
				}				
			}
			break;
		}
		return true;
	}
	/** Determine the space between the first two fingers */
	private static float spacing(MotionEvent event) {
		// Requires at least two pointers in the event.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Calculate the rotation over the first two fingers */
	private float getRotation(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		// Returns degrees in (-180, 180]. A vertical pair gives ±90 directly, and two coincident
		// fingers give -90.
		return x != 0F ? (float)(180*Math.atan2(y, x) / Math.PI) : (y > 0 ? 90 : -90);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		float x = mainview.ScaleToPixel((int) event.getX(0)) + mainview.ScaleToPixel((int) event.getX(1));
		float y = mainview.ScaleToPixel((int) event.getY(0)) + mainview.ScaleToPixel((int) event.getY(1));
		point.set(x / 2f, y / 2f);
	}
}
