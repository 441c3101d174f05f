package com.beldetix.mirror;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.SurfaceView;

import com.beldetix.mirror.stubs.ShadowCanvasSurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the phone's parts that Robolectric lacks, for the start (Launch) and the tests: the system
 * brightness, the cameras, the camera view's surface and the camera's frames.
 */
final class Phone {
	/**
	 * Camera ids as registered in setUp: front first, back second.
	 */
	static final int FRONT = 0;
	static final int BACK = 1;

	private Phone() {
	}

	/** The system brightness, a front camera (id 0, at 270°) and a back camera (id 1, at 90°). */
	static void setUp() {
		// A string setting; the activity reads it back as the brightness that
		// changeScreenBright(true) restores.
		Settings.System.putString( RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, "128" );
		// ShadowCamera keeps its cameras in static state, so every test starts again from exactly
		// these two.
		ShadowCamera.clearCameraInfo();
		addCamera( FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, 270 );
		addCamera( BACK, Camera.CameraInfo.CAMERA_FACING_BACK, 90 );
	}

	static void addCamera( int id, int facing, int orientation ) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo( id, info );
	}

	/** Starts MainActivity as the phone does, then the window system gives the views their surfaces. */
	static ActivityController<MainActivity> start() {
		// setup() takes the activity through create, start, resume and visible; the surfaces come
		// only after that, as on a phone.
		ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
		showSurfaces( controller.get() );
		return controller;
	}

	/** The views with a surface: the mirror view, then the camera view. */
	private static final int[] SURFACE_VIEWS = { R.id.surfaceViewMyCamera, R.id.surfaceViewCamera };

	/** The window system gives the views their surfaces. */
	static void showSurfaces( MainActivity activity ) {
		for( int id : SURFACE_VIEWS ){
			SurfaceView view = activity.findViewById( id );
			// The surface gets the size that layout has given the view, so it can be drawn at that
			// size.
			surface( view ).emitSurfaceChanged( 0, view.getWidth(), view.getHeight() );
		}
	}

	/** The window system takes both surfaces away, as when the app is hidden. */
	static void hideSurfaces( MainActivity activity ) {
		for( int id : SURFACE_VIEWS ){
			surface( (SurfaceView) activity.findViewById( id ) ).emitSurfaceDestroyed();
		}
	}

	static ShadowCanvasSurfaceView.CanvasHolder surface( SurfaceView view ) {
		return ( (ShadowCanvasSurfaceView) Shadow.extract( view ) ).getFakeSurfaceHolder();
	}

	/** The mirror surface, which MainActivity draws on. */
	static ShadowCanvasSurfaceView.CanvasHolder mirror( MainActivity activity ) {
		return surface( (SurfaceView) activity.findViewById( R.id.surfaceViewMyCamera ) );
	}

	/** The camera that MainActivity has open, or null. */
	static Camera camera( MainActivity activity ) {
		// Read by field name, so renaming MainActivity's field "camera" breaks the tests.
		return ReflectionHelpers.getField( activity, "camera" );
	}

	/**
	 * The camera takes the picture: an NV21 frame of its preview size, as its sensor gives it, goes
	 * to the preview callback. Returns how many pictures the mirror surface had posted before.
	 */
	static int hand( MainActivity activity, Bitmap picture ) {
		Camera camera = camera( activity );
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The count is taken before the frame goes in, so the drawing that comes from this frame
		// is the one waited for.
		int posted = mirror( activity ).getPosted();
		ShadowCamera shadow = Shadow.extract( camera );
		shadow.invokePreviewCallback( nv21( picture, size.width, size.height, front( activity ) ) );
		return posted;
	}

	/** Hands the picture in and waits until the mirror surface shows what it made of it. */
	static Bitmap show( MainActivity activity, Bitmap picture ) {
		return shownAfter( activity, hand( activity, picture ) );
	}

	/** Waits (5 s at most) until the mirror surface has posted more than posted pictures. */
	static Bitmap shownAfter( MainActivity activity, int posted ) {
		ShadowCanvasSurfaceView.CanvasHolder mirror = mirror( activity );
		long end = System.currentTimeMillis() + 5000;
		// Polls every 5 ms, because the mirror is drawn on the app's preview thread and not on
		// this one.
		while( mirror.getPosted() <= posted && System.currentTimeMillis() < end ){
			try {
				Thread.sleep( 5 );
			} catch( InterruptedException e ) {
				throw new AssertionError( e );
			}
		}
		if( mirror.getPosted() <= posted ){
			throw new AssertionError( "the mirror surface was not drawn" );
		}
		return mirror.getShown();
	}

	private static boolean front( MainActivity activity ) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// The facing is taken from the camera opened last, which is the one the app is using.
		Camera.getCameraInfo( ShadowCamera.getLastOpenedCameraId(), info );
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	/**
	 * The upright picture scaled to height x width and turned to the sensor's landscape: a quarter
	 * turn clockwise for the front camera, counter-clockwise for the back, so that the app's
	 * conversion turns it back. BT.601, a V,U pair for each 2x2 block from its top-left pixel.
	 */
	static byte[] nv21( Bitmap picture, int width, int height, boolean front ) {
		// Width and height are swapped on purpose: for a 320x240 preview, upright is 240 wide and
		// 320 tall.
		Bitmap upright = Bitmap.createScaledBitmap( picture, height, width, true );
		// NV21: a full-size Y plane, then interleaved V,U at half size in each direction; 320x240
		// gives 76800 + 38400 = 115200 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		for( int row = 0; row < height; row++ ){
			for( int col = 0; col < width; col++ ){
				// The front sensor pixel (row, col) takes upright pixel (x = row, y =
				// width-1-col); the back one takes (height-1-row, col).
				int c = front ? upright.getPixel( row, width - 1 - col ) : upright.getPixel( height - 1 - row, col );
				int r = Color.red( c );
				int g = Color.green( c );
				int b = Color.blue( c );
				// + binds tighter than >>, so the +128 rounds before the shift. White gives 16 +
				// (220*255+128 >> 8) = 16 + 219 = 235.
				frame[row * width + col] = (byte) ( 16 + ( 66 * r + 129 * g + 25 * b + 128 >> 8 ) );
				if( row % 2 == 0 && col % 2 == 0 ){
					// row/2*width + col is the pair's index in the chroma plane, since each
					// half-height row is width bytes of V,U pairs; col is even here.
					int uv = width * height + row / 2 * width + col;
					// NV21 puts V (Cr) before U (Cb).
					frame[uv] = (byte) ( 128 + ( 112 * r - 94 * g - 18 * b + 128 >> 8 ) );
					frame[uv + 1] = (byte) ( 128 + ( -38 * r - 74 * g + 112 * b + 128 >> 8 ) );
				}
			}
		}
		return frame;
	}
}
