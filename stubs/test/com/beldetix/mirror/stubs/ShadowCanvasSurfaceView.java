package com.beldetix.mirror.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the phone's display surface. Robolectric's SurfaceView holder hands out no canvas;
 * this one, while the window system has given the view its surface, draws on a new bitmap the size
 * of the view, and what is posted is what the surface shows.
 */
@Implements(SurfaceView.class)
public class ShadowCanvasSurfaceView extends ShadowSurfaceView {
	private final CanvasHolder holder = new CanvasHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public CanvasHolder getFakeSurfaceHolder() {
		return holder;
	}

	public class CanvasHolder extends FakeSurfaceHolder {
		private Bitmap drawing = null;
		private volatile Bitmap shown = null;
		private volatile int posted = 0;
		private volatile boolean there = false;

		/** The window system gives the view its surface, or a new size for it. */
		@Override
		public void emitSurfaceChanged( int format, int width, int height ) {
			there = true;
			super.emitSurfaceChanged( format, width, height );
		}

		/** The window system takes the surface away. */
		public void emitSurfaceDestroyed() {
			there = false;
			for( SurfaceHolder.Callback callback : getCallbacks() ){
				callback.surfaceDestroyed( this );
			}
		}

		/** No canvas while the view has no surface. */
		@Override
		public Canvas lockCanvas() {
			if( !there ){
				return null;
			}
			drawing = Bitmap.createBitmap( realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888 );
			return new Canvas( drawing );
		}

		@Override
		public void unlockCanvasAndPost( Canvas canvas ) {
			// The canvas is not checked, unlike Android, which throws unless it is the one
			// lockCanvas returned.
			shown = drawing;
			posted++;
		}

		/** What the surface shows: the bitmap posted last, or null. */
		public Bitmap getShown() {
			return shown;
		}

		/** How many pictures have been posted. */
		public int getPosted() {
			return posted;
		}
	}
}
