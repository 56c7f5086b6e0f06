/*
 * Shows the second meter screen: it rebuilds up to ten meter views from DialTheme.slots[2] on
 * every resume, runs banner, interstitial and VAMP ads for non-genuine sessions, and optionally
 * hosts a map fragment. Service_Pack is the shared state hub, and onResume installs meterHandler
 * as Service_Pack.uiHandler so that meter views and the service can post navigation, licence,
 * menu, cross-meter and ad messages to this activity. Gestures open the meter menu (long press) or
 * switch screens (single tap). Ad callbacks push Service_Pack.nextAdTime forward, and the ad
 * message only shows an interstitial once that time has passed.
 */
package com.welteza.free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.ads.AudienceNetworkAds;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;
import com.socdm.d.adgeneration.interstitial.ADGInterstitial;
import com.socdm.d.adgeneration.interstitial.ADGInterstitialListener;

import jp.obnotia.vamp.AdvancedListener;
import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPConfiguration;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.VAMPListener;

/**
 * Each slot index i in DialTheme.slots[2] is tied to view id meterIds[i], so pause, stop and
 * reset can find a meter's view again by its index.
 */
public class Screen_2 extends FragmentActivity {
	private GestureDetector gestureDetector;
	/**
	 * Holds ten ids, so slot indices in DialTheme.slots[2] must stay below ten or the lookups
	 * here would overflow the array.
	 */
	private final int[] meterIds = { R.id.meter_id_0, R.id.meter_id_1, R.id.meter_id_2,
			R.id.meter_id_3, R.id.meter_id_4, R.id.meter_id_5,
			R.id.meter_id_6, R.id.meter_id_7, R.id.meter_id_8,
			R.id.meter_id_9 };

	private FrameLayout baseLayout = null;
	private FrameLayout mapLayout = null;
	private FrameLayout meterLayout = null;

	/**
	 * Set to null in onCreate when no ads are shown, so callbacks that touch it check for null
	 * first.
	 */
	private FrameLayout adLayout = null;
	private ADG adgBanner = null;
	private ADGInterstitial adgInterstitial = null;

	private VAMP vampAd = null;
	private VAMPConfiguration vampConfig = null;

	/**
	 * True while the banner fallback image and click listener are installed in place of a received
	 * ad; onReceiveAd uses it to remove them once.
	 */
	private boolean isAdShown = false;
	/**
	 * Gates interstitial display in message 7. It is set true only at the end of a successful
	 * onResume and cleared in onPause, onStop and onDestroy.
	 */
	private boolean isActive = false;

	private GestureDetector.SimpleOnGestureListener gestureListener =
			new GestureDetector.SimpleOnGestureListener() {
		// Returning true marks the gesture as consumed, so the detector keeps reporting the later
		// events of the same touch.
		@Override
		public boolean onDown(MotionEvent e) {
			return true; 
		}

		@Override
		public boolean onFling(
				MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true; 
		}

		// Opens the meter menu. When every slot is taken it offers a fixed item list with no
		// placement extras; otherwise it passes the free slot and a suggested size and position.
		@Override
		public void onLongPress(MotionEvent e) { 
			// 空きメーターがあるかチェック
			int idx = -1;
			// Takes the first null slot, so a new meter always fills the lowest free index.
			for (int i = 0; i < DialTheme.slots[2].length; i++) {
				if (DialTheme.slots[2][i] == null) {
					idx = i;
					break;
				}
			}

			if (idx < 0) {
				Intent menuIntent = new Intent(getApplicationContext(), Menu_Main2.class);
				menuIntent.putExtra("screen_num", 2);
				menuIntent.putExtra("menu_id",
						"23,25,27,28,30,2,3,4,5,6,7,8,9,10,26,11");
				startActivity(menuIntent);
				return; 
			}

			// スクリーンサイズを取得
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int screenW = display.getWidth();
			int screenH = display.getHeight();

			// メーターサイズをスクリーンの半分に
			int mW, mH;
			// Side is half the shorter screen edge, with a floor of 160. On a 1280x720 display mW
			// = 360; on 300x200 it would be 100, raised to 160.
			mW = screenH < screenW ? screenH / 2 : screenW / 2;
			if (mW < 160) mW = 160; // 最小サイズは160x160
			mH = mW;

			// 新しいメーターを追加
			// タップ位置を中心にメーターを配置
			int mx = (int) e.getX() - mW / 2; // 左端
			int my = (int) e.getY() - mH / 2; // 上端
			if (mx < 0) mx = 0;
			if (my < 0) my = 0;

			Intent menuIntent = new Intent(getApplicationContext(), Menu_Main2.class);
			menuIntent.putExtra("screen_num", 2);
			menuIntent.putExtra("meter_layout_num", 2);
			menuIntent.putExtra("meter_layout_inx", idx);
			menuIntent.putExtra("meter_x", mx);
			menuIntent.putExtra("meter_y", my);
			menuIntent.putExtra("meter_w", mW);
			menuIntent.putExtra("meter_h", mH);
			menuIntent.putExtra("meter_mode", 0);
			menuIntent.putExtra("screen_width", screenW);
			// メニュー表示
			String menu_id = "23,25,27,28,30,15,16,17";

			// 画像メーターがない場合は項目を追加
			boolean hasImage = false;
			// The item appended below is offered only when no kind 3 meter exists yet, so at most
			// one such meter is created through this menu.
			for (int i = 0; i < DialTheme.slots[2].length; i++) {
				if (DialTheme.slots[2][i] != null && DialTheme.slots[2][i].kind == 3) {
					hasImage = true;
					break;
				}
			}
			if (!hasImage) {
				menu_id += "," + 22;
			}
			menu_id += ",24";
			menuIntent.putExtra("menu_id", menu_id);
			startActivity(menuIntent);
		}

		@Override
		public boolean onScroll(
				MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return true; 
		}

		@Override
		public void onShowPress(MotionEvent e) { 
			;
		}

		// Moves to whatever screen class Service_Pack picks next and finishes this one. It does
		// nothing while the service is paused or only one screen is configured.
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) { 
			if (Service_Pack.pageLock || Service_Pack.getScreenCount() <= 1) {
			} else {
				Intent intent = new Intent(getApplicationContext(), Service_Pack.selectScreenClass());
				startActivity(intent);
				finish();
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) { 
			return true; 
		}
	};

