/*
 * Drives MainActivity through Robolectric, one test per feature, with Phone standing in for the
 * hardware. Phone starts the activity, gives its views their surfaces, opens the fake cameras and
 * feeds them frames. setUp must run before launch, because launch opens a camera that setUp
 * registers. Each test then hands in the synthetic four-colour picture. It samples fixed points of
 * the bitmap that the mirror surface posted last and compares them within a per-channel tolerance.
 */
package com.beldetix.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldetix.mirror.util.DeployUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * One test for each thing that the app does, through MainActivity with the phone played by
 * Phone. The screen is 640x960; the picture's quadrants are blue, yellow (top) and magenta, cyan
 * (bottom), with a white square in its middle third.
 */
@RunWith( RobolectricTestRunner.class )
public class MainActivityTest {
	/**
	 * Opaque ARGB colours made only of 0 and 255 channels, so any two differ by 255 in some
	 * channel, far beyond assertColour's tolerance of 40.
	 */
	static final int BLUE = 0xFF0000FF;
	static final int YELLOW = 0xFFFFFF00;
	static final int MAGENTA = 0xFFFF00FF;
	static final int CYAN = 0xFF00FFFF;
	static final int WHITE = 0xFFFFFFFF;
	/** The buttons, in their order on the screen */
	private static final int MODE = 0, TURN = 1, GRID = 2, LIGHT = 3, CAMERA = 4, QUALITY = 5;

	/**
	 * Kept so tests can drive the lifecycle (pause, stop, restart, resume, destroy); each launch
	 * replaces both fields.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// Runs before every test and re-registers both cameras, so a test that wants no camera
		// must clear them after this and before launch.
		Phone.setUp();
	}

	private void launch() {
		// A second launch in one test (as in quality) leaves the earlier activity paused but not
		// destroyed.
		controller = Phone.start();
		activity = controller.get();
	}

	static Bitmap picture() {
		// Portrait 240x320, the same 3:4 orientation as the frames Phone builds from it.
		Bitmap picture = Bitmap.createBitmap( 240, 320, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( picture );
		Paint paint = new Paint();
		// Each row is left, top, right, bottom, colour; the white square comes last so it covers
		// the inner corners of all four quadrants.
		int[][] rects = { { 0, 0, 120, 160, BLUE }, { 120, 0, 240, 160, YELLOW },
				{ 0, 160, 120, 320, MAGENTA }, { 120, 160, 240, 320, CYAN }, { 80, 107, 160, 213, WHITE } };
		for( int[] r : rects ){
			paint.setColor( r[4] );
			canvas.drawRect( r[0], r[1], r[2], r[3], paint );
		}
		return picture;
	}

	/** The colours at the four corners of the screen, away from the middle: TL, TR, BL, BR. */
	static void assertQuadrants( Bitmap screen, int topLeft, int topRight, int bottomLeft, int bottomRight ) {
		// Points at one-eighth and seven-eighths of the 640x960 screen, well clear of the quadrant
		// borders at x 320 and y 480 and of the white middle.
		assertColour( topLeft, screen.getPixel( 80, 120 ) );
		assertColour( topRight, screen.getPixel( 560, 120 ) );
		assertColour( bottomLeft, screen.getPixel( 80, 840 ) );
		assertColour( bottomRight, screen.getPixel( 560, 840 ) );
	}

	static void assertColour( int expected, int actual ) {
		// Example: expected 0xFF0000FF and actual 0xFF0A05F0 pass, with differences of 10, 5 and
		// 15, which absorbs scaling and YUV rounding.
		boolean near = Math.abs( Color.red( expected ) - Color.red( actual ) ) < 40
				&& Math.abs( Color.green( expected ) - Color.green( actual ) ) < 40
				&& Math.abs( Color.blue( expected ) - Color.blue( actual ) ) < 40;
		assertTrue( String.format( "expected %08X, was %08X", expected, actual ), near );
	}

	@Test
	public void start() throws InterruptedException {
		launch();
		assertEquals( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation() );
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue( ( flags & WindowManager.LayoutParams.FLAG_FULLSCREEN ) != 0 );
		assertTrue( ( flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ) != 0 );
		assertEquals( 1.0f, activity.getWindow().getAttributes().screenBrightness, 0f );
		assertEquals( 6, ( (LinearLayout) activity.findViewById( R.id.buttons ) ).getChildCount() );
		assertNotNull( activity.findViewById( R.id.seekBarZoom ) );
		assertEquals( View.VISIBLE, activity.findViewById( R.id.imageViewCopyright ).getVisibility() );
		// the system brightness is kept to restore
		activity.changeScreenBright( true );
		// Phone.setUp stored the system brightness as "128", so restoring gives 128/255, about
		// 0.502, in place of the forced 1.0.
		assertEquals( 128 / 255f, activity.getWindow().getAttributes().screenBrightness, 0f );
		// the preview thread runs until the activity is destroyed
		Thread preview = ReflectionHelpers.getField( activity.previewThread, "thread" );
		assertTrue( preview.isAlive() );
		controller.pause().stop().destroy();
		preview.join( 1000 );
		assertFalse( preview.isAlive() );
	}

