/*
 * Turns raw touches into two gestures on the attached activity. A press that never strays 50 px or
 * more from its down point on either axis counts as a tap and toggles stop on release. Otherwise
 * horizontal travel is added to the zoom captured at ACTION_DOWN. setMainActivity must be called
 * before any touch arrives, because every event dereferences ma.
 */
package com.beldetix.mirror;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SpaceView extends View {
	private MainActivity ma;
	private Point downPoint;
	private boolean tapFlg;
	private int downZoom;
	
	public SpaceView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		ma = null;
		downPoint = new Point( 0, 0 );	//タッチ開始座標
		tapFlg = false;
		downZoom = 0;
	}
	
	public void setMainActivity( MainActivity ma ) {
		this.ma = ma;
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		// タッチされた座標を取得
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		int mx = 0;
		int my = 0;
		// Tap tolerance in pixels on each axis.
		int threshold = 50;
		
		switch( event.getAction() ) {
		case MotionEvent.ACTION_DOWN:
			downPoint = new Point( x, y );
			// The zoom at the moment of touch is the base value, so zoom follows the finger's
			// total offset rather than accumulating per MOVE event.
			downZoom = ma.getZoom();
			tapFlg = true;
			break;
		case MotionEvent.ACTION_MOVE:
			mx = x - downPoint.x;
			my = y - downPoint.y;
			
			if( ( -threshold < mx && mx < threshold )
			&&  ( -threshold < my && my < threshold )){
				//タッチ判定中の動作
			}
			else {
				// タップと判定されない場合
				tapFlg = false;
			}
			
			// Once cleared, tapFlg stays false until the next down, so returning inside the
			// threshold keeps zooming. For example, with a down at x=100 and zoom 3, a move to
			// x=180 gives setZoom(83).
			if( !tapFlg ){
				// ズーム対応
				ma.setZoom( downZoom + mx / 1  );
			}
			break;
		case MotionEvent.ACTION_UP:
			mx = x - downPoint.x;
			my = y - downPoint.y;
			
			if( tapFlg && (( -threshold < mx && mx < threshold )
			&&  ( -threshold < my && my < threshold ))) {
				// タップと判定されたときの動作
				ma.changeStop();
			}
			tapFlg = false;
			break;
		default:
			break;
		}
		// Consuming every event keeps MOVE and UP events flowing to this view.
		return true;
	}
}
