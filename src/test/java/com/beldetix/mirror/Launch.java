package com.beldetix.mirror;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The start: runs the app in its host, with the phone's parts played by Phone, and shows it a
 * picture through the front camera.
 *
 * mvn -B test -Dtest=Launch -Dpicture=photo.jpg
 *
 * writes what the mirror surface shows to target/screen.png and prints the texts on the screen.
 */
@RunWith( RobolectricTestRunner.class )
public class Launch {
	/**
	 * Needs a picture path, as in: mvn -B test -Dtest=Launch -Dpicture=photo.jpg
	 */
	@Test
	public void launch() throws IOException {
		String path = System.getProperty( "picture" );
		if( path == null ){
			throw new IllegalArgumentException( "give a picture: -Dpicture=<a PNG or JPEG>" );
		}
		Bitmap picture;
		try( InputStream stream = new FileInputStream( path ) ){
			picture = BitmapFactory.decodeStream( stream );
		}
		// decodeStream gives null rather than throwing when the data is not a picture it can read.
		if( picture == null ){
			throw new IOException( "not a PNG or JPEG picture: " + path );
		}

		// The cameras and the system brightness must exist before the activity starts and opens
		// its camera.
		Phone.setUp();
		MainActivity activity = Phone.start().get();
		Bitmap screen = Phone.show( activity, picture );

		// FileOutputStream throws if the target folder is missing, so run this after Maven has
		// made it.
		File out = new File( "target", "screen.png" );
		try( OutputStream stream = new FileOutputStream( out ) ){
			// PNG is lossless, so the quality of 100 is ignored.
			screen.compress( Bitmap.CompressFormat.PNG, 100, stream );
		}
		System.out.println( "screen: " + out.getAbsolutePath() + " (" + screen.getWidth() + "x" + screen.getHeight() + ")" );
		print( activity, "textLeft", R.id.textLeft );
		print( activity, "textCenter", R.id.textCenter );
		print( activity, "textRight", R.id.textRight );
		print( activity, "textErr", R.id.textErr );
	}

	private static void print( MainActivity activity, String name, int id ) {
		System.out.println( name + ": " + ( (TextView) activity.findViewById( id ) ).getText() );
	}
}
