/*
 * Runs dashboard screen number 4. On every resume it rebuilds the meter views from
 * DialTheme.slots[4], adds or removes a map fragment, and for sessions that are not genuine it
 * runs banner, interstitial and video ads. Meter views, the ad timer and other classes report back
 * through the handler, which onResume publishes as Service_Pack.uiHandler. That handler moves
 * between screens, routes license results, suspends or resumes the other meters, and decides when
 * an ad may appear. Ad timing is shared with the rest of the app through
 * Service_Pack.nextAdTime and Service_Pack.pendingWarning, and the resumed flag limits ad
 * display to the time this screen is in front.
 */
package com.welteza.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
 * A long press opens the meter menu to add or edit a meter, and a confirmed single tap moves to
 * the next screen.
 */
public class Screen_4 extends FragmentActivity {
	/**
	 * View ids for the meter slots, indexed by slot position; DialTheme.slots[4] must have at most
	 * ten entries, or the id lookups in onResume, pauseMeters, stopOtherMeters and
	 * startOtherMeters go out of bounds.
	 */
	private final int[] meterIds = {
			R.id.meter_id_0, R.id.meter_id_1,R.id.meter_id_2,R.id.meter_id_3,R.id.meter_id_4,
			R.id.meter_id_5,R.id.meter_id_6,R.id.meter_id_7,R.id.meter_id_8,R.id.meter_id_9
	};
	private GestureDetector gestureDetector;

	/**
	 * The background goes on baseLayout, and the map and meter containers sit inside it; onDestroy
	 * sets all three to null.
	 */
	private FrameLayout baseLayout=null;
	private FrameLayout mapLayout=null;
	private FrameLayout meterLayout =null;
	/**
	 * Banner container; onCreate sets it to null when no banner is shown, so code that can run
	 * without a banner checks for null first.
	 */
	private FrameLayout adgLayout =null;

	// AdGeneration（バナー）
	private ADG adg = null;
	private ADGInterstitial interstitial = null;
	// VAMP（動画）
	private VAMP vamp = null;
	private VAMPConfiguration vampConfig = null;
	/**
	 * True while the fallback banner image and its click listener are installed, so onReceiveAd
	 * knows it must remove them.
	 */
	private boolean adFailed = false; // 広告読み込み失敗フラグ（バナー用）
	/**
	 * Set only at the end of a successful onResume and cleared in onPause, onStop and onDestroy;
	 * handler case 7 shows ads only while it is true.
	 */
	private boolean resumed = false;

	/** ライセンス状態の確認（true：表示を続行） */
	private boolean checkLicenseState() {
		// With no session the method returns false and posts no message, so the caller skips the
		// GPS prompt.
		if(Service_Pack.session!=null){
			Message msg;
			// Only OBD1 sessions are checked by license state; any other OBD type is always sent
			// to the license-NG screen.
			if (Service_Pack.session.getObdType().equals("OBD1")) {
				// States 0 and 4 continue; state 2 re-checks the license and continues; state 1
				// leads to the NG screen; state 3 re-checks and asks for a new key; any other
				// value stops without a message.
				switch (Service_Pack.session.getLicenseState()){
					case 0:
						return true;
					case 1:
						// ライセンスNG画面へ
						msg = handler.obtainMessage(3, 0, -1);
						break;
					case 2:
						Service_Pack.session.checkLicense();
						return true;
					case 3:
						Service_Pack.session.checkLicense();
						// ライセンスキー入力画面へ
						msg = handler.obtainMessage(3, 1, -1);
						break;
					case 4:
						return true;
					default:
						return false;
				}
			} else {
				msg = handler.obtainMessage(3, 0, -1);
			}
			// The screen change is posted through the handler rather than done here, so it runs on
			// a later pass of the main loop, after onResume has returned.
			msg.sendToTarget();
		}
		// Returns false also after a message was posted, so the GPS prompt is never shown on top
		// of a license screen.
		return false;
	}

