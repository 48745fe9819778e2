/*
 * Robolectric shadow that swaps SurfaceView's holder for a ScreenHolder, so game drawing lands in
 * a shared screen-sized bitmap tests can inspect through the public screen field.
 */
package com.lannozo.android.toss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays the device's part for a SurfaceView: its holder's lockCanvas draws on a screen-sized
 * bitmap, which a test can read or save.
 */
@Implements(SurfaceView.class)
public class ShadowScreenSurfaceView extends ShadowSurfaceView {
	private final ScreenHolder holder = new ScreenHolder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static class ScreenHolder extends FakeSurfaceHolder {
		public Bitmap screen;

		@Override
		public Canvas lockCanvas() {
			// The bitmap is made on first lock from TossActivity's current screen size and never
			// resized afterwards.
			if (screen == null)
				screen = Bitmap.createBitmap(TossActivity.nScreenWidth, TossActivity.nScreenHeight, Bitmap.Config.ARGB_8888);
			// Each lock wraps the same bitmap, so frames draw over earlier ones.
			return new Canvas(screen);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			Canvas canvas = lockCanvas();
			canvas.clipRect(dirty);
			return canvas;
		}

		/**
		 * Nothing to post: drawing already went into the bitmap.
		 */
		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}
	}
}