	@Test
	public void liveMirror() {
		launch();
		assertEquals( Phone.FRONT, ShadowCamera.getLastOpenedCameraId() );
		// The front camera mirrors left and right, so blue, at the picture's top-left, appears
		// top-right.
		assertQuadrants( Phone.show( activity, picture() ), YELLOW, BLUE, CYAN, MAGENTA );
	}

	@Test
	public void liveMirrorWithoutCamera() {
		// Removes the two cameras registered in setUp, so launch finds none to open.
		ShadowCamera.clearCameraInfo();
		launch();
		assertNull( Phone.camera( activity ) );
		assertEquals( activity.getString( R.string.err_open_camera ), text( R.id.textErr ) );
	}

	@Test
	public void modes() {
		launch();
		click( MODE );
		assertEquals( "right", text( R.id.textLeft ) );
		assertEquals( "right", text( R.id.textRight ) );
		// After one MODE click both halves show the picture's left quadrants; TURN below switches
		// both to the right quadrants.
		assertQuadrants( Phone.show( activity, picture() ), BLUE, BLUE, MAGENTA, MAGENTA );
		click( TURN );
		assertEquals( "left", text( R.id.textLeft ) );
		assertEquals( "left", text( R.id.textRight ) );
		assertQuadrants( Phone.show( activity, picture() ), YELLOW, YELLOW, CYAN, CYAN );
	}

	@Test
	public void pause() throws InterruptedException {
		launch();
		Phone.show( activity, picture() );
		// Tapping the centre toggles the pause; the first tap stops it.
		tap();
		assertEquals( "stop", text( R.id.textCenter ) );
		Bitmap grey = Bitmap.createBitmap( 24, 32, Bitmap.Config.ARGB_8888 );
		grey.eraseColor( Color.GRAY );
		// hand returns the post count from before the frame; after 200 ms it must be unchanged,
		// meaning nothing was drawn while stopped.
		int posted = Phone.hand( activity, grey );
		Thread.sleep( 200 );
		assertEquals( posted, Phone.mirror( activity ).getPosted() );
		tap();
		assertEquals( "play", text( R.id.textCenter ) );
		assertColour( Color.GRAY, Phone.show( activity, grey ).getPixel( 80, 120 ) );

		// coming back to the app always goes on
		tap();
		// The third tap stops it again, and pausing and resuming must start it without a tap.
		controller.pause().resume();
		assertQuadrants( Phone.show( activity, picture() ), YELLOW, BLUE, CYAN, MAGENTA );
	}

	private void tap() {
		// Down and up at the same point; RulesTest shows that a drag out and back is not taken as
		// a tap.
		touch( MotionEvent.ACTION_DOWN, 320, 480 );
		touch( MotionEvent.ACTION_UP, 320, 480 );
	}

	@Test
	public void zoom() {
		launch();
		// Before zooming, the quarter point (160, 240) lies outside the white middle third.
		assertNotEquals( WHITE, Phone.show( activity, picture() ).getPixel( 160, 240 ) );
		touch( MotionEvent.ACTION_DOWN, 100, 500 );
		touch( MotionEvent.ACTION_MOVE, 160, 500 );
		touch( MotionEvent.ACTION_UP, 160, 500 );
		// The 60-pixel horizontal drag from x 100 to 160 is expected to leave the zoom bar at 60.
		assertEquals( 60, ( (SeekBar) activity.findViewById( R.id.seekBarZoom ) ).getProgress() );
		// enlarged about the centre: the middle square now reaches this point
		assertColour( WHITE, Phone.show( activity, picture() ).getPixel( 160, 240 ) );
	}

