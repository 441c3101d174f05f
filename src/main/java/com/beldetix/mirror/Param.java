/*
 * Holds the user's display settings as plain fields and adjusts them through setters and toggles.
 * Mode is kept in mSetting, with mSetting2 recording the mode it replaced so that changeMode can
 * swap between a pair. The other settings are 0/1 toggles, zoom clamped to 1–8, camera facing, and
 * quality 1 or 2. Changing facing also forces the mode, and several changes clear the stop flag.
 */
package com.beldetix.mirror;

import android.hardware.Camera;

/**
 * ユーザーパラメータ管理
 */
public class Param {
	public final static int LR = 0;
	public final static int RL = 1;
	public final static int LL = 2;
	public final static int RR = 3;
	private int mSetting;
	private int mSetting2;
	private int mStop;
	private int mLight;
	private int mGrid;
	private float mZoom;
	private int mCameraFacing;
	private int mQuality;
	
	Param(){
		mSetting = LR;
		mSetting2 = LL;
		mStop = 0;
		mLight = 0;
		mGrid = 0;
		mZoom = 1.0f;
		mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		mQuality = 2;
	}
	
	public int getMode(){
		return( mSetting );
	}
	/**
	 * Stores the outgoing mode in mSetting2 and picks the new one from the other group. For
	 * example, from LR with mSetting2 LL, mode becomes RR and mSetting2 becomes LR. The next call
	 * returns to LR, so repeated calls alternate between two modes.
	 */
	public void changeMode(){
		switch(mSetting){
		case LR:
		case RL:
			if(mSetting2 == LL){
				mSetting2 = mSetting;
				mSetting = RR;
			}
			else{
				mSetting2 = mSetting;
				mSetting = LL;
			}
			break;
		case LL:
		case RR:
			if(mSetting2 == LR){
				mSetting2 = mSetting;
				mSetting = LR;
			}
			else{
				mSetting2 = mSetting;
				mSetting = RL;
			}
			break;
		default:
			mSetting = LR;
			break;
		}
	}
	/**
	 * Flips both the current and the saved mode, so a later changeMode still alternates within the
	 * flipped pair.
	 */
	public void turn(){
		switch(mSetting){
		case LR: mSetting = RL; break;
		case RL: mSetting = LR; break;
		case LL: mSetting = RR; break;
		case RR: mSetting = LL; break;
		default: break;
		}
		switch(mSetting2){
		case LR: mSetting2 = RL; break;
		case RL: mSetting2 = LR; break;
		case LL: mSetting2 = RR; break;
		case RR: mSetting2 = LL; break;
		default: break;
		}
	}
	
	
	public int getStop(){
		return( mStop );
	}
	public void resetStop(){
		mStop = 0;
	}
	public void changeStop(){
		// Adding one modulo 2 toggles between 0 and 1. The same idiom is used for light and grid.
		mStop = (mStop + 1) % 2;
	}
	
	public int getLight(){
		return( mLight );
	}
	public void changeLight(){
		mLight = (mLight + 1) % 2;
	}
	
	public int getGrid(){
		return( mGrid );
	}
	public void changeGrid(){
		mGrid = (mGrid + 1) % 2;
	}
	
	/**
	 * Clamps to the range 1.0–8.0, so 0.5 becomes 1.0 and 12.5 becomes 8.0.
	 */
	public void setZoom( float f ){
		mZoom = f;
		if( mZoom < 1.0f ){
			mZoom = 1.0f;
		}
		if( mZoom > 8.0f ){
			mZoom = 8.0f;
		}
	}
	public float getZoom(){
		return( mZoom );
	}
	
	/**
	 * Toggling facing also overwrites the mode: back gives RL and front gives LR. The stop flag is
	 * then cleared.
	 */
	public void changeCameraFacing(){
		if( mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ){
			mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
			mSetting = RL;		//ミラーモード変更
		}
		else{
			mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
			mSetting = LR;		//ミラーモード変更
		}
		resetStop();
	}
	
	public void setCameraFacing( int c ){
		if( c == Camera.CameraInfo.CAMERA_FACING_FRONT ){
			mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
			mSetting = LR;		//ミラーモード変更
		}
		else{
			mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
			mSetting = RL;		//ミラーモード変更
		}
	}
	
	public int getCameraFacing(){
		return( mCameraFacing );
	}
	
	public void changeQuality(){
		if( mQuality == 1 ){
			mQuality = 2;
		}
		else{
			mQuality = 1;
		}
		resetStop();
	}
	
	public void setQuality( int q ){
		// Any value other than 1 is stored as 2.
		if( q == 1 ){
			mQuality = 1;
		}
		else{
			mQuality = 2;
		}
		resetStop();
	}
	
	public int getQuality(){
		return( mQuality );
	}
}
