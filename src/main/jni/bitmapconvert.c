/*
 * bitmapconvert: MainActivity.decodeYUV420SP, one NV21 camera frame to the mirror picture.
 *
 * in is a frame of W x H as the sensor gives it (landscape): W x H bytes of Y, then a V,U pair for
 * each 2x2 block. out is an ARGB_8888 bitmap H wide and W tall. The frame is turned upright (a
 * quarter turn counter-clockwise for the front camera, clockwise for the back camera), which is the
 * picture as the camera sees it (mode RL); the other modes flip or reflect it from there.
 */
#include <jni.h>
#include <stdlib.h>

/* Param's mirror modes */
#define MODE_LR 0
#define MODE_RL 1
#define MODE_LL 2
#define MODE_RR 3

static int clamp( int c )
{
	return ( c < 0 ) ? 0 : ( ( c > 255 ) ? 255 : c );
}

/* BT.601, to an opaque ARGB pixel */
static jint yuvToArgb( int y, int u, int v )
{
	float l = 1.164f * ( y - 16 );
	int r = clamp( (int) ( l + 1.596f * ( v - 128 ) ) );
	int g = clamp( (int) ( l - 0.813f * ( v - 128 ) - 0.391f * ( u - 128 ) ) );
	int b = clamp( (int) ( l + 2.018f * ( u - 128 ) ) );
	return (jint) ( 0xFF000000u | ( r << 16 ) | ( g << 8 ) | b );
}

JNIEXPORT jint JNICALL Java_com_beldetix_mirror_MainActivity_decodeYUV420SP( JNIEnv *env, jclass clazz,
		jobject out, jbyteArray in, jint mode, jboolean camFlg )
{
	jclass bitmapClass = (*env)->GetObjectClass( env, out );
	int width = (*env)->CallIntMethod( env, out, (*env)->GetMethodID( env, bitmapClass, "getWidth", "()I" ) );
	int height = (*env)->CallIntMethod( env, out, (*env)->GetMethodID( env, bitmapClass, "getHeight", "()I" ) );
	/* the frame is landscape: frameWidth x frameHeight */
	int frameWidth = height;
	int frameHeight = width;
	jint *pixels = malloc( sizeof( jint ) * width * height );
	jbyte *yuv = (*env)->GetByteArrayElements( env, in, NULL );
	int x, y;

	for( y = 0; y < height; y++ ){
		for( x = 0; x < width; x++ ){
			/* the column of the picture as the camera sees it (RL) that this pixel shows */
			int sx;
			switch( mode ){
			case MODE_LR: sx = width - 1 - x; break;
			case MODE_LL: sx = ( x < width / 2 ) ? width - 1 - x : x; break;
			case MODE_RR: sx = ( x < width / 2 ) ? x : width - 1 - x; break;
			default: sx = x; break;
			}
			/* turned upright: where that pixel stands in the frame */
			int col, row;
			if( camFlg ){
				col = frameWidth - 1 - y;
				row = sx;
			}
			else{
				col = y;
				row = frameHeight - 1 - sx;
			}
			int uv = frameWidth * frameHeight + ( row / 2 ) * frameWidth + ( col & ~1 );
			pixels[y * width + x] = yuvToArgb( yuv[row * frameWidth + col] & 0xFF,
					yuv[uv + 1] & 0xFF, yuv[uv] & 0xFF );
		}
	}
	(*env)->ReleaseByteArrayElements( env, in, yuv, JNI_ABORT );

	/* written through the Bitmap's own setPixels */
	jintArray array = (*env)->NewIntArray( env, width * height );
	(*env)->SetIntArrayRegion( env, array, 0, width * height, pixels );
	free( pixels );
	(*env)->CallVoidMethod( env, out,
			(*env)->GetMethodID( env, bitmapClass, "setPixels", "([IIIIIII)V" ),
			array, 0, width, 0, 0, width, height );
	(*env)->DeleteLocalRef( env, array );
	return 0;
}