	/** 地図表示時、位置情報が無効ならGPS設定を促す */
	private void confirmGpsOn() {
		// Because of short-circuit evaluation, startLocationUpdates is tried only when the map is
		// shown, there is no fix and no location manager exists; the dialog appears only if that
		// attempt returns false.
		if(GaugeTable.displayOptions[4].enabled && !Service_Pack.gpsDialogShown && Service_Pack.locationManager == null
				&& !Service_Pack.startLocationUpdates()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_GPS_ON_title);
			builder.setMessage(R.string.dialog_GPS_ON_text);
			builder.setCancelable(true);
			builder.setIcon(android.R.drawable.ic_menu_mylocation);
			builder.setPositiveButton(R.string.dialog_GPS_ON_button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// GPS ONにする
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			});
			builder.setNegativeButton(R.string.dialog_GPS_ON_button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// Cancel sets gpsDialogShown to true, so the first test above fails on later
					// resumes and the prompt is not repeated.
					Service_Pack.gpsDialogShown=true;
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/*---------------------------------------------------------------------------*
	 |                                                                           |
	 |      画面タッチ制御                                                        |
	 |                                                                           |
	 *---------------------------------------------------------------------------*/
	/** コールバック：ジェスチャーリスナ */
	private GestureDetector.SimpleOnGestureListener gestureListener
		= new GestureDetector.SimpleOnGestureListener() {
		// Returning true from onDown makes the detector keep tracking the gesture, which long
		// press and confirmed single tap need; onTouchEvent returns this result, so the activity
		// consumes the touches.
		@Override
  		public boolean onDown(MotionEvent e) {
	    	return true;
	    }
	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	    	return true;
	    }
		@Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true;
	    }
	    @Override
		public void onShowPress(MotionEvent e) {
	    }
	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
	    	return true;
	    }
	    @Override
	    public void onLongPress(MotionEvent e) {
	    	int inx=0;
	    	// Searches for the first empty slot; if every slot is filled, inx ends equal to the
	    	// array length.
	    	for(inx=0;inx<DialTheme.slots[4].length;inx++){
        		if(DialTheme.slots[4][inx]==null){
            		break;
            	}
        	}
        	if(inx<DialTheme.slots[4].length){	//配置可能
        		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    			Display disp = wm.getDefaultDisplay();
    	        int screenWidth = disp.getWidth();
    	        int screenHeight = disp.getHeight();
    	        // The new meter is half the shorter screen side, at least 160 px; for example
    	        // 1080x1920 gives 540, while 240x320 gives 120, which is raised to 160.
    	        int meter_size=(screenWidth>screenHeight)?screenHeight/2:screenWidth/2;
    	        if(meter_size<160) meter_size=160;
                // Centers the meter on the touch point and clamps only the left and top edges to
                // zero; the right and bottom edges are not clamped.
                int meter_x=(int)e.getX()-meter_size/2;
				int meter_y=(int)e.getY()-meter_size/2;
				if(meter_x<0) meter_x=0;
				if(meter_y<0) meter_y=0;
                Intent intent = new Intent(getApplicationContext(), Menu_Main2.class);
		        intent.putExtra("screen_num", 4);
				intent.putExtra("meter_layout_num", 4);
				intent.putExtra("meter_layout_inx", inx);
				intent.putExtra("meter_x", meter_x);
				intent.putExtra("meter_y", meter_y);
				intent.putExtra("meter_w", meter_size);
				intent.putExtra("meter_h", meter_size);
				intent.putExtra("meter_mode",0);
				intent.putExtra("screen_width",screenWidth);
				// Item 22 is added only when no slot has kind 3, and 24 is always last; with no
				// kind 3 meter the list becomes 23,25,27,28,30,15,16,17,22,24.
				String menu_id="23,25,27,28,30,15,16,17";
		    	boolean flag=false;
		    	for(int inx2=0;inx2<DialTheme.slots[4].length;inx2++){
	        		if(DialTheme.slots[4][inx2]!=null){
	        			if(DialTheme.slots[4][inx2].kind==3){
	        				flag=true;
	        				break;
	        			}
	            	}
	        	}
		    	if(flag==false){
		    		menu_id += "," + 22;
		    	}
		    	menu_id += ","+24;
				intent.putExtra("menu_id", menu_id);
				startActivity(intent);
            } else {	//全部配置済み
                // When every slot is used, the menu opens with a different item list and without
                // any position or size extras.
                Intent intent = new Intent(getApplicationContext(), Menu_Main2.class);
		        intent.putExtra("screen_num", 4);
                intent.putExtra("menu_id", "23,25,27,28,30,2,3,4,5,6,7,8,9,10,26,11");
				startActivity(intent);
	        }
	    }
	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent e) {
			// Taps are ignored while the service is paused; if only one screen is configured, the
			// tap does nothing.
			if(!Service_Pack.pageLock){
				if(Service_Pack.getScreenCount()>1){
					// 画面遷移
			        Intent intent = new Intent(getApplicationContext(), Service_Pack.selectScreenClass());
					startActivity(intent);
					// This screen finishes after starting the next one, so screens do not pile up
					// on the back stack.
					Screen_4.this.finish();
				}
			}
			return true;
	    }
	};

	/*---------------------------------------------------------------------------*
	 |                                                                           |
	 |      ハンドラ処理（本体、メーター描画クラス）                              |
	 |                                                                           |
	 *---------------------------------------------------------------------------*/

	/** 各クラスからの割り込み（本体クラスへ） */
	private Handler handler = new Handler() {
	    @SuppressWarnings("unchecked")
	    @Override
		public void handleMessage(Message msg) {
	    	Intent intent;
			// msg.what names the kind of request and arg1 names the action; unknown values of
			// either fall through and do nothing.
			switch(msg.what){
			    case 0:	//メニュー画面遷移（各画面からの要求）
			    	switch(msg.arg1){
			    		case 0:	// 前画面へ戻る
			    			finish();
			    			break;
			    		case 1:	// 次画面へ進む
				            intent = new Intent(getApplicationContext(), Service_Pack.selectScreenClass());
					        startActivity(intent);
					        finish();
			        		break;
			    		case 2:	// メニュー画面へ遷移
			    			if(msg.obj!=null){
								// obj is cast to an Activity class without any check, so a sender
								// must put a Class in obj; a null obj leaves the screen as it is.
								intent = new Intent(getApplicationContext(), (Class<Activity>)msg.obj);
								startActivity(intent);
								finish();	//おいとまします
			    			}
			    			break;
			    	}
			    	break;
			    case 3:	//ライセンス処理（各画面からの要求）
			    	switch(msg.arg1){
						case 0:
							// The service is stopped before the license-NG screen opens, and this
							// screen then finishes.
							stopService(new Intent(getApplicationContext(), Service_Pack.class));
							intent = new Intent(getApplicationContext(), Menu_License_NG.class);
							Screen_4.this.startActivity(intent);
							Screen_4.this.finish();	//おいとまします
							break;
						case 1:
							//新しいライセンスキーを入力させる。
							intent = new Intent(getApplicationContext(), Menu_License_Request.class);
							Screen_4.this.startActivity(intent);
							break;
					}
			    	break;
			    case 4:	//メーター割り込み（各メータークラスからの要求）
			    	// arg2 is the slot index of the meter that sent the message: arg1 0 suspends
			    	// every other meter, and arg1 1 resumes them.
			    	switch(msg.arg1){
			    		case 0:		//現在のメーター以外を休止させる（start)
			    			startOtherMeters(msg.arg2);
			    			break;
			    		case 1:		//現在のメーター以外を始動させる（stop）
			    			stopOtherMeters(msg.arg2);
			    			break;
			    	}
			    	break;
			    case 5: //メニュー画面遷移（LongPress）
			    	// The menu id string must be in obj, and arg2 must index a filled slot, or
			    	// reading the slot fields fails.
			    	if(msg.obj==null) break;
			    	switch(msg.arg1){
			    		case 0:
			    		case 1:
			    		case 2:
			    		case 3:
			    			intent = new Intent(getApplicationContext(), Menu_Main2.class);
			    			// Each extra is filled from the slot field shown, in the order infoNum,
			    			// left, top, width, height, mode, screenWidth.
			    			intent.putExtra("screen_num", DialTheme.slots[4][msg.arg2].infoNum);
			    			intent.putExtra("meter_layout_num", 4);
							intent.putExtra("meter_layout_inx", msg.arg2);
							intent.putExtra("meter_x", DialTheme.slots[4][msg.arg2].left);
							intent.putExtra("meter_y", DialTheme.slots[4][msg.arg2].top);
							intent.putExtra("meter_w", DialTheme.slots[4][msg.arg2].width);
							intent.putExtra("meter_h", DialTheme.slots[4][msg.arg2].height);
							intent.putExtra("meter_mode", DialTheme.slots[4][msg.arg2].mode);
							intent.putExtra("screen_width", DialTheme.slots[4][msg.arg2].screenWidth);
							intent.putExtra("menu_id", (String)msg.obj);
							startActivity(intent);
							break;
			    	}
			    	break;
				case 7: // 広告表示（タイマーハンドラーからの要求）
					switch (msg.arg1) {
						case 0: // 広告を表示（タイマーハンドラーからの要求）
							// Every gate must pass: screen in front, currentScreenId at least 100,
							// no pending warning, and the current time past
							// Service_Pack.nextAdTime.
							if (resumed) {
								if (Service_Pack.currentScreenId >= 100) {
									if (!Service_Pack.pendingWarning){
										if(System.currentTimeMillis() >= Service_Pack.nextAdTime) {
											// The interstitial is preferred when one is loaded;
											// the video ad is tried only when no interstitial is
											// ready.
											if (interstitial != null && interstitial.isReady()) {
												interstitial.show();
												// Showing at time t blocks the next show until
												// t+450000 ms (7.5 minutes), and pendingWarning
												// stays true until something else clears it.
												Service_Pack.nextAdTime = System.currentTimeMillis() + 450000L;
												Service_Pack.pendingWarning = true;
											} else if (vamp != null) {
												// For the video path the same timing fields are set
												// in vampListener.onOpen, not here.
												if (vamp.isReady()) vamp.show();
											}
										}
									}
								}
							}
							break;
						case 1: // 広告を削除（タイマーハンドラーからの要求）
							if (interstitial != null) {
								// Only an interstitial that is on screen is dismissed.
								if (interstitial.isShow()) interstitial.dismiss();
							}
							break;
					}
					break;
			}
		}
	};
	/**
	 * Retry delay of 60000 ms, used for ad failures other than a communication error or a filler.
	 */
	private static final long RETRY_INTERVAL = 60*1000;    // ミリ秒

	/*---------------------------------------------------------------------------*
	 |                                                                           |
	 |      広告リスナー（バナー）                                                |
	 |                                                                           |
	 *---------------------------------------------------------------------------*/
	/** コールバック：ADGリスナー */
	private final ADGListener adListener = new ADGListener() {
		/** 広告クリック */
		@Override
		public void onClickAd() {
		}

		/** 広告受信失敗 */
		@Override
		public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
			// On failure a fallback image is shown in the banner area and made clickable, and it
			// stays until an ad is received.
			adFailed = true;            // 広告読み込み失敗フラグセット
			adgLayout.setBackgroundResource(R.drawable.ad_banner_image);
			adgLayout.setOnClickListener(adClickListener);
			// リトライ（通信エラー・フィラー受信時は短い間隔）
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Communication errors and fillers retry after 1 s; every other error
						// waits RETRY_INTERVAL.
						if(errorCode==ADGConsts.ADGErrorCode.COMMUNICATION_ERROR
								|| errorCode==ADGConsts.ADGErrorCode.RECEIVED_FILLER){
							Thread.sleep(1000);
						}else{
							Thread.sleep(RETRY_INTERVAL);
						}
						// No retry happens once the service has stopped or the banner has been
						// dropped; an interruption is swallowed and simply ends the retry.
						if (Service_Pack.running) {
							if (adg != null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (resumed) adg.start();
									}
								});
							}
						}
					} catch (Exception e1) {}
				}
			}).start();
		}

		/** 広告受信成功 */
		@Override
		public void onReceiveAd() {
			// The fallback is removed only when a failure installed it, so a normal success does
			// not reset the background.
			if (adFailed) {
				// 代替バナー画像を消去
				adgLayout.setBackgroundResource(0);
				adgLayout.setOnClickListener(null);
			}
			adFailed = false;
			// Service_Pack.adShown is a shared flag, and every ad type sets it when an ad arrives.
			Service_Pack.adShown=true;
		}
	};
	/** コールバック：広告クリック */
	private final View.OnClickListener adClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The view check keeps the listener acting only for the banner container, and it opens
			// the store page from a string resource.
			if (v == adgLayout) {
				Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_welteza_url)));
				startActivity(intent);
			}
		}
	};

	/*---------------------------------------------------------------------------*
	 |                                                                           |
	 |      広告リスナー（動画）                                                  |
	 |                                                                           |
	 *---------------------------------------------------------------------------*/
	/** コールバック：VAMP AdvancedListener */
	private final AdvancedListener advancedListener = new AdvancedListener() {
		/** 広告リクエスト開始 */
		@Override
		public void onLoadStart(String s, String s1) {
		}

		/** 広告リクエスト結果（受信成功／受信失敗） */
		@Override
		public void onLoadResult(String s, boolean b, String s1, String s2) {
		}
	};

	/** コールバック：VAMPリスナー（インセンティブのみ） */
	private final VAMPListener vampListener = new VAMPListener() {
		/** 広告クローズ（動画プレイヤー）後のコールバック
		 *   プレイヤーが閉じれば広告自体も閉じられているので、次のロードを開始 */
		@Override
		public void onClose(String s, String s1, boolean reward) {
			// A rewarded close pushes the next ad 1200000 ms (20 minutes) ahead; onComplete writes
			// 15 minutes to the same field, so the callback that runs last wins.
			if (reward) {
				Service_Pack.nextAdTime=System.currentTimeMillis() + 1200000L;
			}
			if (Service_Pack.running) {
				// A new video is loaded right after close, so one is ready for the next timer
				// request.
				if(vamp!=null) vamp.load();
			}
		}

		/** 広告完了（動画の再生が完了し、報酬が確定したタイミング） */
		@Override
		public void onComplete(String s, String s1) {
			// バナーを非表示に
			if (adgLayout != null) {
				// After a completed video the banner is hidden for the rest of this screen's life,
				// because only onCreate sets it visible.
				adgLayout.setVisibility(View.GONE);
			}
			// 900000 ms, so no further ad is shown for 15 minutes.
			Service_Pack.nextAdTime=System.currentTimeMillis() + 900000L;
		}

		/** 広告有効期限切れ（新たな広告をロード） */
		@Override
		public void onExpired(String s) {
			if (Service_Pack.running) {
				if(vamp!=null) vamp.load();
			}
		}

		/** 広告ロード失敗 */
		@Override
		public void onFailedToLoad(VAMPError vampError, String s) {
			// リトライ
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Video load failures always wait the full RETRY_INTERVAL, whatever the
						// error, then reload on the UI thread if the service still runs.
						Thread.sleep(RETRY_INTERVAL);
						if (Service_Pack.running) {
							if (vamp != null) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (vamp != null) vamp.load();
										}
									});
							}
						}
					} catch (Exception e1) {}
				}
			}).start();
		}

		/** 広告表示失敗 */
		@Override
		public void onFailedToShow(VAMPError vampError, String s) {
		}

		/** 広告オープン */
		@Override
		public void onOpen(String s, String s1) {
			// Matches the interstitial path in the handler: next show no sooner than 7.5 minutes,
			// and pendingWarning blocks further shows.
			Service_Pack.nextAdTime=System.currentTimeMillis() + 450000L;
			Service_Pack.pendingWarning = true;
		}

		/** 広告受信完了 */
		@Override
		public void onReceive(String s, String s1) {
			Service_Pack.adShown=true;
		}
	};

	/** コールバック：ADGInterstitialListener（インタースティシャル） */
	private final ADGInterstitialListener interstitialListener = new ADGInterstitialListener() {
		/** 広告クローズ　*/
		@Override
		public void onCloseInterstitial() {
			if (Service_Pack.running) {
				// The next interstitial is preloaded on close, so isReady can be true when the
				// timer next asks.
				if(interstitial!=null) interstitial.preload(); // プレ・ロード
			}
		}

		/** 広告受信失敗 */
		@Override
		public void onFailedToReceiveAd(final ADGConsts.ADGErrorCode errorCode) {
			// Uses the same retry policy as the banner: 1 s for a communication error or filler,
			// otherwise RETRY_INTERVAL, and then preload on the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if(errorCode==ADGConsts.ADGErrorCode.COMMUNICATION_ERROR
								|| errorCode==ADGConsts.ADGErrorCode.RECEIVED_FILLER){
							Thread.sleep(1000);
						}else{
							Thread.sleep(RETRY_INTERVAL);
						}
						if (Service_Pack.running) {
							if (interstitial != null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (interstitial != null) interstitial.preload();
									}
								});
							}
						}
					} catch (Exception e1) {}
				}
			}).start();
		}

		/** 広告受信完了 */
		@Override
		public void onReceiveAd() {
			Service_Pack.adShown=true;
		}

		/** 広告クリック　*/
		@Override
		public void onClickAd() {
			// バナーを非表示に
			if (adgLayout != null) adgLayout.setVisibility(View.GONE);
			Service_Pack.nextAdTime=System.currentTimeMillis() + 900000L;
		}
	};

	/*---------------------------------------------------------------------------*
	 |                                                                           |
	 |      画面制御                                                              |
	 |                                                                           |
	 *---------------------------------------------------------------------------*/
	void pauseMeters() {
		// Stops drawing on every placed meter, casting the view found by the slot's id to the
		// class for its kind; a missing view is skipped, for example before onResume has built
		// them.
		for (int inx = 0; inx < DialTheme.slots[4].length; inx++) {
			if (DialTheme.slots[4][inx] != null) {
				switch (DialTheme.slots[4][inx].kind) {
					case 3:
						DoctorZoomView dv = (DoctorZoomView) findViewById(meterIds[inx]);
						if (dv != null) {
							dv.saveState();
						}
						break;
					case 2:
						GaugeView mt = (GaugeView) findViewById(meterIds[inx]);
						if (mt != null) {
							mt.saveState();
						}
						break;
					case 1:
						PannableSurfaceView mv = (PannableSurfaceView) findViewById(meterIds[inx]);
						if (mv != null) {
							mv.saveViewState();
						}
						break;
					case 0:
						ZoomableSurfaceView zv = (ZoomableSurfaceView) findViewById(meterIds[inx]);
						if (zv != null) {
							zv.saveTileState();
						}
						break;
				}
			}
		}
	}

	/**
	 * Resumes drawing on every placed meter except slot inx; handler message 4 with arg1 1 calls
	 * this.
	 */
	void stopOtherMeters(int inx){
		for(int next=0;next<DialTheme.slots[4].length;next++){
        	if(DialTheme.slots[4][next]!=null){
        		switch(DialTheme.slots[4][next].kind){
        		case 0:	//Text
        		{
        			ZoomableSurfaceView zv = (ZoomableSurfaceView)findViewById(meterIds[next]);
        			if(zv!=null){
        				if(next!=inx) zv.enterActualSize();
        			}
        			break;
        		}
        		case 1:	//Meter
        		{
        			PannableSurfaceView mv = (PannableSurfaceView)findViewById(meterIds[next]);
        			if(mv!=null){
        				if(next!=inx) mv.zoomToOverview();
        			}
        			break;
        		}
        		case 2:	//Twin
        		{
        			GaugeView mt = (GaugeView)findViewById(meterIds[next]);
        			if(mt!=null){
        				if(next!=inx) mt.showActualSize();
        			}
        			break;
        		}
        		case 3:	//Doctor
        		{
        			DoctorZoomView dv = (DoctorZoomView)findViewById(meterIds[next]);
        			if(dv!=null){
        				if(next!=inx) dv.showOriginalSize();
        			}
        			break;
        		}
        		}
        	}
		}
	}

	/**
	 * Suspends drawing on every placed meter except slot inx, so the requesting meter runs alone;
	 * handler message 4 with arg1 0 calls this.
	 */
	void startOtherMeters(int inx){
		for(int next=0;next<DialTheme.slots[4].length;next++){
        	if(DialTheme.slots[4][next]!=null){
        		switch(DialTheme.slots[4][next].kind){
        		case 0:	//Text
        		{
        			ZoomableSurfaceView zv = (ZoomableSurfaceView)findViewById(meterIds[next]);
        			if(zv!=null){
        				if(next!=inx) zv.restoreTileState();
        			}
				break;
        		}
        		case 1: //Meter
        		{
        			PannableSurfaceView mv = (PannableSurfaceView)findViewById(meterIds[next]);
        			if(mv!=null){
        				if(next!=inx) mv.restoreSavedViewSilently();
        			}
				break;
        		}
        		case 2: //Twin
        		{
        			GaugeView mt = (GaugeView)findViewById(meterIds[next]);
        			if(mt!=null){
        				if(next!=inx) mt.restoreWithoutNotify();
        			}
				break;
        		}
        		case 3: //Doctor
        		{
        			DoctorZoomView dv = (DoctorZoomView)findViewById(meterIds[next]);
        			if(dv!=null){
        				if(next!=inx) dv.restoreSavedLayout();
        			}
				break;
        		}
        		}
        	}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installs CrashHandler as the default handler for uncaught exceptions on all threads.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(),Screen_4.this));
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature must come before setContentView, because Android rejects a feature
		// request once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

  		gestureDetector = new GestureDetector(getApplicationContext(), gestureListener);
		//	画面クリアする
	    setContentView(R.layout.screen_main);

		baseLayout=(FrameLayout)findViewById(R.id.meter_id_base);
		mapLayout=(FrameLayout)findViewById(R.id.meter_id_map);
		meterLayout =(FrameLayout)findViewById(R.id.meter_id_meter);
		// The background bitmap is optional; without it the layout keeps its own background.
		if(GaugeTable.colorSchemes[4].backgroundImage!=null) {
			baseLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), GaugeTable.colorSchemes[4].backgroundImage));
		}
