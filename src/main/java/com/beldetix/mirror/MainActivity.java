/*
 * Shows the camera feed as a mirror: it opens a camera by facing, sets safe default modes and a
 * preview size from the view size and quality, and receives frames through two rotating callback
 * buffers. A background PreviewThread keeps calling handler(), which moves the newest frame into
 * camData2, decodes it natively into a portrait bitmap in the current mode, and draws it zoomed
 * onto myCameraView with an optional grid. The camera thread and the drawing thread share camData,
 * camData2, bitmap and the two preview flags. BitmapMutex1 guards the buffer swaps, and the
 * activity monitor guards replacing the bitmap against drawing it. Button handlers change Param
 * and set previewData so a paused image is redrawn.
 */
package com.beldetix.mirror;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.beldetix.mirror.util.DeployUtil;
import com.beldetix.mirror.util.LogUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The activity is also the zoom seek bar's listener, so zoom changes arrive in onProgressChanged.
 */
public class MainActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
	public Context context = null;

	private Param param = null;

	private Camera camera = null;
	private SurfaceView cameraView = null;

	private SurfaceView myCameraView = null;

	/**
	 * Set once the preview surface has reported a size, so onResume reopens the camera only after
	 * that; before then surfaceChanged opens it.
	 */
	private boolean cameraStartable = false;

	private SeekBar seekBarZoom = null;

	/**
	 * Static lock for swapping camData between the camera callback thread and the PreviewThread.
	 */
	private static Object BitmapMutex1 = new Object();
	/**
	 * Buffers rotate camera buffer to camData to camData2: camData holds the latest captured
	 * frame, and camData2 holds the frame handler decodes.
	 */
	byte[] camData = null;
	byte[] camData2 = null;
	Bitmap bitmap = null;

	/**
	 * True when handler should draw: set by each accepted frame and by setting changes while
	 * paused, cleared by handler before decoding.
	 */
	boolean previewData = false;
	/**
	 * True while camData holds a frame that handler has not yet moved into camData2.
	 */
	boolean previewNewData = true;

	PreviewThread previewThread = null;

	private AdView adView = null;

	/**
	 * Only read in prefLoad; with this value the window is kept awake.
	 */
	private boolean prefScreenSleepOff = true;
	private boolean prefScreenBrightChange = true;
	/**
	 * Window brightness on a 0 to 1 scale; 1 is full brightness.
	 */
	private float prefScreenBright = 1f;
	private float srcScreenBright = 1f;

	public static boolean isDebugMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		param = new Param();

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		isDebugMode = DeployUtil.isDebuggable(this);

		// The system setting is on a 0 to 255 scale, so 128 becomes about 0.502 here;
		// changeScreenBright(true) restores this level.
		String srcs = Settings.System.getString(this.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS);
		int nowBr = Integer.parseInt(srcs);
		srcScreenBright = nowBr / 255f;

		// Runs before any camera opens, so resetCamera sizes the preview with the saved quality.
		prefLoad();

		setContentView(R.layout.main);

		// setLight and fadeButtons look up views, so they must follow setContentView.
		setLight();
		fadeButtons();

		// 画像設定
		cameraView = (SurfaceView) findViewById(R.id.surfaceViewCamera);
		// Camera previews on these old versions need a push-buffer surface.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			cameraView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// surfaceChanged on this holder is where the camera is first opened.
		cameraView.getHolder().addCallback(previewCallback);

		myCameraView = (SurfaceView) findViewById(R.id.surfaceViewMyCamera);

		// Puts myCameraView above cameraView, so the drawn bitmap covers the raw preview.
		myCameraView.setZOrderMediaOverlay(true);

		SpaceView spaceView = (SpaceView) findViewById(R.id.space);
		spaceView.setMainActivity(this);

		seekBarZoom = (SeekBar) findViewById(R.id.seekBarZoom);

		// admob
		adView = (AdView) this.findViewById(R.id.adView);

		// リスナー
		adView.setAdListener(new AdListener() {
			public void onAdLoaded() {
				Button copyright = (Button) findViewById(R.id.imageViewCopyright);
				copyright.setVisibility(View.INVISIBLE);
			}

			public void onAdFailedToLoad(int errorCode) {
			}

			public void onAdOpened() {
				// 広告がクリックされたことを検出しました
			}

			public void onAdClosed() {
				// フルスクリーン広告を閉じて、アプリに戻ってきました
				// 次の広告のリクエストをするタイミングに良いです
			}

			public void onAdLeftApplication() {
				// 広告をクリックした結果、アプリがバックグランドになったことを検出しました
			}
		});

		// 広告のリクエスト
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.build();
		adView.loadAd(adRequest);

		// シークバー
		seekBarZoom.setOnSeekBarChangeListener(this);

		// The constructor starts the thread at once; handler returns early until the first frame
		// has allocated the bitmap and buffers.
		previewThread = new PreviewThread(this);
	}

	public void setLight() {
		// Posted to the UI thread because it changes views and may be called from any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				View viewTop = findViewById(R.id.viewLightTop);
				View viewBottom = findViewById(R.id.viewLightBottom);

				// With the light on, a front camera lights the face with white top and bottom
				// views, while a back camera uses the torch instead.
				if (param.getLight() == 0) {
					viewTop.setBackgroundColor(0x00FFFFFF);
					viewBottom.setBackgroundColor(0x00FFFFFF);
					cameraFlashOff();
				} else {
					if (param.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						viewTop.setBackgroundColor(0xFFFFFFFF);
						viewBottom.setBackgroundColor(0xFFFFFFFF);
						cameraFlashOff();
					} else {
						viewTop.setBackgroundColor(0x00FFFFFF);
						viewBottom.setBackgroundColor(0x00FFFFFF);
						cameraFlashOn();
					}
				}
			}
		});
	}

	/**
	 * Does nothing while a camera is open, so callers release it first to apply a new facing or
	 * quality. On failure it shows an error text and leaves camera null, and every other method
	 * checks for that.
	 */
	private void resetCamera() {
		if (camera == null) {
			LogUtil.d("beldetix", "resetCamera");

			try {
				Integer n = Camera.getNumberOfCameras();
				LogUtil.d("beldetix", "Camera Num=" + n.toString());
				if (n <= 0) {
					// Sends the no-camera case to the same error text as a failed open.
					throw new Exception();
				}

				// If no camera has the wanted facing, camera 0 is used and Param takes its facing.
				int camNum = 0;
				CameraInfo ci = new CameraInfo();
				for (int i = 0; i < n; i++) {
					Camera.getCameraInfo(i, ci);
					if (ci.facing == param.getCameraFacing()) {
						camNum = i;
						break;
					}
				}

				// Re-read because after a loop with no match ci holds the last camera's info, not
				// camera 0's.
				Camera.getCameraInfo(camNum, ci);
				param.setCameraFacing(ci.facing);
				camera = Camera.open(camNum);
			} catch (Exception e) {
				e.printStackTrace();
				Resources res = getResources();
				TextView tv = (TextView) findViewById(R.id.textErr);
				tv.setText(res.getString(R.string.err_open_camera));
				return;
			}
			camera.stopPreview();

			String mode;
			// サポートされているフラッシュモードを取得
			List<String> supported;
			// Each mode is set in its own try, so one rejected parameter does not stop the rest,
			// and a mode is only set when the supported list contains it.
			try {
				Camera.Parameters params = camera.getParameters();
				supported = params.getSupportedFlashModes();
				if (supported != null) {
					// このモードが選択された場合
					mode = Camera.Parameters.FLASH_MODE_OFF;
					// リストからモードがサポートされているか確認し、されている場合のみそのモードに設定
					for (String ab : supported) {
						if (ab.equals(mode)) {
							params.setFlashMode(mode);
							break;
						}
					}
					camera.setParameters(params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 周波数設定
			try {
				Camera.Parameters params = camera.getParameters();
				supported = params.getSupportedAntibanding();
				if (supported != null) {
					// このモードが選択された場合
					mode = Camera.Parameters.ANTIBANDING_AUTO;
					// リストからモードがサポートされているか確認し、されている場合のみそのモードに設定
					for (String ab : supported) {
						if (ab.equals(mode)) {
							params.setAntibanding(mode);
							break;
						}
					}
					camera.setParameters(params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// シーンモード
			try {
				Camera.Parameters params = camera.getParameters();
				supported = params.getSupportedSceneModes();
				if (supported != null) {
					// このモードが選択された場合
					mode = Camera.Parameters.SCENE_MODE_AUTO;
					// リストからモードがサポートされているか確認し、されている場合のみそのモードに設定
					for (String ab : supported) {
						if (ab.equals(mode)) {
							params.setSceneMode(mode);
							break;
						}
					}
					camera.setParameters(params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// ホワイトバランス
			try {
				Camera.Parameters params = camera.getParameters();
				supported = params.getSupportedWhiteBalance();
				if (supported != null) {
					// このモードが選択された場合
					mode = Camera.Parameters.WHITE_BALANCE_AUTO;
					// リストからモードがサポートされているか確認し、されている場合のみそのモードに設定
					for (String ab : supported) {
						if (ab.equals(mode)) {
							params.setWhiteBalance(mode);
							break;
						}
					}
					camera.setParameters(params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// カラーモード
			try {
				Camera.Parameters params = camera.getParameters();
				supported = params.getSupportedColorEffects();
				if (supported != null) {
					// このモードが選択された場合
					mode = Camera.Parameters.EFFECT_NONE;
					// リストからモードがサポートされているか確認し、されている場合のみそのモードに設定
					for (String ab : supported) {
						if (ab.equals(mode)) {
							params.setColorEffect(mode);
							break;
						}
					}
					camera.setParameters(params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// フォーカスモード
			try {
				Camera.Parameters params = camera.getParameters();
				supported = params.getSupportedFocusModes();
				if (supported != null) {
					// Focus falls back from continuous video to continuous picture to fixed; if
					// none is supported the focus mode is left unchanged.
					Boolean setFlg = false;

					// このモードが選択された場合
					mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
					// リストからモードがサポートされているか確認し、されている場合のみそのモードに設定
					for (String ab : supported) {
						if (ab.equals(mode)) {
							params.setFocusMode(mode);
							setFlg = true;
							break;
						}
					}
					// このモードが選択された場合
					if (setFlg == false) {
						mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
						// リストからモードがサポートされているか確認し、されている場合のみそのモードに設定
						for (String ab : supported) {
							if (ab.equals(mode)) {
								params.setFocusMode(mode);
								setFlg = true;
								break;
							}
						}
					}
					// このモードが選択された場合
					if (setFlg == false) {
						mode = Camera.Parameters.FOCUS_MODE_FIXED;
						// リストからモードがサポートされているか確認し、されている場合のみそのモードに設定
						for (String ab : supported) {
							if (ab.equals(mode)) {
								params.setFocusMode(mode);
								setFlg = true;
								break;
							}
						}
					}
					camera.setParameters(params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 画面の向き設定
			camera.setDisplayOrientation(0);

			// プレビュー画面（カメラエリア）のサイズを設定
			int previewHeight = myCameraView.getWidth() / param.getQuality();
			int previewWidth = myCameraView.getHeight() / param.getQuality();
			try {
				// プレビュー画面サイズ一覧の取得
				Camera.Parameters params = camera.getParameters();
				List<Camera.Size> sizes = params.getSupportedPreviewSizes();
				int detH = 0;
				int detW = 0;
				int dftH = 0;
				int dftW = 0;
				// Picks the widest supported width not above the target. Among sizes of that width
				// it keeps the smallest height whose height-to-width ratio is at least the
				// target's. For a 960x540 target, 1280x720 is skipped, 960x720 is taken first, and
				// 960x540 then replaces its height because 0.5625 is not below 0.5625.
				for (Size size : sizes) {
					// 初期値設定用
					if (dftH == 0) {
						dftH = size.height;
						dftW = size.width;
					}
					// 最適値比較
					if (size.width <= previewWidth) {
						if (detW <= size.width) {
							if (detW == size.width) {
								if ((float) previewHeight / previewWidth <= (float) size.height
										/ size.width) {
									if (detH > size.height) {
										detH = size.height;
									}
								}
							} else {
								detH = size.height;
								detW = size.width;
							}
						}
					}
				}
				// 値の保存
				if (detW != 0) {
					previewWidth = detW;
					previewHeight = detH;
				} else {
					previewWidth = dftW;
					previewHeight = dftH;
				}
				params.setPreviewSize(previewWidth, previewHeight);
				camera.setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				camera.setPreviewDisplay(cameraView.getHolder());
			} catch (IOException e) {
				e.printStackTrace();
			}
			camera.setPreviewCallbackWithBuffer(this.editPreviewImage);

			// The default preview format uses 12 bits per pixel, so 960x540 needs 960*540*3/2 =
			// 777600 bytes per buffer.
			int frame_size = previewWidth * previewHeight * 3 / 2;
			// Two buffers let the camera fill one while the other is held, and onPreviewFrame
			// hands one back after each frame.
			for (int i = 0; i < 2; i++) {
				byte[] frame = new byte[frame_size];
				camera.addCallbackBuffer(frame);
			}
			camera.startPreview();
		}
	}

	private void releaseCamera() {
		// Torch off before release; the null makes the next resetCamera open a camera again.
		if (camera != null) {
			cameraFlashOff();
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
		}
	}

	private SurfaceHolder.Callback previewCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
		}

		// Each size change reopens the camera so the preview size follows the view.
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			cameraStartable = true;
			releaseCamera();
			resetCamera();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			editPreviewImage.destroyed();
		}
	};

	/**
	 * The torch is tried first; if setParameters rejects it, FLASH_MODE_ON is tried, and a failure
	 * of both leaves the flash as it was.
	 */
	public void cameraFlashOn() {
		if (camera != null) {
			try {
				Camera.Parameters params = camera.getParameters();
				try {
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(params);
				} catch (RuntimeException e) {
					// setting FLASH_MODE_ON instead of Camera.Parameters.FLASH_MODE_TORCH
					params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					camera.setParameters(params);
				}
			} catch (RuntimeException e) {
			}
		}
	}

	public void cameraFlashOff() {
		if (camera != null) {
			try {
				Camera.Parameters params = camera.getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(params);
			} catch (RuntimeException e) {
			}
		}
	}

	MyPreviewCallback editPreviewImage = new MyPreviewCallback();

	private class MyPreviewCallback implements Camera.PreviewCallback {
		/**
		 * Frame length from the last callback; a change means a new preview size after a quality
		 * or camera switch.
		 */
		int oldLength = 0;

		public void destroyed() {
			// Waits for handler, which holds the activity's lock while it draws the bitmap.
			synchronized (MainActivity.this) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
			}
		}

		public void onPreviewFrame(byte[] data, Camera camera) {
			// Runs on the camera's callback thread.
			android.os.Process.setThreadPriority(-1);
			Boolean firstFlg = false;

			// Reallocates the bitmap and both buffers on the first frame or when the frame size
			// changes. The bitmap swaps the preview's sides, so a 960x540 preview gives a 540x960
			// bitmap.
			if ((oldLength != data.length) || (bitmap == null) || (camData == null)
					|| (camData2 == null)) {
				// Held on the activity so handler, which is synchronized on it, never decodes into
				// a bitmap being replaced.
				synchronized (MainActivity.this) {
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
					Camera.Parameters params = camera.getParameters();
					int width = params.getPreviewSize().height;
					int height = params.getPreviewSize().width;
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					camData = new byte[data.length];
					camData2 = new byte[data.length];
					firstFlg = true;
				}
			}
			oldLength = data.length;

			// While stopped, frames are dropped, except the first after a reallocation, so the
			// paused image stays fixed.
			if ((param.getStop() == 0) || (firstFlg == true)) {
				synchronized (BitmapMutex1) {
					// data ← camData ← new Data
					// それぞれのバッファをroundrobinする
					byte[] tmp = data;
					// The filled buffer becomes camData, and the old camData goes back to the
					// camera below. On a reallocation that old camData is the new array, so the
					// camera still cycles two buffers.
					data = camData;
					camData = tmp;
					previewData = true;
					previewNewData = true;
				}
			}
			// Without returning a buffer the camera runs out and stops calling back.
			camera.addCallbackBuffer(data);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is released here and reopened by onResume or surfaceChanged; the thread keeps
		// running but idles.
		releaseCamera();
		previewThread.pause();
		prefSave();
	}

	int frameCount = 0;
	long lastTime = System.nanoTime();
	float frameRate = 0.0f;

	/**
	 * Paces calls to handler on its own thread until it is interrupted in onDestroy.
	 */
	private static class PreviewThread implements Runnable {
		private Thread thread;
		private MainActivity context;
		private boolean threadRunFlg;
		public static final int FRAMES_PER_SECOND = 400; // 最大のフレーム数
		private long lastFrameTimeNano = 0;
		// 1秒をナノ秒に変換してから、フレーム毎のインターバル・ナノ秒を計算
		long frequency = TimeUnit.SECONDS.toNanos(1) / FRAMES_PER_SECOND;

		public PreviewThread(MainActivity context) {
			this.context = context;

			// 現在のナノ秒
			lastFrameTimeNano = System.nanoTime();

			// Runnablesからスレッドを作成
			// （Runnablesは実行ロジックを保存）
			thread = new Thread(this);
			threadRunFlg = true;
			// スレッド開始
			thread.start();
		}

		public void pause() {
			threadRunFlg = false;
		}

		public void resume() {
			threadRunFlg = true;
		}

		@Override
		// スレッドの実行
		public void run() {
			android.os.Process.setThreadPriority(-3);
			// An interrupt during a sleep throws and breaks the loop; one between sleeps ends the
			// loop at this check.
			while (thread.isInterrupted() == false) {
				if (threadRunFlg == true) {
					// 現在の時刻
					long currentTimeNano = System.nanoTime();
					// preTime～現在時刻の差を計算
					long elapsedTimeNano = currentTimeNano - lastFrameTimeNano;

					// 経過時間が1フレーム分のナノ秒に達したら
					if (elapsedTimeNano >= frequency) {
						// 次のフレームのため時刻を保存
						lastFrameTimeNano = currentTimeNano;
						context.handler();
					} else {
						// そうでなければスレッドを少し休ませる
						try {
							// Sleeps only the rest of the interval, then the loop checks the time
							// again.
							TimeUnit.NANOSECONDS.sleep(frequency - elapsedTimeNano);
						} catch (InterruptedException e) {
							LogUtil.d("PreviewThread", "Thread#sleep" + e);
							break;
						}
					}
				} else {
					try {
						// While paused, polls every 25 ms (ten intervals).
						TimeUnit.NANOSECONDS.sleep(frequency * 10);
					} catch (InterruptedException e) {
						LogUtil.d("PreviewThread", "Thread#sleep" + e);
						break;
					}
				}
			}
			thread = null;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first start the surface is not yet sized, so surfaceChanged opens the camera
		// instead.
		if (cameraStartable == true) {
			resetCamera();
		}
		// A resume always returns to live playback.
		if (param.getStop() == 1) {
			param.changeStop();
		}
		previewThread.resume();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 縦横画面の切り替え
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the PreviewThread loop; the thread holds a reference to this activity.
		previewThread.thread.interrupt();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	public void frameWork() {
	}

	/**
	 * Any zoom query or change also fades the buttons back in.
	 */
	public int getZoom() {
		fadeButtons();
		return this.seekBarZoom.getProgress();
	}

	public void setZoom(int value) {
		fadeButtons();
		// Clamps to 0..max; setProgress then reaches onProgressChanged, which updates Param.
		if (value <= 0) {
			this.seekBarZoom.setProgress(0);
		} else if (value > this.seekBarZoom.getMax()) {
			this.seekBarZoom.setProgress(this.seekBarZoom.getMax());
		} else {
			this.seekBarZoom.setProgress(value);
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == seekBarZoom) {
			int max = this.seekBarZoom.getMax();
			// Zoom grows with the square of progress, from 1 to 5. With max 100, progress 50 gives
			// 1 + 4 * 0.25 = 2.0.
			param.setZoom(1.0f + 4.0f * (float) progress * (float) progress / max / max);
			// 一時停止中は再描画する
			if (param.getStop() == 1) {
				previewData = true;
			}
		}

		fadeButtons();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		fadeButtons();
	}

	public void onStopTrackingTouch(SeekBar arg0) {
	}

	static {
		System.loadLibrary("bitmapconvert");
	}

	/**
	 * Decodes the frame in `in` into the `out` bitmap; handler passes the mode and whether the
	 * camera faces the front.
	 */
	protected static native int decodeYUV420SP(Bitmap out, byte[] in, int mode, boolean camFlg);

	public void clickLinkToDeveloper(View view) {
		try {
			Intent webIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.beldetix.mirror"));
			startActivity(webIntent);
		} catch (Exception e) {
		}

	}

	/**
	 * Shows the new state, play or stop, as a centred text.
	 */
	public void changeStop() {
		param.changeStop();
		fadeButtons();
		if (param.getStop() == 0) {
			fadeTexts(this.getResources().getString(R.string.play));
		} else {
			fadeTexts(this.getResources().getString(R.string.stop));
		}
	}

	public void clickEventGrid(View view) {
		param.changeGrid();
		// 一時停止中は再描画する
		if (param.getStop() == 1) {
			previewData = true;
		}
		fadeButtons();
	}

	public void clickEventQuality(View view) {
		// 新カメラの解像度の取得
		releaseCamera();
		param.changeQuality();
		resetCamera();
		setLight();
		fadeButtons();
		if (param.getQuality() == 1) {
			fadeTexts(this.getResources().getString(R.string.quality));
		} else {
			fadeTexts(this.getResources().getString(R.string.speed));
		}
	}

	public void clickEventCamera(View view) {
		// カメラの種類を変更
		releaseCamera();
		param.changeCameraFacing();
		resetCamera();
		setLight();
		fadeButtons();
		if (param.getCameraFacing() == CameraInfo.CAMERA_FACING_FRONT) {
			fadeTexts(this.getResources().getString(R.string.front_camera));
		} else {
			fadeTexts(this.getResources().getString(R.string.back_camera));
		}
	}

	public void clickEventLight(View view) {
		param.changeLight();
		setLight();
		fadeButtons();
	}

	public void clickEventMode(View view) {
		param.changeMode();
		// 一時停止中は再描画する
		if (param.getStop() == 1) {
			previewData = true;
		}
		fadeButtons();
		// An empty text makes fadeTexts show the left and right labels for the new mode.
		fadeTexts("");
	}

	public void clickEventTurn(View view) {
		param.turn();
		// 一時停止中は再描画する
		if (param.getStop() == 1) {
			previewData = true;
		}
		fadeButtons();
		fadeTexts("");
	}

	private void fadeButtons() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.buttons);
		ll.startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_max_half));
	}

	private void fadeTexts(String input) {
		TextView tl = (TextView) findViewById(R.id.textLeft);
		TextView tc = (TextView) findViewById(R.id.textCenter);
		TextView tr = (TextView) findViewById(R.id.textRight);
		// An empty input shows which side each half of the mirror shows in the current mode; any
		// other input is shown alone in the centre.
		if ("".equals(input)) {
			Resources res = getResources();
			switch (param.getMode()) {
			case Param.LR:
				tl.setText(res.getString(R.string.left));
				tc.setText("");
				tr.setText(res.getString(R.string.right));
				break;
			case Param.RL:
				tl.setText(res.getString(R.string.right));
				tc.setText("");
				tr.setText(res.getString(R.string.left));
				break;
			case Param.LL:
				tl.setText(res.getString(R.string.left));
				tc.setText("");
				tr.setText(res.getString(R.string.left));
				break;
			case Param.RR:
				tl.setText(res.getString(R.string.right));
				tc.setText("");
				tr.setText(res.getString(R.string.right));
				break;
			}
		} else {
			tl.setText("");
			tc.setText(input);
			tr.setText("");
		}

		LinearLayout ll = (LinearLayout) findViewById(R.id.texts);
		ll.startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_max_min));

	}

	/**
	 * Synchronized on the activity, which MyPreviewCallback uses when replacing the bitmap and
	 * destroyed uses when recycling it. It runs on the PreviewThread.
	 */
	public synchronized void handler() {
		// 表示するバッファがなければ何もしない
		if ((previewData == false) || (bitmap == null) || (camData == null) || (camData2 == null)) {
			return;
		}

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int vw = myCameraView.getWidth();
		int vh = myCameraView.getHeight();

		float zoom = param.getZoom();
		// When the view is wider than the bitmap's shape, zoom is raised so the image still fills
		// the width. With a 540x960 bitmap in a 1080x1800 view, zoom is multiplied by 1.778 /
		// 1.667, about 1.067.
		if (((float) vh / vw) < ((float) h / w)) {
			zoom *= ((float) h / w) / ((float) vh / vw);
		}
		// Scales the bitmap height to the view height: 1800 / 960 = 1.875.
		float dispScale = (float) vh / h;
		// Equals (w * dispScale - vw) / 2: for the example, (1012.5 - 1080) / 2 = -33.75, so
		// subtracting it shifts the image right by 33.75 to centre it.
		float xAdd = (((float) w / h - (float) vw / vh) / 2) * h * dispScale;
		// The rectangle spreads by half of (zoom - 1) of the scaled size on each side, so zoom
		// stays centred.
		RectF tRect = new RectF(0 - ((w * dispScale) * (zoom - 1) / 2) - xAdd, 0
				- ((h * dispScale) * (zoom - 1) / 2), (w * dispScale)
				+ ((w * dispScale) * (zoom - 1) / 2) - xAdd, (h * dispScale)
				+ ((h * dispScale) * (zoom - 1) / 2));

		// synchronize
		if (previewNewData == true) {
			synchronized (BitmapMutex1) {
				// camData と camData2 を入れ替える
				byte[] tmp = camData;
				camData = camData2;
				camData2 = tmp;
				previewNewData = false;
			}
		}
		// Cleared before decoding, so a frame that arrives during the decode sets it again and is
		// drawn next time.
		previewData = false;

		decodeYUV420SP(bitmap, camData2, param.getMode(),
				(param.getCameraFacing() == CameraInfo.CAMERA_FACING_FRONT));

		SurfaceHolder myCameraHolder = myCameraView.getHolder();
		Canvas canv = myCameraHolder.lockCanvas();
		// There is no canvas while the surface is not there, for example just after a resume.
		if (canv == null) {
			return;
		}
		Paint paint = new Paint();
		// Bitmap filtering is turned on only above 2x zoom.
		if (zoom > 2.0) {
			paint.setFilterBitmap(true);
		}
		canv.drawBitmap(bitmap, null, tRect, paint);

		// グリッド表示
		if (param.getGrid() != 0) {
			Paint paint1 = new Paint();
			int k = 0;
			// Horizontal lines start at y = -1 and are spaced vw/8 apart, alternating strong and
			// faint red; at vw = 1080 they are 135 px apart.
			for (int i = -1; (i < vh); k++) {
				if (k % 2 == 1) {
					paint1.setColor(0x40FF0000);
				} else {
					paint1.setColor(0x80FF0000);
				}

				canv.drawLine(0, i, vw, i, paint1);
				i += vw / 8;
			}

			// 緑
			paint1.setColor(0xFF00FF00);
			canv.drawLine(vw * 4 / 8, 0, vw * 4 / 8, vh, paint1);
			paint1.setColor(0x6600FF00);
			canv.drawLine(vw * 2 / 8, 0, vw * 2 / 8, vh, paint1);
			canv.drawLine(vw * 6 / 8, 0, vw * 6 / 8, vh, paint1);
			paint1.setColor(0x3300FF00);
			canv.drawLine(vw * 1 / 8, 0, vw * 1 / 8, vh, paint1);
			canv.drawLine(vw * 3 / 8, 0, vw * 3 / 8, vh, paint1);
			canv.drawLine(vw * 5 / 8, 0, vw * 5 / 8, vh, paint1);
			canv.drawLine(vw * 7 / 8, 0, vw * 7 / 8, vh, paint1);
		}
		myCameraHolder.unlockCanvasAndPost(canv);
	}

	private void prefLoad() {
		SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(this);

		// data read
		param.setQuality(defPref.getInt("quality", 2));

		if (prefScreenSleepOff == true) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		changeScreenBright(false);
	}

	private void prefSave() {
		SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = defPref.edit();

		// data write
		e.putInt("quality", param.getQuality());
		// commit writes synchronously, which onPause uses to store the quality.
		e.commit();
	}

	public void changeScreenBright(boolean srcBrightFlg) {
		// With false and brightness changes enabled, the window uses prefScreenBright; otherwise
		// it goes back to the system level read in onCreate.
		if ((prefScreenBrightChange == true) && (srcBrightFlg == false)) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = prefScreenBright;
			getWindow().setAttributes(lp);
		} else {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = srcScreenBright;
			getWindow().setAttributes(lp);
		}
	}
}
