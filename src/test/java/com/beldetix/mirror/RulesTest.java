package com.beldetix.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * The rules that the app rests on: Param's modes, zoom and camera facing, the tap on the picture,
 * the preview size choice and the native conversion decodeYUV420SP.
 */
@RunWith( RobolectricTestRunner.class )
public class RulesTest {
	@Before
	public void setUp() {
		Phone.setUp();
	}

	@Test
	public void modeStepsAndTurn() {
		Param param = new Param();
		// From a new Param, presses cycle RR, LR, LL, LR, RR: LR sits between the two sides and
		// leads to the other side each time.
		int[] steps = { Param.RR, Param.LR, Param.LL, Param.LR, Param.RR };
		for( int mode : steps ){
			param.changeMode();
			assertEquals( mode, param.getMode() );
		}
		// the turn swaps the remembered side too
		param.turn();
		assertEquals( Param.LL, param.getMode() );
		int[] turned = { Param.RL, Param.RR, Param.RL, Param.LL };
		for( int mode : turned ){
			param.changeMode();
			assertEquals( mode, param.getMode() );
		}
	}

	@Test
	public void zoomClamp() {
		Param param = new Param();
		param.setZoom( 0.5f );
		// The zoom is kept within 1..8.
		assertEquals( 1.0f, param.getZoom(), 0f );
		param.setZoom( 9f );
		assertEquals( 8.0f, param.getZoom(), 0f );
	}

	@Test
	public void modeFollowsCameraFacing() {
		Param param = new Param();
		// The stop set here is cleared by changeCameraFacing; setCameraFacing below keeps it.
		param.changeStop();
		param.changeCameraFacing();
		assertEquals( Camera.CameraInfo.CAMERA_FACING_BACK, param.getCameraFacing() );
		assertEquals( Param.RL, param.getMode() );
		assertEquals( 0, param.getStop() );
		param.changeStop();
		param.setCameraFacing( Camera.CameraInfo.CAMERA_FACING_FRONT );
		assertEquals( Param.LR, param.getMode() );
		assertEquals( 1, param.getStop() );

		// with no front camera, camera 0 is opened and its facing sets the mode
		ShadowCamera.clearCameraInfo();
		Phone.addCamera( 0, Camera.CameraInfo.CAMERA_FACING_BACK, 90 );
		MainActivity activity = Phone.start().get();
		assertEquals( 0, ShadowCamera.getLastOpenedCameraId() );
		MainActivityTest.assertQuadrants( Phone.show( activity, MainActivityTest.picture() ),
				MainActivityTest.BLUE, MainActivityTest.YELLOW, MainActivityTest.MAGENTA, MainActivityTest.CYAN );
	}

	@Test
	public void dragOutAndBackIsNoTap() {
		MainActivity activity = Phone.start().get();
		View space = activity.findViewById( R.id.space );
		// The drag goes 100 px out and comes back, so the UP lands where the DOWN was, and that
		// still must not count as a tap.
		int[][] moves = { { MotionEvent.ACTION_DOWN, 300 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } };
		for( int[] move : moves ){
			space.dispatchTouchEvent( MotionEvent.obtain( 0, 0, move[0], move[1], 480, 0 ) );
		}
		assertNotEquals( "stop", activity.<android.widget.TextView>findViewById( R.id.textCenter ).getText().toString() );
	}

	/** The preview size that MainActivity chooses for the quality 2 target of 480x320 on this screen. */
	private static Camera.Size previewSize( String supported ) {
		Camera camera = Camera.open( Phone.FRONT );
		camera.getParameters().set( "preview-size-values", supported );
		camera.release();
		return Phone.camera( Phone.start().get() ).getParameters().getPreviewSize();
	}

	@Test
	public void previewSizeChoice() {
		// the widest that fits; of that width, the lowest at least as tall as the screen's ratio
		Camera.Size size = previewSize( "640x480,480x360,480x320,480x270,320x240" );
		assertEquals( 480, size.width );
		assertEquals( 320, size.height );
		// none fits: the first listed
		size = previewSize( "1280x720,800x600" );
		assertEquals( 1280, size.width );
		assertEquals( 720, size.height );
	}

	/** decodeYUV420SP on a frame of 4x2 (out 2 wide, 4 tall), its pixels as grey index or colour. */
	private static int[] decode( byte[] frame, int mode, boolean front ) {
		Bitmap out = Bitmap.createBitmap( 2, 4, Bitmap.Config.ARGB_8888 );
		// decodeYUV420SP returns 0 on success.
		assertEquals( 0, MainActivity.decodeYUV420SP( out, frame, mode, front ) );
		int[] pixels = new int[8];
		out.getPixels( pixels, 0, 2, 0, 0, 2, 4 );
		return pixels;
	}

	@Test
	public void decodeColour() {
		// left block red (Y 81, U 90, V 240), right block white beyond the range (Y 255)
		byte[] frame = { 81, 81, (byte) 255, (byte) 255, 81, 81, (byte) 255, (byte) 255,
				(byte) 240, 90, (byte) 128, (byte) 128 };
		int[] pixels = decode( frame, Param.RL, false );
		// Red comes out as 254, not 255, because of rounding in the conversion.
		assertEquals( 0xFFFE0000, pixels[0] );
		// Y 255 is above the 235 of white, so it is clamped to white.
		assertEquals( 0xFFFFFFFF, pixels[7] );
	}

	@Test
	public void decodeTurnsAndModes() {
		// the frame's pixel i (row by row, 4 wide) is grey 23.28 * i
		byte[] frame = new byte[12];
		for( int i = 0; i < 8; i++ ){
			// Y = 16 + 20i maps to grey (Y-16)*255/219, 23.28 per step of i.
			frame[i] = (byte) ( 16 + 20 * i );
		}
		for( int i = 8; i < 12; i++ ){
			// Chroma 128 is no colour, so each pixel is grey.
			frame[i] = (byte) 128;
		}
		// out's pixels row by row, 2 wide: which of the frame's pixels each shows
		Object[][] cases = {
			{ true, Param.RL, "3 7 2 6 1 5 0 4" },
			{ true, Param.LR, "7 3 6 2 5 1 4 0" },
			{ true, Param.LL, "7 7 6 6 5 5 4 4" },
			{ true, Param.RR, "3 3 2 2 1 1 0 0" },
			{ false, Param.RL, "4 0 5 1 6 2 7 3" },
			{ false, Param.LR, "0 4 1 5 2 6 3 7" },
			{ false, Param.LL, "0 0 1 1 2 2 3 3" },
			{ false, Param.RR, "4 4 5 5 6 6 7 7" },
		};
		for( Object[] c : cases ){
			int[] pixels = decode( frame, (Integer) c[1], (Boolean) c[0] );
			StringBuilder shown = new StringBuilder();
			for( int p : pixels ){
				// Dividing by 23.28 and rounding turns each grey back into the frame index it came
				// from.
				shown.append( shown.length() == 0 ? "" : " " ).append( Math.round( Color.red( p ) / 23.28f ) );
			}
			assertEquals( "front " + c[0] + ", mode " + c[1], c[2], shown.toString() );
		}
	}
}