// region 広告----
		adgLayout= (FrameLayout) findViewById(R.id.adgView);
		// Since && binds tighter than ||, the banner is hidden when the session is genuine, or
		// whenever Service_Pack.ended is true whatever the session; adg then stays null, and the
		// lifecycle methods skip it.
		if (Service_Pack.session != null && Service_Pack.session.isGenuine || Service_Pack.ended) {
			adgLayout.setVisibility(View.GONE);
			adgLayout = null;
			adg = null;
		} else {
			adgLayout.setVisibility(View.VISIBLE);
			// Audience Network is initialized once, before the ADG banner is created.
			if(!AudienceNetworkAds.isInitialized(getApplicationContext())) AudienceNetworkAds.initialize(getApplicationContext());
			adg = new ADG(this);
			adg.setLocationId("ADG_BANNER_LOCATION_ID");
			adg.setAdFrameSize(ADG.AdFrameSize.SP);// 320×50(dp)
			adg.setAdListener(adListener);
			adg.setEnableSound(false);
			adgLayout.addView(adg);
		}
		// Video and interstitial ads need only a non-null session that is not genuine, and
		// Service_Pack.ended does not affect them.
		if (Service_Pack.session != null && !Service_Pack.session.isGenuine){
			vamp = VAMP.getVampInstance(this, "VAMP_PLACEMENT_ID");
			vamp.setVAMPListener(vampListener);
			vamp.setAdvancedListener(advancedListener);
			vampConfig = VAMPConfiguration.getInstance();
			vampConfig.setPlayerCancelable(true);
			// The load starts right away, so a video can be ready when the ad timer first asks.
			vamp.load();
		}
		if(Service_Pack.session!=null && !Service_Pack.session.isGenuine) {
			interstitial = new ADGInterstitial(this);
			interstitial.setLocationId("ADG_INTERSTITIAL_LOCATION_ID");// InterstitialID
			interstitial.setEnableSound(false);
			interstitial.setCloseButtonType(2);
			interstitial.setAdListener(interstitialListener);
			interstitial.preload();
		}