	@Test
	public void grid() {
		launch();
		click( GRID );
		Bitmap on = Phone.show( activity, picture() );
		click( GRID );
		Bitmap off = Phone.show( activity, picture() );
		// the centre column, green over the white middle; a row line, red over the blue (the lines
		// fall between two pixels)
		assertTrue( Color.red( on.getPixel( 319, 480 ) ) + Color.red( on.getPixel( 320, 480 ) ) < 300 );
		// Full green on the line proves it is drawn on top of the white rather than blended away.
		assertEquals( 255, Color.green( on.getPixel( 320, 480 ) ) );
		// Summed over two rows because the line may be antialiased across both.
		assertTrue( Color.red( on.getPixel( 560, 158 ) ) + Color.red( on.getPixel( 560, 159 ) ) > 80 );
		assertColour( WHITE, off.getPixel( 320, 480 ) );
		assertColour( BLUE, off.getPixel( 560, 159 ) );
	}

	@Test
	public void light() {
		launch();
		click( LIGHT );
		assertEquals( WHITE, ( (ColorDrawable) activity.findViewById( R.id.viewLightTop ).getBackground() ).getColor() );
		assertEquals( WHITE, ( (ColorDrawable) activity.findViewById( R.id.viewLightBottom ).getBackground() ).getColor() );
		// Switching to the back camera turns the white light views transparent and uses the
		// camera's torch instead.
		click( CAMERA );
		assertEquals( 0, ( (ColorDrawable) activity.findViewById( R.id.viewLightTop ).getBackground() ).getAlpha() );
		assertEquals( Camera.Parameters.FLASH_MODE_TORCH, Phone.camera( activity ).getParameters().getFlashMode() );
	}

	@Test
	public void camera() {
		launch();
		click( CAMERA );
		// The back camera is not mirrored, so the quadrants appear as drawn.
		assertEquals( Phone.BACK, ShadowCamera.getLastOpenedCameraId() );
		assertEquals( activity.getString( R.string.back_camera ), text( R.id.textCenter ) );
		assertQuadrants( Phone.show( activity, picture() ), BLUE, YELLOW, MAGENTA, CYAN );
	}

	@Test
	public void quality() {
		launch();
		// The default preview is 320 wide; QUALITY switches to 640 and back.
		assertEquals( 320, Phone.camera( activity ).getParameters().getPreviewSize().width );
		click( QUALITY );
		assertEquals( "quality", text( R.id.textCenter ) );
		assertEquals( 640, Phone.camera( activity ).getParameters().getPreviewSize().width );
		controller.pause();
		launch();
		// A fresh activity still gets 640, so the quality choice outlives the activity.
		assertEquals( 640, Phone.camera( activity ).getParameters().getPreviewSize().width );
		click( QUALITY );
		assertEquals( "speed", text( R.id.textCenter ) );
		assertEquals( 320, Phone.camera( activity ).getParameters().getPreviewSize().width );
	}

	@Test
	public void copyright() {
		launch();
		activity.findViewById( R.id.imageViewCopyright ).performClick();
		// Robolectric records the started intent instead of opening the store.
		Intent intent = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, intent.getAction() );
		assertEquals( "market://details?id=com.beldetix.mirror", intent.getDataString() );
	}

	@Test
	public void leaveAndComeBack() throws InterruptedException {
		launch();
		Camera camera = Phone.camera( activity );
		// Stopping and taking both surfaces away must release the camera and clear the activity's
		// reference.
		controller.pause().stop();
		Phone.hideSurfaces( activity );
		assertTrue( shadowOf( camera ).isReleased() );
		assertNull( Phone.camera( activity ) );
		controller.restart().resume();
		assertTrue( shadowOf( Phone.camera( activity ) ).isPreviewing() );
		// a frame comes before the surfaces are back, then the mirror goes on
		Phone.hand( activity, picture() );
		Thread.sleep( 200 );
		Phone.showSurfaces( activity );
		assertQuadrants( Phone.show( activity, picture() ), YELLOW, BLUE, CYAN, MAGENTA );
	}

	@Test
	public void deployUtil() {
		launch();
		// The name and debug flag come from the app's manifest as Robolectric loads it.
		assertEquals( "1.0", DeployUtil.getVersionName( activity ) );
		assertFalse( DeployUtil.isDebuggable( activity ) );
		assertFalse( MainActivity.isDebugMode );
	}

	private String text( int id ) {
		return ( (TextView) activity.findViewById( id ) ).getText().toString();
	}

	/**
	 * The index is one of the constants above, which follow the buttons' order on screen.
	 */
	private void click( int handlerIndex ) {
		LinearLayout buttons = activity.findViewById( R.id.buttons );
		buttons.getChildAt( handlerIndex ).performClick();
	}

	private void touch( int action, float x, float y ) {
		// Down and event times are both 0 and meta state is 0; the event goes to the space view,
		// which handles taps and drags.
		activity.findViewById( R.id.space ).dispatchTouchEvent( MotionEvent.obtain( 0, 0, action, x, y, 0 ) );
	}
}