	private final AdvancedListener vampAdvancedListener = new
			AdvancedListener() {

		@Override
		public void onLoadStart(String adNetworkName, String adNetworkId) {

		}

		@Override
		public void onLoadResult(String adNetworkName, boolean succeeded,
								 String adNetworkId, String message) {

		}

	};

	/**
	 * VAMP callbacks. They set the shared ad cooldown in Service_Pack.nextAdTime and reload the
	 * ad after it closes, expires or fails, but only while the service is still running.
	 */
	private final VAMPListener vampListener = new VAMPListener() {

		@Override
		public void onReceive(String placementId, String adNetworkName) {
			Service_Pack.adShown = true;
		}

		// Opening sets pendingWarning and a cooldown of 7 min 30 s (450,000 ms), which blocks
		// message 7 from showing another interstitial.
		@Override
		public void onOpen(String placementId, String adNetworkName) {
			Service_Pack.pendingWarning = true;
			Service_Pack.nextAdTime = System.currentTimeMillis() + 1000 * 60 * 7 + 1000 * 30;
		}

		@Override
		public void onClose(String placementId, String adNetworkName,
							boolean reward) {
			// A rewarded close extends the cooldown to 20 minutes from now. A close without reward
			// keeps the 7.5 minute value set in onOpen.
			if (reward) {
				Service_Pack.nextAdTime = System.currentTimeMillis() + 1000 * 60 * 20;
			}
			if (Service_Pack.running && vampAd != null) {
				vampAd.load();
			}
		}

		@Override
		public void onComplete(String placementId, String adNetworkName) {
			// Completion sets a 15 minute cooldown and hides the banner area.
			Service_Pack.nextAdTime = System.currentTimeMillis() + 1000 * 60 * 15;
			if (adLayout != null) {
				adLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void onExpired(String placementId) {
			if (Service_Pack.running && vampAd != null) {
				vampAd.load();
			}
		}

		@Override
		public void onFailedToLoad(VAMPError vampError, String placementId) {
			// Waits 60 s on a background thread, then reloads on the UI thread. If the sleep is
			// interrupted, this retry is dropped.
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(60 * 1000);
						if(Service_Pack.running && vampAd != null) {
							runOnUiThread(new Runnable() { 
								public void run() {
									if (vampAd != null) vampAd.load();
								}
							});
						}
					} catch (Exception e) {
					}
				}
			}).start();
		}

		@Override
		public void onFailedToShow(VAMPError vampError, String placementId) {

		}
	};

	/**
	 * Only registered when adLayout was kept in onCreate, so these callbacks use adLayout without
	 * a null check.
	 */
	private final ADGListener adgBannerListener = new ADGListener() {
		@Override
		public void onFailedToReceiveAd(final ADGConsts.ADGErrorCode errorCode) {
			// On failure the layout shows a built-in banner image that links to the store through
			// adClickListener, and a fresh request is scheduled.
			isAdShown = true; 
			adLayout.setBackgroundResource(R.drawable.ad_banner_image);
			adLayout.setOnClickListener(adClickListener); 
			new Thread(new Runnable() {
				public void run() {
					try {
						// Communication errors and filler responses retry after 1 s; every other
						// error waits 60 s. The restart runs on the UI thread and only if the
						// service is still running.
						if (errorCode == ADGConsts.ADGErrorCode.COMMUNICATION_ERROR ||
								errorCode == ADGConsts.ADGErrorCode.RECEIVED_FILLER) {
							Thread.sleep(1000); 
						} else {
							Thread.sleep(1000 * 60); 
						}
						if(Service_Pack.running && adgBanner != null) {
							runOnUiThread(new Runnable() { 
								public void run(){
									if (isActive && adgBanner != null) adgBanner.start();
								}
							});
						}
					} catch (Exception e) {
					}
				}
			}).start();
		}
		@Override
		public void onReceiveAd() {
			// Removes the fallback image and listener only if they were installed, then clears the
			// flag so a later failure installs them again.
			if (isAdShown) {
				adLayout.setBackgroundResource(0); 
				adLayout.setOnClickListener(null); 
			}
			isAdShown = false; 
			Service_Pack.adShown = true;
		}
		@Override
		public void onClickAd() {
		}

	};
	/**
	 * Interstitial callbacks. A failed preload is retried with the same 1 s / 60 s split as the
	 * banner, and every close triggers a new preload so that isReady() can be true the next time
	 * message 7 arrives.
	 */
	private final ADGInterstitialListener adgInterstitialListener =
			new ADGInterstitialListener() {

				@Override
				public void onFailedToReceiveAd(final ADGConsts.ADGErrorCode errorCode) {
					// SDKがインタースティシャル広告の取得に失敗した時に呼ばれます。
					new Thread(new Runnable() {
						public void run() {
							try{
								if (errorCode == ADGConsts.ADGErrorCode.COMMUNICATION_ERROR ||
										errorCode == ADGConsts.ADGErrorCode.RECEIVED_FILLER) {
									Thread.sleep(1000); /* 1秒 */
								} else {
									Thread.sleep(1000 * 60 ); /* 1分 */
								}
								if(Service_Pack.running && adgInterstitial != null) {
									runOnUiThread(new Runnable() { 
										public void run() {
											if (adgInterstitial != null) adgInterstitial.preload();
										}
									});
								}
							} catch(Exception e) {
							}
						}
					}).start();
				}

				@Override
				public void onReceiveAd() {
					// SDKがインタースティシャル広告の取得の成功した時に呼ばれます。
					Service_Pack.adShown = true;
				}

				@Override
				public void onClickAd() {
					// インタースティシャル広告をタップした時に呼ばれます。
					if (adLayout != null) {
						adLayout.setVisibility(View.GONE);
					}
					// A tap on the interstitial hides the banner and sets a 15 minute cooldown,
					// the same as a completed VAMP ad.
					Service_Pack.nextAdTime = System.currentTimeMillis() + 1000 * 60 * 15;
				}

				@Override
				public void onCloseInterstitial() {
					// インタースティシャルを閉じた時に呼ばれます。
					if (Service_Pack.running && adgInterstitial != null) {
						adgInterstitial.preload();
					}
				}
			};
	
	/**
	 * Used only by the banner fallback. It opens the store page from the google_play_welteza_url
	 * string resource with ACTION_VIEW.
	 */
	private final View.OnClickListener adClickListener =
			new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// 広告のレイアウトをタップした時の処理
			if (view == adLayout) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						                   Uri.parse(getString(R.string.google_play_welteza_url)));
				startActivity(intent);
			}
		}
	};

	/**
	 * Called from onPause. It asks each existing meter view to save its state, choosing the view
	 * class from the slot's kind (0 zoomable, 1 pannable, 2 gauge, 3 doctor view). Slots whose
	 * view is not found are skipped.
	 */
	void pauseMeters() {
		// 各メーターの状態を保存
		for (int i = 0; i < DialTheme.slots[2].length; i++) {
			if (DialTheme.slots[2][i] == null) {
				continue;
			}
			switch (DialTheme.slots[2][i].kind) {
				case 0: {
					ZoomableSurfaceView zv =
							(ZoomableSurfaceView) findViewById(meterIds[i]);
					if (zv != null) {
						zv.saveTileState();
					}
					break;
				}
				case 1: {
					PannableSurfaceView ps =
							(PannableSurfaceView) findViewById(meterIds[i]);
					if (ps != null) {
						ps.saveViewState();
					}
					break;
				}
				case 2: {
					GaugeView cv =
							(GaugeView) findViewById(meterIds[i]);
					if (cv != null) {
						cv.saveState();
					}
					break;
				}
				case 3: {
					DoctorZoomView ip =
							(DoctorZoomView) findViewById(meterIds[i]);
					if (ip != null) {
						ip.saveState();
					}
					break;
				}
			}
		}
	}

	/**
	 * Reached through message 4 with arg1 0. Every meter except the one at index restores its
	 * saved state through the kind-specific call, so one meter can bring the others back without a
	 * notification.
	 */
	void stopOtherMeters(int index) {
		for (int i = 0; i < DialTheme.slots[2].length; i++) {
			if (DialTheme.slots[2][i] == null) {
				continue;
			}
			switch (DialTheme.slots[2][i].kind) {
				case 0: {
					ZoomableSurfaceView zv =
							(ZoomableSurfaceView) findViewById(meterIds[i]);
					if (zv != null && i != index) { 
						zv.restoreTileState();
					}
					break;
				}
				case 1: {
					PannableSurfaceView ps =
							(PannableSurfaceView) findViewById(meterIds[i]);
					if (ps != null && i != index) { 
						ps.restoreSavedViewSilently();
					}
					break;
				}
				case 2: {
					GaugeView cv =
							(GaugeView) findViewById(meterIds[i]);
					if (cv != null && i != index) { 
						cv.restoreWithoutNotify();
					}
					break;
				}
				case 3: {
					DoctorZoomView ip =
							(DoctorZoomView) findViewById(meterIds[i]);
					if (ip != null && i != index) { 
						ip.restoreSavedLayout();
					}
					break;
				}
			}
		}
	}

	/**
	 * Reached through message 4 with arg1 1. Every meter except the one at index returns to its
	 * default zoom or size. The index comes from msg.arg2, so a value that matches no slot resets
	 * all meters.
	 */
	void resetOtherMeters(int index) {
		for (int i = 0; i < DialTheme.slots[2].length; i++) {
			if (DialTheme.slots[2][i] == null) {
				continue;
			}
			switch (DialTheme.slots[2][i].kind) {
				case 0: {
					ZoomableSurfaceView zv =
							(ZoomableSurfaceView) findViewById(meterIds[i]);
					if (zv != null && i != index) { 
						zv.enterActualSize();
					}
					break;
				}
				case 1: {
					PannableSurfaceView ps =
							(PannableSurfaceView) findViewById(meterIds[i]);
					if (ps != null && i != index) { 
						ps.zoomToOverview();
					}
					break;
				}
				case 2: {
					GaugeView cv =
							(GaugeView) findViewById(meterIds[i]);
					if (cv != null && i != index) { 
						cv.showActualSize();
					}
					break;
				}
				case 3: {
					DoctorZoomView ip =
							(DoctorZoomView) findViewById(meterIds[i]);
					if (ip != null && i != index) { 
						ip.showOriginalSize();
					}
					break;
				}
			}
		}
	}

	private void clearState() {
		;
	}

	/**
	 * Touches that no child view consumed go to the gesture detector; its result tells Android
	 * whether the event was handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so its messages run
	 * on the UI thread. msg.what picks the area: 0 navigation, 3 licence, 4 cross-meter notice, 5
	 * meter menu, 7 ads. Other codes are ignored.
	 */
	private final Handler meterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent;
			switch (msg.what) {
				case 0: // 画面遷移
					// arg1 0 closes this screen, 1 moves to the next screen chosen by
					// Service_Pack, and 2 opens the Class carried in msg.obj. Case 2 is ignored
					// when obj is null.
					switch (msg.arg1) {
						case 0:
							finish();
							break;
						case 1: 
							intent = new Intent(getApplicationContext(), Service_Pack.selectScreenClass());
							startActivity(intent);
							finish();
							break;
						case 2: 
							if (msg.obj != null) {
								Intent ss_intent = new Intent(getApplicationContext(), (Class<?>) msg.obj);
								startActivity(ss_intent);
								finish();
							}
							break;
						default: break;
					}
					break;
				case 3: // ライセンス状態
					switch (msg.arg1) {
						// arg1 0 stops the service, opens the rejection screen and finishes. arg1
						// 1 only opens the request screen and keeps this one alive. Both are
						// posted by checkLicense.
						case 0:
							stopService(new Intent(getApplicationContext(), Service_Pack.class));
							startActivity(new Intent(getApplicationContext(), Menu_License_NG.class));
							finish();
							break;
						case 1: // ライセンスが必要
							intent = new Intent(getApplicationContext(), Menu_License_Request.class);
							startActivity(intent);
							break;
						default: break;
					}
					break;
				case 5: // メーターのメニュー表示
					// msg.obj carries the menu id list and msg.arg2 the slot index; the slot must
					// be non-null or the field reads below throw.
					if (msg.obj != null) {
						String menuId = (String) msg.obj;
						switch (msg.arg1) {
							case 0:
							case 1:
							case 2:
							case 3:
								// Open meter、 setup dialog.
								Intent menuIntent = new Intent(getApplicationContext(), Menu_Main2.class);
								// Slot fields are read as in onResume: infoNum feeds screen_num,
								// left feeds meter_x, top feeds meter_y, width feeds meter_w,
								// height feeds meter_h, mode feeds meter_mode, and screenWidth
								// feeds screen_width.
								menuIntent.putExtra("screen_num", DialTheme.slots[2][msg.arg2].infoNum);
								menuIntent.putExtra("meter_layout_num", 2);
								menuIntent.putExtra("meter_layout_inx", msg.arg2);
								menuIntent.putExtra("meter_x", DialTheme.slots[2][msg.arg2].left);
								menuIntent.putExtra("meter_y", DialTheme.slots[2][msg.arg2].top);
								menuIntent.putExtra("meter_w", DialTheme.slots[2][msg.arg2].width);
								menuIntent.putExtra("meter_h", DialTheme.slots[2][msg.arg2].height);
								menuIntent.putExtra("meter_mode", DialTheme.slots[2][msg.arg2].mode);
								menuIntent.putExtra("screen_width", DialTheme.slots[2][msg.arg2].screenWidth);
								// Set menu id.
								menuIntent.putExtra("menu_id", menuId);
								startActivity(menuIntent);
								break;
							default:
								break;
						}
					}
					break;
				case 4: // 他のメーターへの通知
					switch (msg.arg1) {
						case 0:
							stopOtherMeters(msg.arg2);
							break;
						case 1:
							resetOtherMeters(msg.arg2);
							break;
					}
					break;
				case 7: // 広告
					switch (msg.arg1) {
						case 0:
							// Shows an interstitial only when the screen is active,
							// currentScreenId is at least 100 (onResume sets 101), no warning is
							// pending, and the cooldown has passed. A ready ADG interstitial wins
							// over VAMP.
							if (isActive
									&& Service_Pack.currentScreenId >= 100
									&& !Service_Pack.pendingWarning
									&& System.currentTimeMillis() >= Service_Pack.nextAdTime) {
								if ((adgInterstitial != null) && adgInterstitial.isReady()) {
									adgInterstitial.show();
									// The ADG path sets the 7.5 minute cooldown and the pending
									// flag itself; the VAMP path gets the same values from
									// vampListener.onOpen.
									Service_Pack.nextAdTime = System.currentTimeMillis() + 1000 * 60 * 7 + 1000 * 30;
									Service_Pack.pendingWarning = true;
								} else if (vampAd != null && vampAd.isReady()) {
									vampAd.show();
								}
							}
							break;
						case 1:
							if ((adgInterstitial != null) && adgInterstitial.isShow()) {
								adgInterstitial.dismiss();
							}
							break;
						default:
							break;
					}
					break;
				default: break;
			}
		}
	};

	/**
	 * Sets up the window, gesture detector and layouts, then creates the ads and the map fragment.
	 * Meters are not built here; onResume builds them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before any view work, so a crash in setup also reaches CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), this));
		getWindow().setFormat(PixelFormat.TRANSLUCENT); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		// Android requires window features to be requested before setContentView, which is why
		// this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// ジェスチャー検出を作成
		gestureDetector = new GestureDetector(getApplicationContext(), gestureListener);

		setContentView(R.layout.screen_main);
		baseLayout = (FrameLayout) findViewById(R.id.meter_id_base);

		mapLayout = (FrameLayout) findViewById(R.id.meter_id_map);
		meterLayout = (FrameLayout) findViewById(R.id.meter_id_meter);

		if (GaugeTable.colorSchemes[2].backgroundImage != null) {
			baseLayout.setBackgroundDrawable(new BitmapDrawable(getResources(),
					GaugeTable.colorSchemes[2].backgroundImage));
		}
		adLayout = (FrameLayout) findViewById(R.id.adgView);
		// A genuine session or an ended service hides the banner area and nulls adLayout and
		// adgBanner. A null session that has not ended still gets the banner but no VAMP or
		// interstitial, because both blocks below need a non-null, non-genuine session.
		if ((Service_Pack.session != null && Service_Pack.session.isGenuine) || Service_Pack.ended) {
			adLayout.setVisibility(View.GONE);
			adLayout = null;
			adgBanner = null;
		}
		else {
			adLayout.setVisibility(View.VISIBLE);
			// Audience Network is initialised once per process; later screens see isInitialized
			// and skip it.
			if (!AudienceNetworkAds.isInitialized(getApplicationContext())) {
				AudienceNetworkAds.initialize(getApplicationContext());
			}
			adgBanner = new ADG(this); // 広告を管理
			adgBanner.setLocationId("ADG_BANNER_LOCATION_ID");
			adgBanner.setAdFrameSize(ADG.AdFrameSize.SP);
			adgBanner.setAdListener(adgBannerListener);
			adgBanner.setEnableSound(false);
			// 広告をレイアウトに追加
			adLayout.addView(adgBanner);
		}
		if ((Service_Pack.session != null && !Service_Pack.session.isGenuine)) {
			// VAMP有効化
			vampAd = VAMP.getVampInstance(this, "VAMP_PLACEMENT_ID");
			vampAd.setVAMPListener(vampListener);
			vampAd.setAdvancedListener(vampAdvancedListener);
			// プレイヤー閉じるボタンを有効化
			vampConfig = VAMPConfiguration.getInstance();
			vampConfig.setPlayerCancelable(true);
			vampAd.load();
		}
		if ((Service_Pack.session != null && !Service_Pack.session.isGenuine)) {
			adgInterstitial = new ADGInterstitial(this);
			adgInterstitial.setLocationId("ADG_INTERSTITIAL_LOCATION_ID");
			adgInterstitial.setEnableSound(false);
			adgInterstitial.setCloseButtonType(2);
			adgInterstitial.setAdListener(adgInterstitialListener);
			adgInterstitial.preload();
		}
		// Add map fragment.
		if (GaugeTable.displayOptions[2].enabled) {
			FragmentManager fm = getSupportFragmentManager();
			MapFragment fragment = (MapFragment) fm.findFragmentByTag(
					"mapFragment_2");
			if (fragment == null) {
				Fragment newFragment = MapFragment.newInstance(2);
				newFragment.setRetainInstance(true);
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.meter_id_map, newFragment, "mapFragment_2");
				ft.commit();
				fm.executePendingTransactions();
			} else {
				fragment.applyMapSettings();
			}
		} else {
			FragmentManager fm = getSupportFragmentManager();
			MapFragment fragment = (MapFragment) fm.findFragmentByTag(
					"mapFragment_2");
			if (fragment != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fragment);
				ft.commit();
				fm.executePendingTransactions();
			}
			// Clears any views left in the map container when the map is switched off.
			mapLayout.removeAllViewsInLayout();
			mapLayout.removeAllViews();
		}
	}

	/**
	 * Clears isActive before anything else so no interstitial is shown during teardown, stops the
	 * banner, empties the three layouts, and detaches baseLayout from its parent.
	 */
	@Override
	public void onDestroy() {
		isActive = false;
		super.onDestroy();
		if (adgBanner != null) adgBanner.stop();
		adgInterstitial = null;
		vampAd = null;
		clearState();
		gestureDetector = null;
		mapLayout.removeAllViewsInLayout();
		meterLayout.removeAllViewsInLayout();
		baseLayout.removeAllViewsInLayout();
		mapLayout.removeAllViews();
		meterLayout.removeAllViews();
		baseLayout.removeAllViews();
		ViewGroup vg = (ViewGroup) baseLayout.getParent();
		vg.removeView(baseLayout);
		mapLayout = null;
		meterLayout = null;
		baseLayout = null;
	}

	/**
	 * Blocks ad display, pauses the banner and saves each meter's state so the rebuild in onResume
	 * can restore it.
	 */
	@Override
	public void onPause() {
		isActive = false;
		super.onPause();
		if (adgBanner != null) adgBanner.pause();
		clearState();
		pauseMeters();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * Rebuilds the whole screen on every resume: ads are restarted, this activity becomes the
	 * service's UI handler, the map fragment is synced, and every meter view is created again from
	 * DialTheme.slots[2]. If the service is not running, it goes back to Screen_0 instead.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (adgBanner != null) adgBanner.start();
		if (adgInterstitial != null) {
			if (adgInterstitial.isShow()) {
				adgInterstitial.dismiss();
			}
		}
		// 101 satisfies the currentScreenId >= 100 test in message 7; installing meterHandler
		// routes all later service and meter messages to this instance.
		Service_Pack.currentScreenId = 101;
		Service_Pack.uiHandler = meterHandler;
		// 画面の横幅を取得する
		int currentOrientation = getResources().getConfiguration().orientation;
		WindowManager wm = (WindowManager) getSystemService( WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay(); 
		int width = display.getWidth();

		if (Service_Pack.session != null) Service_Pack.session.saveLastScreen();
		if (Service_Pack.isRunning()) {
			Service_Pack.logScreenView(Screen_2.this, "Screen_2");
			Service_Pack.logEvent("Screen_2", (Service_Pack.standAlone ? "stand-alone Mode" : "active"), getString(ObdConfig.protocolCommands[Service_Pack.vehicleType].labelResId));
			if (GaugeTable.displayOptions[2].enabled) {
				FragmentManager fm = getSupportFragmentManager();
				MapFragment fragment = (MapFragment) fm.findFragmentByTag(
						"mapFragment_2");
				if (fragment == null) {
					Fragment newFragment = MapFragment.newInstance(2);
					newFragment.setRetainInstance(true);
					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.meter_id_map, newFragment, "mapFragment_2");
					// commitAllowingStateLoss is used here because onResume may run after the
					// state has been saved, where a plain commit would throw.
					ft.commitAllowingStateLoss();
					fm.executePendingTransactions();
				} else {
					fragment.applyMapSettings();
				}
			} else {
				FragmentManager fm = getSupportFragmentManager();
				MapFragment fragment = (MapFragment) fm.findFragmentByTag(
						"mapFragment_2");
				if (fragment != null) {
					FragmentTransaction ft = fm.beginTransaction();
					ft.remove(fragment);
					ft.commitAllowingStateLoss();
					fm.executePendingTransactions();
				}
				mapLayout.removeAllViewsInLayout();
				mapLayout.removeAllViews();
			}
			// Drops the previous meter views and compacts the slots, so a slot index matches its
			// meterIds entry before new views are created.
			meterLayout.removeAllViews();
			DialTheme.compactSlots(2);
			boolean add_info = false;
			for (int i = 0; i < DialTheme.slots[2].length; i++) {
				if (DialTheme.slots[2][i] == null) {
					continue;
				}
				int kind = DialTheme.slots[2][i].kind;
				int infoNum = DialTheme.slots[2][i].infoNum;
				int storedLeft = DialTheme.slots[2][i].left;
				int storedTop = DialTheme.slots[2][i].top;
				int meterWidth = DialTheme.slots[2][i].width;
				int meterHeight = DialTheme.slots[2][i].height;
				int mode = DialTheme.slots[2][i].mode;
				// screenWidth holds the screen width that was current when the slot was last laid out;
				// a different width means the orientation changed.
				int base = DialTheme.slots[2][i].screenWidth; // 画面幅を取り出します。
				int left;
				int top;
				// On a width change, only screenWidth is rewritten in the slot; the position fields
				// stay as stored, and the rotated position is computed into left and top for this
				// build only.
				if (base != width) {
					// 画面幅が変わった場合は配置を回転して再計算します。
					DialTheme.slots[2][i].screenWidth = width; // 新しい画面幅を記録します。
					if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
						if (kind != 1) {
							// Portrait, not a bar meter: the old top plus the height is mirrored from
							// the right. For example, width 720, storedTop = 100 and meterHeight = 200
							// give left = 420, and the old left (storedLeft) becomes the new top, both
							// clamped at zero.
							left = width - (storedTop + meterHeight);
							if (left < 0) left = 0; // オリジナルの位置を割るようなことはしない。
							top = storedLeft;
							if (top < 0) top = 0; // オリジナルの位置を割るようなことはしない。
						} else {
							// Bar meters (kind 1) rotate about their centre. For example, meterWidth =
							// 400 and meterHeight = 200 give dW = 200 and dH = 100, so top =
							// storedLeft + 100 and left = width - (storedTop + 100) - 200.
							int dW = meterWidth / 2;
							int dH = meterHeight / 2;
							top = storedLeft + dW - dH;
							left = width - (storedTop + dH) - dW;	
						}
					} else if (kind != 1) {
						// Landscape, not a bar meter: the old width base minus the old right edge
						// becomes the new top. For example, base 720, storedLeft = 100 and meterWidth
						// = 300 give top = 320, and the old top storedTop becomes left.
						top = base - (storedLeft + meterWidth);
						left = storedTop;
						if (left < 0) left = 0; // オリジナルの位置を割るようなことはしない。
						if (top < 0) top = 0; // オリジナルの位置を割るようなことはしない。
					} else {
						int dW = meterWidth / 2;
						int dH = meterHeight / 2;
						top = base - (storedLeft + dW) - dH;
						left = storedTop + dH - dW;
					}
				} else {
					// Unchanged width: storedLeft and storedTop are used directly as the left
					// and top positions.
					left = storedLeft;
					top = storedTop;
				}
				switch (kind) {
					case 0: {
						SurfaceView cv = new ZoomableSurfaceView(
								getApplicationContext(), meterHandler,
								infoNum, left, top, meterWidth, meterHeight, 2, i, mode);
						cv.setZOrderOnTop(true); 
						cv.setId(meterIds[i]); 
						cv.setVisibility(View.VISIBLE);
						int width_gl;
						int height_gl;
						// mode 1 fills the container, mode 2 gives a 1x1 view, and any other value
						// uses the stored size meterWidth by meterHeight. The same rule repeats for
						// kinds 1 and 2.
						if (mode == 1) {
							width_gl = FrameLayout.LayoutParams.FILL_PARENT;
							height_gl = FrameLayout.LayoutParams.FILL_PARENT;
						} else if (mode == 2) {
							width_gl = height_gl = 1;
						} else {
							width_gl = meterWidth;
							height_gl = meterHeight;
						}
						meterLayout.addView(cv, width_gl, height_gl);
						break;
					}
					case 1: {
						SurfaceView cv = new PannableSurfaceView(
								getApplicationContext(), meterHandler,
								infoNum, left, top, meterWidth, meterHeight, 2, i, mode);
						cv.setZOrderOnTop(true); 
						cv.setId(meterIds[i]); 
						cv.setVisibility(View.VISIBLE);
						int width_pn;
						int height_pn;
						if (mode == 1) {
							width_pn = FrameLayout.LayoutParams.FILL_PARENT;
							height_pn = FrameLayout.LayoutParams.FILL_PARENT;
						} else if (mode == 2) {
							width_pn = height_pn = 1;
						} else {
							width_pn = meterWidth;
							height_pn = meterHeight;
						}
						meterLayout.addView(cv, width_pn, height_pn);
						break;
					}
					case 2: {
						SurfaceView cv = new GaugeView(
								getApplicationContext(), meterHandler,
								infoNum, left, top, meterWidth, meterHeight, 2, i, mode);
						cv.setZOrderOnTop(true); 
						cv.setId(meterIds[i]); 
						cv.setVisibility(View.VISIBLE);
						int width_cg;
						int height_cg;
						if (mode == 1) {
							width_cg = FrameLayout.LayoutParams.FILL_PARENT;
							height_cg = FrameLayout.LayoutParams.FILL_PARENT;
						} else if (mode == 2) {
							width_cg = height_cg = 1;
						} else {
							width_cg = meterWidth;
							height_cg = meterHeight;
						}
						meterLayout.addView(cv, width_cg, height_cg);
						break;
					}
					// Kind 3 always fills the container whatever its mode, and it also receives
					// this activity and the map flag.
					case 3: {
						ImageView ip = new DoctorZoomView(
								getApplicationContext(), meterHandler, this,
								left, top, meterWidth, meterHeight, 2, i, mode,
								GaugeTable.displayOptions[2].enabled);
						ip.setImageResource(R.drawable.doctor_level_list);
						ip.setId(meterIds[i]); 
						ip.setVisibility(View.VISIBLE);
						// 画面全体に表示する
						meterLayout.addView(ip,
								FrameLayout.LayoutParams.FILL_PARENT, 
								FrameLayout.LayoutParams.FILL_PARENT);
						break;
					}
				}
				add_info = true;
			}
			// The placeholder appears only when no slot held a meter and no map is shown.
			if (add_info == false && !GaugeTable.displayOptions[2].enabled) { 
				View no_info_view = getLayoutInflater().inflate(R.layout.no_info, baseLayout, false);
				meterLayout.addView(no_info_view);

				TextView textScreenNo = (TextView) findViewById(R.id.textRow1);
				// Text sizes scale from ObdConfig.textSizes indexed by Service_Pack.fontSize:
				// 1.4 times for the first row and 0.75 times for all the others.
				textScreenNo.setText(textScreenNo.getText() + " 2");
				textScreenNo.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 1.4f);
				TextView textPidName2 = (TextView) findViewById(R.id.textRow2);
				textPidName2.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				TextView textPidName3 = (TextView) findViewById(R.id.textRow3);
				textPidName3.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				TextView textPidName41 = (TextView) findViewById(R.id.textRow41);
				textPidName41.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				TextView textPidName42 = (TextView) findViewById(R.id.textRow42);
				textPidName42.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				TextView textPidName43 = (TextView) findViewById(R.id.textRow43);
				textPidName43.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				TextView textPidName51 = (TextView) findViewById(R.id.textRow51);
				textPidName51.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				TextView textPidName52 = (TextView) findViewById(R.id.textRow52);
				textPidName52.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				TextView textPidName53 = (TextView) findViewById(R.id.textRow53);
				textPidName53.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				TextView textPidName61 = (TextView) findViewById(R.id.textRow61);
				textPidName61.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				TextView textPidName62 = (TextView) findViewById(R.id.textRow62);
				textPidName62.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				TextView textPidName63 = (TextView) findViewById(R.id.textRow63);
				textPidName63.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				TextView textPidName71 = (TextView) findViewById(R.id.textRow71);
				textPidName71.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				TextView textPidName72 = (TextView) findViewById(R.id.textRow72);
				textPidName72.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				TextView textPidName73 = (TextView) findViewById(R.id.textRow73);
				textPidName73.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				TextView textPidName81 = (TextView) findViewById(R.id.textRow81);
				textPidName81.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				TextView textPidName82 = (TextView) findViewById(R.id.textRow82);
				textPidName82.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				TextView textPidName83 = (TextView) findViewById(R.id.textRow83);
				textPidName83.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
			}
			// The GPS prompt runs only when checkLicense allows the screen. isActive is set
			// afterwards, so ads stay blocked until the whole rebuild has finished.
			if (checkLicense()) {
				showGpsDialog();
			}
			isActive = true;
		} else {
			// サービスが動作していない場合は、スタート画面へ
			Intent mainIntent = new Intent(getApplicationContext(), Screen_0.class);
			startActivity(mainIntent);
			finish();
		}
	}

	/**
	 * Returns true when the screen may proceed: licence states 0, 2 and 4 on an OBD1 session,
	 * where state 2 also starts a new check. States 1 and 3, any other OBD type, and unknown
	 * states return false. A null session returns false without posting anything. The posted
	 * licence messages run only after onResume has returned.
	 */
	private boolean checkLicense() {
		if (Service_Pack.session != null) {
			if(Service_Pack.session.getObdType().equals("OBD1")) {
				switch(Service_Pack.session.getLicenseState()) {
					case 0:
						return true;
					case 1:
						meterHandler.obtainMessage(3, 0, -1).sendToTarget();
						break;
					case 2:
						Service_Pack.session.checkLicense();
						return true;
					case 3:
						Service_Pack.session.checkLicense();
						meterHandler.obtainMessage(3, 1, -1).sendToTarget();
						break;
					case 4:
						return true;
					default:
						break;
				}
			} else {
				meterHandler.obtainMessage(3, 0, -1).sendToTarget();
			}
		}
		return false;
	}

	/**
	 * Prompts only when the map is shown, there is no GPS fix and no location manager exists, and
	 * only if starting location updates fails.
	 */
	private void showGpsDialog() {
		// Create a confirm dialog.
		if (GaugeTable.displayOptions[2].enabled && !Service_Pack.gpsDialogShown && Service_Pack.locationManager == null) {
			if (Service_Pack.startLocationUpdates()) {
			} else {
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);

				// 表示するタイトルを設定します。
				alertDlg.setTitle(R.string.dialog_GPS_ON_title);
				// 表示するメッセージを設定します。
				alertDlg.setMessage(R.string.dialog_GPS_ON_text);
				// キャンセル可能にします。
				alertDlg.setCancelable(true);

				alertDlg.setIcon(android.R.drawable.ic_menu_mylocation);

				alertDlg.setPositiveButton(R.string.dialog_GPS_ON_button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
							}
						});
				alertDlg.setNegativeButton(R.string.dialog_GPS_ON_button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								// Declining sets gpsDialogShown so the !gpsDialogShown test above skips
								// the prompt on later resumes.
								Service_Pack.gpsDialogShown = true;
							}
						});

				// 設定したアラートダイアログを表示します。
				alertDlg.create().show();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Clears isActive so a pending ad message cannot show an interstitial while the screen is
	 * stopped.
	 */
	@Override
	public void onStop() {
		isActive = false;
		super.onStop();
		clearState();
	}

}