// endregion 広告----

		if(GaugeTable.displayOptions[4].enabled){
			// 地図
			FragmentManager fm=getSupportFragmentManager();
			// An existing fragment is found by its tag and has its settings reapplied; otherwise a
			// new one is created and retained across configuration changes.
			MapFragment mapFragment = (MapFragment)fm.findFragmentByTag("mapFragment_4");
			if (mapFragment == null) {
				Fragment fragment = MapFragment.newInstance(4);
				fragment.setRetainInstance(true);
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.meter_id_map, fragment, "mapFragment_4");
				ft.commit();
				fm.executePendingTransactions();
			} else {
				mapFragment.applyMapSettings();
			}
		}else{
			FragmentManager fm=getSupportFragmentManager();
			// When the map is off, any fragment still attached is removed and the map container is
			// emptied.
			MapFragment mapFragment = (MapFragment)fm.findFragmentByTag("mapFragment_4");
			if(mapFragment!=null){
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(mapFragment);
				ft.commit();
				fm.executePendingTransactions();
			}
			mapLayout.removeAllViewsInLayout();
			mapLayout.removeAllViews();
		}
	}

	@Override
  	public boolean onTouchEvent(MotionEvent event){
		// Every touch on the activity goes to the gesture detector, whose listener chooses between
		// long press and single tap.
		return gestureDetector.onTouchEvent(event);
   	}

	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
  	public void onRestart() {
		super.onRestart();
  	}

	@Override
    public void onResume() {
    	super.onResume();
		// The banner is started on every resume and paused in onPause, so it refreshes only while
		// this screen is in front.
		if(adg!=null) adg.start();
		if(interstitial!=null){
			// An interstitial still on screen when the user comes back is dismissed.
			if(interstitial.isShow()){
				interstitial.dismiss();
			}
		}
		// 103 passes the currentScreenId >= 100 test in handler case 7.
		Service_Pack.currentScreenId=103;
		// From here on, meters and timers reach this activity through Service_Pack.uiHandler.
		Service_Pack.uiHandler = handler;		//リスナーセット
		if(Service_Pack.session!=null) Service_Pack.session.saveLastScreen();
    	// If the service is not running, the screen cannot work, so control moves to Screen_0
    	// instead.
    	if(Service_Pack.isRunning()){
			Service_Pack.logScreenView(Screen_4.this, "Screen_4");
			Service_Pack.logEvent("Screen_4",Service_Pack.standAlone?"stand-alone Mode":"active",getString(ObdConfig.protocolCommands[Service_Pack.vehicleType].labelResId));

        	Configuration config = this.getResources().getConfiguration();
        	int next=config.orientation;
    	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	    Display disp = wm.getDefaultDisplay();
    	    int screenWidth = disp.getWidth();

			// The map setup from onCreate is repeated, because showMap may have changed while this
			// screen was in the background.
			if(GaugeTable.displayOptions[4].enabled){
				// 地図
				FragmentManager fm=getSupportFragmentManager();
				MapFragment mapFragment = (MapFragment)fm.findFragmentByTag("mapFragment_4");
				if (mapFragment == null) {
					Fragment fragment = MapFragment.newInstance(4);
					fragment.setRetainInstance(true);
					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.meter_id_map, fragment, "mapFragment_4");
					ft.commitAllowingStateLoss();
					fm.executePendingTransactions();
				} else {
					mapFragment.applyMapSettings();
				}
			}else{
				FragmentManager fm=getSupportFragmentManager();
				MapFragment mapFragment = (MapFragment)fm.findFragmentByTag("mapFragment_4");
				if(mapFragment!=null){
					FragmentTransaction ft = fm.beginTransaction();
					ft.remove(mapFragment);
					ft.commitAllowingStateLoss();
					fm.executePendingTransactions();
				}
				mapLayout.removeAllViewsInLayout();
				mapLayout.removeAllViews();
			}
			// Meter views are rebuilt from scratch on each resume, after compactSlots(4) has
			// updated the slots.
			meterLayout.removeAllViews();
        	int add_base=0;
        	DialTheme.compactSlots(4);
			for(int inx=0;inx<DialTheme.slots[4].length;inx++){
	    	    if(DialTheme.slots[4][inx]!=null){
		    	    int kind=DialTheme.slots[4][inx].kind;
			        // infoNum is passed to the views unchanged and takes no part in the rotation
			        // below.
			        int infoNum=DialTheme.slots[4][inx].infoNum;	//mapLayoutでは使用しない
					int left=DialTheme.slots[4][inx].left;
					int top=DialTheme.slots[4][inx].top;
					int width=DialTheme.slots[4][inx].width;
					int height=DialTheme.slots[4][inx].height;
					int mode=DialTheme.slots[4][inx].mode;
					int oldScreenWidth=DialTheme.slots[4][inx].screenWidth;
					// 画面幅が変わった場合は配置を回転させる
					if(oldScreenWidth!=screenWidth){
						DialTheme.slots[4][inx].screenWidth=screenWidth;	//アップデート
						if(next==Configuration.ORIENTATION_PORTRAIT){
							if(kind!=1){
								// Portrait, kind other than 1, with screenWidth 1080, left 100, top
								// 200 and height 300: temp is 1080-500=580, so top becomes 100
								// and left becomes 580; negative results are clamped to 0.
								int temp=screenWidth-(top+height);
								top=(left>=0)?left:0;
								left=(temp>=0)?temp:0;
							}else{	//kind==1
								//中心点は同じ
								int a=width/2;
								int b=height/2;
								int temp=screenWidth-(top+b)-a;
								top=left+a-b;
								left=temp;
							}
						}else{
							if(kind!=1){
								// Landscape, kind other than 1, with oldScreenWidth 1080, left 580,
								// width 300 and top 100: temp is 1080-880=200, so left becomes 100
								// and top becomes 200, which undoes the portrait example when width
								// equals height.
								int temp=oldScreenWidth-(left+width);//高さ
								left=(top>0)?top:0;
								top=temp;
								if(top<0) top=0;
							}else{	//kind==1
								//中心点は同じ
								int a=width/2;
								int b=height/2;
								int temp=oldScreenWidth-(left+a)-b;
								left=top+b-a;
								top=temp;
							}
						}
					}
		    	    switch (kind){
				        case 1:
				        {
							PannableSurfaceView tmv = new PannableSurfaceView(getApplicationContext(), handler, infoNum, left, top, width,height, 4, inx,mode);
							// Each surface is put on top in Z order so it draws above the map and
							// the background.
							tmv.setZOrderOnTop(true);
							// The id comes from meterIds by slot index, which is how pauseMeters
							// and the suspend and resume methods find this view again.
							tmv.setId(meterIds[inx]);
							tmv.setVisibility(SurfaceView.VISIBLE);
						    int w,h;
						    // mode 1 fills the container, mode 2 uses a 1x1 view, and any other
						    // mode is width by height pixels.
						    if (mode==1) {w=ViewGroup.LayoutParams.MATCH_PARENT;h=ViewGroup.LayoutParams.MATCH_PARENT;}
						    else if (mode==2) {w=1;h=1;}
						    else {w=width;h=height;}
							meterLayout.addView(tmv,w,h);
				        	break;
				        }
				        case 2: {
							GaugeView tmt = new GaugeView(getApplicationContext(), handler, infoNum, left, top, width, height, 4, inx,mode);
							tmt.setZOrderOnTop(true);
							tmt.setId(meterIds[inx]);
							tmt.setVisibility(SurfaceView.VISIBLE);
							int w,h;
							if (mode==1) {w=ViewGroup.LayoutParams.MATCH_PARENT;h=ViewGroup.LayoutParams.MATCH_PARENT;}
							else if (mode==2) {w=1;h=1;}
							else {w=width;h=height;}
							meterLayout.addView(tmt, w, h);        //addView(tmt,w,h);で良い。addView(View,LayoutParams)では無く
							break;
				        }
				        case 3:
				        {
				        	// The kind 3 view always fills the container; it gets the activity and
				        	// the showMap flag but no infoNum.
				        	ImageView iv = new DoctorZoomView(getApplicationContext(), handler, this, left, top, width, height, 4, inx,mode,GaugeTable.displayOptions[4].enabled);
							iv.setImageResource(R.drawable.doctor_level_list);
							iv.setId(meterIds[inx]);
				        	iv.setVisibility(SurfaceView.VISIBLE);
				    		meterLayout.addView(iv,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				        	break;
				        }
				        case 0:
				        {
							ZoomableSurfaceView tzv = new ZoomableSurfaceView(getApplicationContext(), handler, infoNum, left, top, width, height, 4, inx,mode);
							tzv.setZOrderOnTop(true);
							tzv.setId(meterIds[inx]);
							tzv.setVisibility(SurfaceView.VISIBLE);
						    int w,h;
						    if (mode==1) {w=ViewGroup.LayoutParams.MATCH_PARENT;h=ViewGroup.LayoutParams.MATCH_PARENT;}
						    else if (mode==2) {w=1;h=1;}
						    else {w=width;h=height;}
							meterLayout.addView(tzv,w,h);	//addView(tzv,w,h);で良い。addView(View,LayoutParams)では無く
				            break;
				        }
			        }
			        add_base++;
			    }
			}
	    	// With no meters and no map, a placeholder layout is shown instead.
	    	if(add_base==0 && !GaugeTable.displayOptions[4].enabled){	//すべて未設定
	        	View layout = getLayoutInflater().inflate(R.layout.no_info, baseLayout, false);
	        	meterLayout.addView(layout);
		        // 	画面情報
				// 画面名
				TextView text = (TextView)findViewById(R.id.textRow1);
		        // Appends the screen number 4 to the title text.
		        text.setText(text.getText()+" "+4);
		        // Text sizes scale from ObdConfig.textSizes[Service_Pack.fontSize]: 1.4 times
		        // for the title and 0.75 times for the other rows, so a base of 20 gives 28 and
		        // 15.
		        text.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*1.4f);
		        text = (TextView)findViewById(R.id.textRow2);
		        text.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
		        text = (TextView)findViewById(R.id.textRow3);
		        text.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
		        // positionA
		        text = (TextView)findViewById(R.id.textRow41);
		        text.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
		        text = (TextView)findViewById(R.id.textRow42);
		        text.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
		        text = (TextView)findViewById(R.id.textRow43);
		        text.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
		        // positionB
		        text = (TextView)findViewById(R.id.textRow51);
		        text.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
		        text = (TextView)findViewById(R.id.textRow52);
		        text.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
		        text = (TextView)findViewById(R.id.textRow53);
		        text.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
		        // positionC
		        text = (TextView)findViewById(R.id.textRow61);
		        text.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
		        text = (TextView)findViewById(R.id.textRow62);
		        text.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
		        text = (TextView)findViewById(R.id.textRow63);
		        text.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
		        // positionD
		        text = (TextView)findViewById(R.id.textRow71);
		        text.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
		        text = (TextView)findViewById(R.id.textRow72);
		        text.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
		        text = (TextView)findViewById(R.id.textRow73);
		        text.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
		        // positionE
		        text = (TextView)findViewById(R.id.textRow81);
		        text.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
		        text = (TextView)findViewById(R.id.textRow82);
		        text.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
		        text = (TextView)findViewById(R.id.textRow83);
		        text.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);

			}
            //ライセンスキー（OBD1）チェック
			if(checkLicenseState()){
				//GPS表示
				confirmGpsOn();
			}
			//広告表示を許可
			resumed = true;
    	}else{
			Intent intent=new Intent(getApplicationContext(), Screen_0.class);
			startActivity(intent);
			finish();	//おいとまします
    	}
    }
	void pendingStop(){

	}

    @Override
    public void onPause() {
		// Cleared before anything else, so a timer message that arrives during the pause cannot
		// show an ad.
		resumed = false;
    	super.onPause();
        if(adg!=null) adg.pause();
		pendingStop();
		// Stops all meter drawing while the screen is hidden; onResume builds fresh views anyway.
		pauseMeters();
	}
    @Override
	public void onStop(){
		resumed = false;
		super.onStop();
		pendingStop();
	}
	@Override
  	public void onDestroy() {
		resumed = false;
    	super.onDestroy();
		// The banner is stopped for good, while onPause only pauses it.
		if(adg!=null) adg.stop();
		if (interstitial != null && interstitial.isShow()) interstitial.dismiss();
		interstitial = null;
		vamp = null;
		pendingStop();
    	gestureDetector = null;
		mapLayout.removeAllViewsInLayout();
		meterLayout.removeAllViewsInLayout();
		baseLayout.removeAllViewsInLayout();
		mapLayout.removeAllViews();
		meterLayout.removeAllViews();
		baseLayout.removeAllViews();
		((ViewGroup)baseLayout.getParent()).removeView(baseLayout);
  		mapLayout = null;
  		meterLayout=null;
		baseLayout=null;
  	}
}
