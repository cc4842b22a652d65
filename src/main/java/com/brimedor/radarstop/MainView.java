/*
 * A SurfaceView that draws frames rendered by the native side and tracks its size for it. Width
 * and height are written from the UI thread and read through PixelWidth and PixelHeight under one
 * static lock shared by all instances.
 */
package com.brimedor.radarstop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brimedor.radarstop.cpp.Call;

public class MainView extends SurfaceView {
	private static class theLock {}
	private static theLock lockObject = new theLock();
	private int scr_x, scr_y, scr_dpi;
	private SurfaceHolder sholder;

	public MainView(Context c) {
		super(c);
		Init();
	}

	public MainView(Context c, AttributeSet attrs) {
		super(c, attrs);
		Init();
	}

	public MainView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		Init();
	}

	private final void Init() {
		sholder = getHolder();
	}

	/**
	 * Gives PixelWidth and PixelHeight a value from the display metrics before the first
	 * onSizeChanged.
	 */
	public final void SetScreenRes(int w, int h, int dpi) {
		scr_dpi = dpi;
		int sx = ScaleToPixel(w);
		int sy = ScaleToPixel(h);
		synchronized (lockObject) {
			this.scr_x = sx;
			this.scr_y = sy;
		}
	}

	/**
	 * Returns 1 only when a frame was drawn. Drawing is skipped when there are no bits, the
	 * surface is invalid, or its size differs from cw by ch. With row stride cw, bits must hold at
	 * least cw*ch pixels.
	 */
	public int Invalidate(int cw, int ch) {
		int result = 0;
		int[] bits = Call.getViewBits();

		if (bits != null && sholder.getSurface().isValid()) {
			Rect r = sholder.getSurfaceFrame();
			if (r.width() == cw && r.height() == ch) {
				Canvas c = sholder.lockCanvas();
				// lockCanvas can return null when the surface is not ready, and then no frame is
				// counted.
				if (c == null) return result;
				// hasAlpha false draws the pixels as opaque.
				c.drawBitmap(bits, 0, cw, 0, 0, cw, ch, false, null);
				sholder.unlockCanvasAndPost(c);
				result = 1;
			}
		}

		return result;
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		int sx = ScaleToPixel(w);
		int sy = ScaleToPixel(h);
		synchronized (lockObject) {
			this.scr_x = sx;
			this.scr_y = sy;
		}
		// Passes the new size to the native side after the cached values are updated.
		Call.setViewSize(sx, sy);
	}

	public final int PixelWidth() {
		synchronized (lockObject) {
			return scr_x;
		}
	}

	public final int PixelHeight() {
		synchronized (lockObject) {
			return scr_y;
		}
	}

	/**
	 * Identity mapping, so every size and touch coordinate passes through unchanged.
	 */
	public final int ScaleToPixel(int v) {
		return v;
	}
}
