/*
 * Displays layout screen 5. It builds up to ten meter views from DialTheme.slots[5], adds an
 * optional map fragment and, unless ads are suppressed, a banner, an interstitial and a rewarded
 * video. onCreate sets up the window, the ads and the map. Each running onResume registers the
 * handler as Service_Pack.uiHandler, rebuilds every meter view (converting stored coordinates when
 * the screen width has changed), then runs the license check and the GPS prompt; onPause saves
 * each view's state. Touches go through a GestureDetector: a confirmed single tap switches screens
 * and a long press opens Menu_Main2. The handler carries requests from the service and the meter
 * views, keyed on Message.what and arg1.
 */
package com.welteza.free;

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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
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
 * Activity for layout number 5. Every slot, display-option and color-scheme lookup uses index 5,
 * and the same number is sent as screen_num and meter_layout_num in the menu intents it builds.
 */
public class Screen_5 extends FragmentActivity
{
    /**
     * Created in onCreate around gestureListener and fed every touch by onTouchEvent; set to null
     * in onDestroy.
     */
    private GestureDetector     gestureDetector;					//	画面タッチ用

    //	メータのビューID
    private final int[]         meterIds = {R.id.meter_id_0, R.id.meter_id_1, R.id.meter_id_2, R.id.meter_id_3, R.id.meter_id_4,
                                            R.id.meter_id_5, R.id.meter_id_6, R.id.meter_id_7, R.id.meter_id_8, R.id.meter_id_9};
    
    /**
     * Root layout. It carries the color-scheme background, is the parent passed when the no-meter
     * guide is inflated, and onDestroy detaches it from its own parent.
     */
    private FrameLayout         baseLayout = null;					//	ベースレイアウト
    /**
     * Host for the map fragment; emptied whenever showMap is off.
     */
    private FrameLayout         mapLayout = null;					//	マップレイアウト
    /**
     * Cleared and refilled on every running onResume. Each meter view gets its id from
     * meterIds[slot index], so later findViewById calls reach it by the same index.
     */
    private FrameLayout         meterLayout = null;					//	ドクター+メータレイアウト
    /**
     * Set to null in onCreate when ads are suppressed, so later users check for null. The adg
     * listener, which does not check, only runs when adg exists, and adg is only created in the
     * branch that keeps adLayout.
     */
    private FrameLayout         adLayout = null;					//	広告レイアウト

    /**
     * Non-null only when the banner branch of onCreate ran. It is started in onResume, paused in
     * onPause, stopped in onDestroy and restarted by the failure retry thread.
     */
    private ADG                 adg = null;							//	AdGeneration バナー広告
    /**
     * Created and preloaded only when a session exists and is not genuine. The handler's ad case
     * tries it before VAMP.
     */
    private ADGInterstitial	    interstitialAd = null;				//	AdGeneration インタースティシャル広告
    /**
     * Created under the same condition as the interstitial. It is the fallback when no
     * interstitial is ready.
     */
    private VAMP				vamp = null;						//	VAMP 動画リワード広告
    private VAMPConfiguration	vampConfig = null;
    
    /**
     * True after a banner load failure while the fallback image is installed. onReceiveAd uses it
     * to remove that fallback only when one was put in place.
     */
    private boolean             adFailed = false;
    /**
     * True only from the end of a running onResume until the next onPause, onStop or onDestroy.
     * The ad request (what 7, arg1 0) shows nothing while it is false.
     */
    private boolean             active = false;

    /**
     * Most callbacks only return true. Long press and confirmed single tap are the only gestures
     * that trigger an action.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() 
    {
        @Override
        public boolean onDown (MotionEvent event)
        {
            // Returning true reports the down event as handled, and onTouchEvent passes that value
            // on as its own result.
            return true;											//	タッチ冒頭で必ず呼び出される
        }
        @Override
        public boolean onScroll (MotionEvent e, MotionEvent e0, float dx, float dy)
        {
            return true;											//	画面を上下左右にスクロールしている場合
        }
        @Override
        public boolean onSingleTapUp (MotionEvent event)
        {
            return true;											//	画面を離した場合
        }
        @Override
        public void onShowPress (MotionEvent e) 
        {
            													//	画面を離さずに短い時間が経過した場合
        }
        // Opens Menu_Main2. If slots[5] has a free entry, the intent carries the placement of a
        // new meter centred on the touch point. If every slot is taken, it sends only a fixed full
        // menu list and no placement extras.
        @Override
        public void onLongPress(MotionEvent event)
        {
            int				mx, my;
            int				mw, mh;

            //	空きを探す
            int             index = 0;
            // Linear search for the first null slot. When none is free, index ends equal to the
            // length, and the next check turns that into -1.
            for ( ; index < DialTheme.slots[5].length; index ++)
            {
                if (DialTheme.slots[5][index ] == null)
                {
                    break;
                }
            }
            if (index >= DialTheme.slots[5].length)
            {
                index = -1;
            }

            //	スロットが空いているか否か
            if (index >= 0)
            {
                //	メータの幅と高さの設定(スクリーンサイズの半分、最小で160ドット)
                Display		display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                // Width and height are the display's current size, so they follow orientation; the
                // width is also sent on as screen_width.
                int     	w = display.getWidth();
                int     	h = display.getHeight();
                int         meterDiameter;

                // The diameter is half the shorter side. A 1080x1920 display gives 540. A 320x240
                // display gives 120, which the floor below raises to 160.
                if (w > h)
                {
                    meterDiameter = h / 2;
                }
                else
                {
                    meterDiameter = w / 2;
                }
                if (meterDiameter < 160)
                {
                    meterDiameter = 160;
                }

                //	座標の設定
                mx = (int)event.getX() - meterDiameter / 2;
                // Centres the meter on the touch. A touch at (100, 50) with diameter 540 gives
                // (-170, -220), which the checks below clamp to (0, 0). Only the top-left corner
                // is clamped.
                my = (int)event.getY() - meterDiameter / 2;

                //	左上がスクリーンからはみ出していないか
                if (mx < 0)
                {
                    mx = 0;
                }
                if (my < 0)
                {
                    my = 0;
                }

                //	メータの幅と高さ
                mw = meterDiameter;
                mh = meterDiameter;

				//	インテントの作成
                Intent      intent = new Intent(getApplicationContext(), Menu_Main2.class);

                // screen_num and meter_layout_num are both 5 because the new meter belongs to this
                // layout. The per-meter menu built in the handler instead sends the slot's own
                // screenNum.
                intent.putExtra("screen_num", 5);								//	自画面のスクリーン番号
                intent.putExtra("meter_layout_num", 5);							//	タッチされたメータのレイアウト番号
                // index is the free slot found above and is always 0 or more in this branch. It
                // tells Menu_Main2 which entry of slots[5] to fill.
                intent.putExtra("meter_layout_inx", index);					        //	空きスロットのインデックス
                intent.putExtra("meter_x", mx);									//	追加予定のメータのX座標
                intent.putExtra("meter_y", my);									//	追加予定のメータのY座標
                intent.putExtra("meter_w", mw);									//	追加予定のメータの幅
                intent.putExtra("meter_h", mh);									//	追加予定のメータの高さ
                // Mode 0 marks a new meter. In onResume, mode 0 views are added at their stored
                // width and height, mode 1 at full size and mode 2 at 1x1.
                intent.putExtra("meter_mode", 0);							    //  新規メータ
                // The current width goes with the new meter so onResume can later detect rotation
                // by comparing it with the slot's stored screenWidth.
                intent.putExtra("screen_width", w);								//	画面の幅

				//	メインメニューIDの設定
                String      mainMenuID = "23,25,27,28,30,15,16,17";
                boolean     find = false;
                // Scans for a slot of kind 3, the kind onResume builds as a DoctorZoomView. 22 is
                // appended only when there is none, and 24 always goes last. With no kind-3 slot
                // the string ends "...,17,22,24"; with one it ends "...,17,24".
                for (int p = 0; p < DialTheme.slots[5].length; p ++)
                {
                    if (DialTheme.slots[5][p] != null)
                    {
                        if (DialTheme.slots[5][p].kind == 3)
                        {
                            find = true;
                            break;
                        }
                    }
                }
                if (! find)
                {
                    mainMenuID += "," + 22;		//	ドクターが無いときのみ追加
                }
                mainMenuID += "," + 24;			//	常に追加

                intent.putExtra("menu_id", mainMenuID);

				//	メインメニュー起動
                startActivity(intent);
            }

        	//	全メニュー
            else
            {
                Intent 		intent;

				//	インテントの作成
                intent = new Intent(getApplicationContext(), Menu_Main2.class);

                intent.putExtra("screen_num", 5);		//	スクリーン番号
                // Fixed list used when no slot is free. It differs from the list above and carries
                // no geometry.
                intent.putExtra("menu_id", "23,25,27,28,30,2,3,4,5,6,7,8,9,10,26,11");

				//	メインメニュー起動
                startActivity(intent);
            }
        }
        // Called only after the detector has ruled out a double tap. The screen switches only when
        // the service is not paused and more than one screen is configured. finish() removes this
        // activity so repeated taps do not stack screens.
        @Override
        public boolean onSingleTapConfirmed (MotionEvent event)
        {
            if (! Service_Pack.pageLock)
            {
                if (Service_Pack.getScreenCount() > 1)
                {
					//	スクリーン・レイアウトの切换
                    Intent      intent = new Intent(getApplicationContext(), Service_Pack.selectScreenClass());
                    startActivity(intent);
                    finish();
                }
            }

            return true;			//	画面を1回タッチした場合
        }
        @Override
        public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            return true;			//	画面を高速にスクロールすると発生する
        }
    };
    //	ADGのリスナ
    private final ADGListener adgListener = new ADGListener()
    {
        // A successful banner load removes the fallback image and click handler only if a failure
        // installed them, then records Service_Pack.adShown.
        @Override
        public void onReceiveAd ()
        {
            if (adFailed)
            {
				//	代替バナーの背景とクリックリスナを消す
                adLayout.setBackgroundResource(0);
                adLayout.setOnClickListener(null);
            }

            adFailed = false;
            Service_Pack.adShown = true;
        }
        // On failure the fallback banner image and click handler are installed at once, and a new
        // worker thread schedules one retry.
        @Override
        public void onFailedToReceiveAd (final ADGConsts.ADGErrorCode errorCode)
        {
            adFailed = true;

            //	代替バナーを表示する
            adLayout.setBackgroundResource(R.drawable.ad_banner_image);
            adLayout.setOnClickListener(adClickListener);

            //	次のプルーブ要求
            Thread		t = new Thread(new Runnable()
            {
                @Override
                public void run() 
                {
                    try
                    {
                        // Communication errors and filler responses retry after 1000 ms. Any other
                        // error code waits 60000 ms (one minute).
                        if (errorCode == ADGConsts.ADGErrorCode.COMMUNICATION_ERROR ||
                            errorCode == ADGConsts.ADGErrorCode.RECEIVED_FILLER)
                        {
                            //	1秒で更新
                            Thread.sleep(1000);
                        }
                        else
                        {
                            //	60秒間スリープしてから ADG をリスタート
                            Thread.sleep(60000);
                        }

                        // The retry is dropped if the service has stopped meanwhile. adg.start()
                        // is posted with runOnUiThread because this code runs on the worker
                        // thread.
                        if (Service_Pack.running)
                        {
                            if (adg != null)
                            {
                                runOnUiThread(new Runnable() 
                                {
                                    @Override
                                    public void run() 
                                    {
                                        if (active)
                                        {
                                            adg.start();
                                        }
                                    }
                                });
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            });

            // Each failure starts its own thread, so every failure callback leads to exactly one
            // delayed restart.
            t.start();
        }
        @Override
        public void onClickAd ()
        {
        }
    };
    //	バナーのクリックリスナ
    private final View.OnClickListener adClickListener = new View.OnClickListener()
    {
        // Acts only on clicks whose view is adLayout, which has this listener only while the
        // fallback is installed. It opens the URL held in the google_play_welteza_url string
        // resource with ACTION_VIEW.
        @Override
        public void onClick(View view)
        {
            //	ブラウザを開く
            if (view == adLayout)
            {
                Intent      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_welteza_url)));
                startActivity(intent);
            }
        }
    };
    //	VAMPのAdvancedリスナ
    private final AdvancedListener advancedListener = new AdvancedListener()
    {
		//	リスナメソッド
        @Override
        public void onLoadStart(String _mediaUserId, String _unitId)
        {
			//	リワードの要求開始
        }
        @Override
        public void onLoadResult(String _mediaUserId, boolean _result, String _message, String _unitId)
        {
			//	リワードの要求結果
        }
    };
    //	VAMPリスナ
    private final VAMPListener vampListener = new VAMPListener()
    {
        // A rewarded video was received. It sets the same adShown flag the banner and interstitial
        // set.
        @Override
        public void onReceive(String _mediaUserId, String _unitId)
        {
			//	リワードを受信した
            Service_Pack.adShown = true;
        }

        //  動画が起動失敗
        @Override
        public void onFailedToShow(VAMPError _error, String _unitId)
        {
        }
        // Sets the next ad time to (15 * 60 * 1000) / 2 = 450000 ms, which is 7.5 minutes after
        // the video opens. pendingWarning = true also blocks the handler's ad case until something
        // clears it.
        @Override
        public void onOpen(String _mediaUserId, String _unitId)
        {
			//	動画が起動した
            Service_Pack.nextAdTime = System.currentTimeMillis() + (15 * 60 * 1000) / 2;
            Service_Pack.pendingWarning = true;
        }

        //  広告の再リクエスト
        @Override
        public void onClose(String _mediaUserId, String _unitId, boolean _undo)
        {
            //	true のときは次の広告まで20分
            if (_undo)
            {
                // 1200000 ms is 20 minutes; it replaces the time onOpen set. Without undo, the
                // time from onOpen or onComplete stands.
                Service_Pack.nextAdTime = System.currentTimeMillis() + 1200000L;
            }

            //	広告の 2 回目の要求
            if (Service_Pack.running)
            {
                // Loads the next video only while the service runs and vamp exists, so isReady()
                // can be true for a later request.
                if (vamp != null)
                {
                    vamp.load();
                }
            }
        }
        // A completed video hides the banner area. It then pushes the next ad 900000 ms (15
        // minutes) ahead, replacing onOpen's 7.5 minutes.
        @Override
        public void onComplete(String _mediaUserId, String _unitId)
        {
			//	広告を消す
            if (adLayout != null) 
			{
				adLayout.setVisibility(View.GONE);
			}

			//	広告を観たので次の広告まで時刻を設定
            Service_Pack.nextAdTime = System.currentTimeMillis() + (15 * 60 * 1000);
        }
        // An expired video is reloaded under the same running and non-null checks as after close.
        @Override
        public void onExpired(String _mediaUserId)
        {
			//	リロードする
            if (Service_Pack.running)
            {
                if (vamp != null)
                {
                    vamp.load();
                }
            }
        }

        //  ロードを60秒待って再チャレンジ
        @Override
        public void onFailedToLoad(final VAMPError _error, String _unitId)
        {
            // After a failed load, waits 60000 ms on a new thread and then posts vamp.load() to
            // the UI thread, if the service still runs. Each failure schedules one reload this
            // way.
            new Thread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    try
                    {
                        Thread.sleep(60000);
                        if (Service_Pack.running)
                        {
                            if (vamp != null)
                            {
                                runOnUiThread(new Runnable() 
                                {
                                    @Override
                                    public void run() 
                                    {
                                        if (vamp != null)
                                        {
                                            vamp.load();
                                        }
                                    }
                                });
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }).start();
        }
    };
    /**
     * Uses the same retry timing as the banner listener, but calls preload() instead of start()
     * and installs no fallback image.
     */
    private final ADGInterstitialListener interstitialListener = new ADGInterstitialListener()
    {
        @Override
        public void onReceiveAd ()
        {
            Service_Pack.adShown = true;
        }
        @Override
        public void onFailedToReceiveAd (final ADGConsts.ADGErrorCode errorCode)
        {
            //	次のプルーブ要求
            Thread		t = new Thread(new Runnable()
            {
                @Override
                public void run() 
                {
                    try
                    {
                        // Same delays as the banner: 1000 ms for communication or filler errors,
                        // 60000 ms otherwise.
                        if (errorCode == ADGConsts.ADGErrorCode.COMMUNICATION_ERROR ||
                            errorCode == ADGConsts.ADGErrorCode.RECEIVED_FILLER)
                        {
                            //	1秒で更新
                            Thread.sleep(1000);
                        }
                        else
                        {
                            //	60秒間スリープしてから再要求
                            Thread.sleep(60000);
                        }

                        if (Service_Pack.running)
                        {
                            if (interstitialAd != null)
                            {
                                runOnUiThread(new Runnable() 
                                {
                                    @Override
                                    public void run() 
                                    {
                                        if (interstitialAd != null)
                                        {
                                            interstitialAd.preload();
                                        }
                                    }
                                });
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            });

            t.start();
        }
        // Clicking the interstitial hides the banner area and sets the next ad 900000 ms (15
        // minutes) ahead.
        @Override
        public void onClickAd ()
        {
            //	広告を消す
            if (adLayout != null) 
			{
				adLayout.setVisibility(View.GONE);
			}

			//	広告を観たので次の広告まで時刻を設定
            Service_Pack.nextAdTime = System.currentTimeMillis() + (15 * 60 * 1000);
        }
        // Preloads again after close so isReady() can be true at the next ad request. Nothing is
        // preloaded once the service has stopped.
        @Override
        public void onCloseInterstitial ()
        {
            //	広告の再要求
            if (Service_Pack.running)
            {
                if (interstitialAd != null)
                {
                    interstitialAd.preload();
                }
            }
        }
    };
	//	アクティビティやサービスからのメッセージ処理

    private final Handler handler = new Handler()
    {
        // Routes messages by what: 0 navigation, 4 reorder, 5 per-meter menu, 3 license, 7 ads.
        // arg1 selects the action within each group. onResume publishes this handler as
        // Service_Pack.uiHandler, and it is also passed to every meter view, so messages from both
        // arrive here on the UI thread.
        @Override
        public void handleMessage(Message message)
        {
            Intent			intent;

			//	外部からの処理要求
    		if (message.what == 0)
    		{
                // arg1 0 finishes this screen. arg1 1 opens the class chosen by
                // Service_Pack.selectScreenClass(). arg1 2 opens the Class carried in obj. Each
                // opening case finishes this screen, and any other arg1 is ignored.
                switch (message.arg1)
                {
					//	画面を閉じる
                    case 0:
                    {
                        finish();
                        break;
	    			}

					//	スクリーン画面の表示
				    case 1:
				    {
                        intent = new Intent(getApplicationContext(), Service_Pack.selectScreenClass());
					    startActivity(intent);

                        finish();
				        break;
				    }

					//	指定された画面の表示
				    case 2:
				    {
					    if (message.obj == null)
						{
							return;
						}
                        // obj must be an activity Class. Anything else fails the cast with
                        // ClassCastException.
                        intent = new Intent(getApplicationContext(), (Class)message.obj);
                        startActivity(intent);

                        finish();
				        break;
                    }

				    default:
				    {
					    return;
                	}
				}
			}

			//	並び替えなどを判定
    		else if (message.what == 4)
			{
                // arg2 is the slot index of the touched meter, which is left untouched. arg1 0
                // resumes the other meters and arg1 1 suspends them; other values do nothing.
                switch (message.arg1)
                {
					//	他のタッチされたメータ以外を開始
                	case 0:
                    {
                        startMetersExcept(message.arg2);
                        break;
                    }

					//	他のタッチされたメータ以外を停止
                	case 1:
                    {
                        stopMetersExcept(message.arg2);
                        break;
                    }
                }
			}

			//	メイン・メニューの表示
            else if (message.what == 5)
			{
				// obj is the menu id string passed straight through to Menu_Main2. Without it no
				// menu opens.
				if (message.obj == null)
				{
					return;
				}

                switch (message.arg1)
				{
					//	メータが対象
					case 0:
					case 1:
					case 2:
					case 3:
					{
						//	メニューの表示
                        intent = new Intent(getApplicationContext(), Menu_Main2.class);

						// arg2 must index a non-null entry of slots[5]. The slot's stored
						// geometry, mode and screenWidth are forwarded so Menu_Main2 works on the
						// existing meter rather than placing a new one.
						intent.putExtra("screen_num", DialTheme.slots[5][message.arg2].infoNum);			//	対象スクリーン番号
						intent.putExtra("meter_layout_num", 5);												//	自レイアウト番号
						intent.putExtra("meter_layout_inx", message.arg2);									//	タッチされたメータのインデックス
						intent.putExtra("meter_x", DialTheme.slots[5][message.arg2].left);						//	X座標
						intent.putExtra("meter_y", DialTheme.slots[5][message.arg2].top);						//	Y座標
						intent.putExtra("meter_w", DialTheme.slots[5][message.arg2].width);					//	幅
						intent.putExtra("meter_h", DialTheme.slots[5][message.arg2].height);				//	高さ
						intent.putExtra("meter_mode", DialTheme.slots[5][message.arg2].mode);				//	編集モード
						intent.putExtra("screen_width", DialTheme.slots[5][message.arg2].screenWidth);		//	スクリーン幅
						intent.putExtra("menu_id", (String)message.obj);									//	メニュー項目IDの文字列を引き継ぐ

						startActivity(intent);

						break;
					}

					default:
					{
						break;
					}
				}
			}

			//	ライセンス関連の処理を判定
			else if (message.what == 3)
			{
				// arg1 0 stops Service_Pack and replaces this screen with Menu_License_NG. arg1 1
				// opens Menu_License_Request on top without finishing this screen.
				switch (message.arg1)
				{
					//	ライセンス画面の表示
					case 0:
					{
						//	サービスの停止
                        stopService(new Intent(getApplicationContext(), Service_Pack.class));

						//	ライセンス画面の表示
                        intent = new Intent(getApplicationContext(), Menu_License_NG.class);
                        startActivity(intent);

                        finish();
						break;
					}

					//	ライセンス・リクエスト画面の表示
					case 1:
					{
                        intent = new Intent(getApplicationContext(), Menu_License_Request.class);
                        startActivity(intent);

						break;
					}
				}
			}

			//	広告関連の処理を判定
			else if (message.what == 7)
			{
				switch (message.arg1)
				{
					//	インタースティシャル広告または VAMP の動画を表示
					case 0:
					{
						//	表示
                	    if (active &&
							Service_Pack.currentScreenId >= 100)
                    	{
                        	// An ad is shown only when active is true, currentScreenId is at least
                        	// 100 (onResume sets 104), no warning is pending and the clock has
                        	// reached nextAdTime. The interstitial is preferred; VAMP is used
                        	// only when the interstitial is missing or not ready.
                        	if (! Service_Pack.pendingWarning)
                        	{
                        		if (System.currentTimeMillis() >= Service_Pack.nextAdTime)
                        		{
                        			if (interstitialAd != null && interstitialAd.isReady())
                        			{
										//	Ad のロードが完了して再生準備が整ったときの処理
                        				interstitialAd.show();

                        				//	次の広告まで時刻を設定
                        				Service_Pack.nextAdTime = System.currentTimeMillis() + (15 * 60 * 1000) / 2;
                        				// After an interstitial, the next ad is due in 450000 ms
                        				// and pendingWarning blocks further shows. On the VAMP
                        				// path, onOpen sets the same two values.
                        				Service_Pack.pendingWarning = true;
                        			}
                        			else if (vamp != null && vamp.isReady())
                        			{
										//	この時点でロードが完了して再生準備ができている
                        				vamp.show();
                        			}
                        		}
                        	}
                    	}
                    	
						break;
					}

					//	インタースティシャル広告を閉じる
					case 1:
					{
		                // Dismisses the interstitial only if one is currently showing.
		                if (interstitialAd != null && interstitialAd.isShow())
		                {
							//	広告の停止
                			interstitialAd.dismiss();
		                }

						break;
					}
				}
			}
        }
    };
    
    //	ライセンス・チェック

    private boolean checkServiceState()
    {
        // Returns true only when a session exists, its OBD type is "OBD1" and the license state is
        // 0, 2 or 4; state 2 also calls checkLicense(). State 1, or a non-OBD1 type, posts what 3
        // arg1 0 (the NG screen). State 3 calls checkLicense() and posts what 3 arg1 1. With no
        // session it returns false and posts nothing. onResume shows the GPS prompt only on true.
        if (Service_Pack.session != null)
        {
            if (Service_Pack.session.getObdType().equals("OBD1"))
            {
                switch (Service_Pack.session.getLicenseState())
                {
                    case 0:
                    {
						return true;
                    }

					//	ライセンス画面の表示を要求
                    case 1:
                    {
                        // Sends what 3, arg1 0; the license branch of the handler does not read
                        // arg2, which is -1.
                        handler.obtainMessage(3, 0, -1).sendToTarget();
                        break;
                    }

                    //	ライセンスチェックを行う
                    case 2:
                    {
                        Service_Pack.session.checkLicense();
						return true;
                    }

                    case 4:
                    {
						return true;
                    }

					//	ライセンス・リクエスト画面の表示
                    case 3:
                    {
                        Service_Pack.session.checkLicense();
                        handler.obtainMessage(3, 1, -1).sendToTarget();
						break;
                    }
                }
            }
            else
            {
                handler.obtainMessage(3, 0, -1).sendToTarget();
            }
        }

	    return false;
    }
    //	GPS使用確認

    private void showGpsDialog()
    {
        // The prompt appears only when the map is shown, gpsDialogShown is false, no location
        // manager exists yet and startLocationUpdates() returns false.
        if (GaugeTable.displayOptions[5].enabled)
        {
            //	確認回避が指定されていないか
            if (! Service_Pack.gpsDialogShown)
            {
                //	GPSサービスの状態をチェックしてロケーションマネージャの作成
                if (Service_Pack.locationManager == null)
                {
                    //	ロケーションマネージャの作成
                    if (! Service_Pack.startLocationUpdates())
                    {
                        //	ダイアログを表示
                        AlertDialog.Builder		alertDialog;

                        alertDialog = new AlertDialog.Builder(this);

                        //	タイトル
                        alertDialog.setTitle(R.string.dialog_GPS_ON_title);

                        //	メッセージ
                        alertDialog.setMessage(R.string.dialog_GPS_ON_text);
                        alertDialog.setCancelable(true);
                        alertDialog.setIcon(android.R.drawable.ic_menu_mylocation);
                        // OK closes the dialog and opens the system location source settings.
                        alertDialog.setPositiveButton(R.string.dialog_GPS_ON_button_ok, new DialogInterface.OnClickListener() 
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                //	ダイアログキャンセル(破棄)
                                dialog.cancel();

                                //	GPS設定画面を呼び出す
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        });
                        // Cancel sets gpsDialogShown. That flag is the gate checked above, so later
                        // onResume calls skip the prompt.
                        alertDialog.setNegativeButton(R.string.dialog_GPS_ON_button_cancel, new DialogInterface.OnClickListener() 
                        {
                            public void onClick(DialogInterface dialog, int which) 
                            {
                                //	ダイアログキャンセル(破棄)
                                dialog.cancel();

                                //	確認回避
                                Service_Pack.gpsDialogShown = true;
                            }
                        });
                        alertDialog.create().show();
                    }
                }
            }
        }
    }
    
    //	クリーン処理

    private void cleanup()
    {
    }
    
    //	一時停止時のビューの状態を保存

    void pauseMeters()
    {
        // Saves the state of every live meter view before the activity pauses. Each view is found
        // through meterIds[i], so slot i must still match the id assigned in onResume. Kinds map
        // to the same classes used at creation: 0 ZoomableSurfaceView, 1 PannableSurfaceView, 2
        // GaugeView, 3 DoctorZoomView. A mismatched kind would make the cast throw.
        for (int i = 0; i < DialTheme.slots[5].length; i ++)
        {
            if (DialTheme.slots[5][i] == null)
            {
                continue;
            }

            switch (DialTheme.slots[5][i].kind)
            {
                case 0:
                {
                    ZoomableSurfaceView     zv = (ZoomableSurfaceView)findViewById(meterIds[i]);
                    if (zv != null)
                    {
                        zv.saveTileState();
                    }
                    break;
                }

                case 1:
                {
                    PannableSurfaceView     pv = (PannableSurfaceView)findViewById(meterIds[i]);
                    if (pv != null)
                    {
                        pv.saveViewState();
                    }
                    break;
                }

                case 2:
                {
                    GaugeView               gv = (GaugeView)findViewById(meterIds[i]);
                    if (gv != null)
                    {
                        gv.saveState();
                    }
                    break;
                }

                //	ドクター
                case 3:
                {
                    DoctorZoomView          dv = (DoctorZoomView)findViewById(meterIds[i]);
                    if (dv != null)
                    {
                        dv.saveState();
                    }
                    break;
                }
            }
        }
    }

	//	並べ替えモード時の処理

    void startMetersExcept(int except)
    {
        // Restores every meter except the slot at index except, using the restore call matching
        // each kind. An index no slot uses, such as -1, restores them all.
        for (int i = 0; i < DialTheme.slots[5].length; i ++)
        {
            if (DialTheme.slots[5][i] == null)
            {
                continue;
            }

            switch (DialTheme.slots[5][i].kind)
            {
                case 0:
                {
                    ZoomableSurfaceView     zv = (ZoomableSurfaceView)findViewById(meterIds[i]);
                    if (zv != null)
                    {
                        //	対象メータ以外を開始
                        if (i != except)
                        {
                            zv.restoreTileState();
                        }
                    }
                    break;
                }

                case 1:
                {
                    PannableSurfaceView     pv = (PannableSurfaceView)findViewById(meterIds[i]);
                    if (pv != null)
                    {
                        //	対象メータ以外を開始
                        if (i != except)
                        {
	                        pv.restoreSavedViewSilently();
                        }
                    }
                    break;
                }

                case 2:
                {
                    GaugeView               gv = (GaugeView)findViewById(meterIds[i]);
                    if (gv != null)
                    {
                        //	対象メータ以外を開始
                        if (i != except)
                        {
	                        gv.restoreWithoutNotify();
                        }
                    }
                    break;
                }

                //	ドクター
                case 3:
                {
                    DoctorZoomView          dv = (DoctorZoomView)findViewById(meterIds[i]);
                    if (dv != null)
                    {
                        //	対象メータ以外を開始
                        if (i != except)
                        {
                            dv.restoreSavedLayout();
                        }
                    }
                    break;
                }
            }
        }
    }
    void stopMetersExcept(int except)
    {
        // Counterpart of startMetersExcept. It calls the kind-specific stop or reset method on
        // every meter except the touched one. Null slots and views not found by id are skipped.
        for (int i = 0; i < DialTheme.slots[5].length; i ++)
        {
            if (DialTheme.slots[5][i] == null)
            {
                continue;
            }

            switch (DialTheme.slots[5][i].kind)
            {
                case 0:
                {
                    ZoomableSurfaceView     zv = (ZoomableSurfaceView)findViewById(meterIds[i]);
                    if (zv != null)
                    {
                        //	対象メータ以外を停止
                        if (i != except)
                        {
                            zv.enterActualSize();
                        }
                    }
                    break;
                }

                case 1:
                {
                    PannableSurfaceView     pv = (PannableSurfaceView)findViewById(meterIds[i]);
                    if (pv != null)
                    {
                        //	対象メータ以外を停止
                        if (i != except)
                        {
	                        pv.zoomToOverview();
                        }
                    }
                    break;
                }

                case 2:
                {
                    GaugeView               gv = (GaugeView)findViewById(meterIds[i]);
                    if (gv != null)
                    {
                        //	対象メータ以外を停止
                        if (i != except)
                        {
	                        gv.showActualSize();
                        }
                    }
                    break;
                }

                //	ドクター
                case 3:
                {
                    DoctorZoomView          dv = (DoctorZoomView)findViewById(meterIds[i]);
                    if (dv != null)
                    {
                        //	対象メータ以外を停止
                        if (i != except)
                        {
							dv.showOriginalSize();
                        }
                    }
                    break;
                }
            }
        }
    }

	//	アクティビティ起動時の処理

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // After super, installs CrashHandler as the default uncaught exception handler for all
        // threads, then configures the window. requestWindowFeature must run before
        // setContentView, as Android requires.
        super.onCreate(savedInstanceState);

        //  例外ハンドラの設定
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), this));
        
		//	画面を半透明にする
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
		//	スリープを抑制(スリープさせない為)
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//	タイトルバーを表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// インスタンスを生成
		gestureDetector = new GestureDetector(getApplicationContext(), gestureListener);

		//	レイアウトの読み込み
        setContentView(R.layout.screen_main);

        //  各レイアウトを取得
        baseLayout = (FrameLayout)findViewById(R.id.meter_id_base);
        // The map and the meters sit in separate FrameLayouts from screen_main, so each can be
        // cleared without touching the other.
        mapLayout = (FrameLayout)findViewById(R.id.meter_id_map);
        meterLayout = (FrameLayout)findViewById(R.id.meter_id_meter);
		
		//  背景画像
        if (GaugeTable.colorSchemes[5].backgroundImage != null)
        {
            // Uses the bitmap from colorSchemes[5] when one is set. Otherwise the layout keeps its
            // default background.
            baseLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), GaugeTable.colorSchemes[5].backgroundImage));
        }
	
		//	広告の作成
        adLayout = (FrameLayout)findViewById(R.id.adgView);
        // Ads are suppressed for a genuine session or when Service_Pack.ended is set, and adLayout
        // is then nulled. With no session at all the banner is still shown, while the video and
        // interstitial below need an existing non-genuine session.
        if ((Service_Pack.session != null && Service_Pack.session.isGenuine) || 
            Service_Pack.ended)
        {
			//	広告を表示しない
			adLayout.setVisibility(View.GONE);

			adLayout = null;
			adg = null;
        }
        else
        {
			//	広告を表示する
			adLayout.setVisibility(View.VISIBLE);

            //  Audience Network の初期化
            if (!AudienceNetworkAds.isInitialized(getApplicationContext()))
            {
                // Initialises the Audience Network SDK only if it is not initialised yet, before
                // the ADG banner is created.
                AudienceNetworkAds.initialize(getApplicationContext());
            }

			//	ADGの作成
            adg = new ADG(this);
            // The banner uses the SP frame size with sound off, and adgListener receives its
            // results. adg.start() itself is called in onResume.
            adg.setLocationId("YOUR_ADG_BANNER_LOCATION_ID");
            adg.setAdFrameSize(ADG.AdFrameSize.SP);
            adg.setAdListener(adgListener);
            adg.setEnableSound(false);

			//  広告レイアウトにバナーを追加
            adLayout.addView(adg);
        }

        if (Service_Pack.session != null && ! Service_Pack.session.isGenuine)
        {
            //  リワード広告をロード
            vamp = VAMP.getVampInstance(this, "YOUR_VAMP_PLACEMENT_ID");
            // Both listeners are attached before load(), so the load results reach them.
            vamp.setVAMPListener(vampListener);
            vamp.setAdvancedListener(advancedListener);
            vampConfig = VAMPConfiguration.getInstance();
            vampConfig.setPlayerCancelable(true);
            vamp.load();
        }

		if (Service_Pack.session != null && ! Service_Pack.session.isGenuine)
		{
			//	インタースティシャル広告をロード
            interstitialAd = new ADGInterstitial(this);
			interstitialAd.setLocationId("YOUR_ADG_INTERSTITIAL_LOCATION_ID");
			interstitialAd.setEnableSound(false);
			interstitialAd.setCloseButtonType(2);
			interstitialAd.setAdListener(interstitialListener);
			// Preloading here lets isReady() be true by the time the handler receives an ad
			// request.
			interstitialAd.preload();
		}

	//	マップを表示する場合
        if (GaugeTable.displayOptions[5].enabled)
        {
            //	フラグメント操作
            FragmentManager         fm = getSupportFragmentManager();

            //  フラグメントマネージャから対象インスタンスを取得(すでに配置されている場合)
            MapFragment mapFragment = (MapFragment)fm.findFragmentByTag("mapFragment_5");

            //  インスタンスが無ければ作成して配置
            if (mapFragment == null)
            {
                //  マップフラグメントを生成
                Fragment fragment = MapFragment.newInstance(5);
                // The fragment is made with MapFragment.newInstance(5) and retained across
                // configuration changes. An instance already registered under "mapFragment_5" gets
                // applyMapSettings() instead of a new one.
                fragment.setRetainInstance(true);

                //  トランザクション開始
                FragmentTransaction ft = fm.beginTransaction();

                //  フラグメントを配置　第一引数はレイアウトのID
                ft.replace(R.id.meter_id_map, fragment, "mapFragment_5");
                ft.commit();

                //  トランザクションの終了
                fm.executePendingTransactions();
            }
            //  すでにマップフラグメントが作成されている場合
            else
            {
                mapFragment.applyMapSettings();
            }
        }
        else
        {
            //  フラグメントマネージャから対象インスタンスを取得(すでに配置されている場合)
            FragmentManager         fm = getSupportFragmentManager();
            MapFragment             mapFragment = (MapFragment)fm.findFragmentByTag("mapFragment_5");
            // With the map off, any existing map fragment is removed and mapLayout is emptied.
            if (mapFragment != null)
            {
                //  FragmentTransaction の新しいインスタンスを作成します。
                FragmentTransaction ft = fm.beginTransaction();

                //  フラグメントを削除
                ft.remove(mapFragment);

                ft.commit();

                //	マップフラグメントの終了
                fm.executePendingTransactions();
            }

            //	すべてのビューを削除する
            mapLayout.removeAllViewsInLayout();
            // removeAllViewsInLayout runs first, then removeAllViews, which also requests a new
            // layout.
            mapLayout.removeAllViews();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }
    @Override
    public void onRestart()
    {
        super.onRestart();
    }
    
    //	アクティビティ実行時の処理

    @Override
    public void onResume()
    {
        super.onResume();

        if (adg != null)
        {
            adg.start();
        }
        if (interstitialAd != null)
        {
            if (interstitialAd.isShow())
            {
                interstitialAd.dismiss();
            }
        }
        
        // 104 satisfies the ">= 100" test in the handler's ad case. Both values are written before
        // the isRunning check, so they are set even when this screen redirects to Screen_0.
        Service_Pack.currentScreenId = 104;
        Service_Pack.uiHandler = handler;

        if (Service_Pack.session != null)
        {
            Service_Pack.session.saveLastScreen();
        }

        // If the service is not running, nothing is built: this screen opens Screen_0 and
        // finishes.
        if (Service_Pack.isRunning())
        {
	        //	画面ログ
            Service_Pack.logScreenView(Screen_5.this, "Screen_5");
            // Logs this screen with a "stand-alone Mode" or "active" label and the name string of
            // the current vehicle's protocol command entry.
            Service_Pack.logEvent("Screen_5", Service_Pack.standAlone ?
                                  "stand-alone Mode" : "active", getString(ObdConfig.protocolCommands[Service_Pack.vehicleType].labelResId));

            // Orientation and current width drive the coordinate conversion for meters saved at a
            // different width.
            int                     orientation = getResources().getConfiguration().orientation;

            Display                 display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int                     screenWidth = display.getWidth();

            // Repeats the map setup from onCreate on every resume, so a showMap change made in a
            // menu takes effect when this screen returns.
            if (GaugeTable.displayOptions[5].enabled)
            {   
                //	フラグメント操作
                FragmentManager         fm = getSupportFragmentManager();

                //  フラグメントマネージャから対象インスタンスを取得(すでに配置されている場合)
                MapFragment mapFragment = (MapFragment)fm.findFragmentByTag("mapFragment_5");

                //  インスタンスが無ければ作成して配置
                if (mapFragment == null)
                {
                    //  マップフラグメントを生成
                    Fragment fragment = MapFragment.newInstance(5);
                    fragment.setRetainInstance(true);

                    //  トランザクション開始
                    FragmentTransaction ft = fm.beginTransaction();

                    //  フラグメントを配置　第一引数はレイアウトのID
                    ft.replace(R.id.meter_id_map, fragment, "mapFragment_5");
                    ft.commitAllowingStateLoss();

                    //  トランザクションの終了
                    fm.executePendingTransactions();
                }
                //  すでにマップフラグメントが作成されている場合
                else
                {
                    mapFragment.applyMapSettings();
                }
            }
            else
            {
                //  フラグメントマネージャから対象インスタンスを取得(すでに配置されている場合)
                FragmentManager         fm = getSupportFragmentManager();
                MapFragment             mapFragment = (MapFragment)fm.findFragmentByTag("mapFragment_5");
                if (mapFragment != null)
                {
                    //  FragmentTransaction の新しいインスタンスを作成します。
                    FragmentTransaction ft = fm.beginTransaction();

                    //  フラグメントを削除
                    ft.remove(mapFragment);

                    ft.commitAllowingStateLoss();

                    //	マップフラグメントの終了
                    fm.executePendingTransactions();
                }

                //	すべてのビューを削除する
                mapLayout.removeAllViewsInLayout();
                mapLayout.removeAllViews();
            }

			//	すべてのビューを削除して作り直す
			meterLayout.removeAllViews();

            //	メータの作成
            DialTheme.compactSlots(5);

            // meterLayout has just been emptied and compactSlots(5) run, so views are rebuilt only
            // from the slots left after compacting. exists records whether any meter was built.
            boolean     exists = false;

            for (int i = 0; i < DialTheme.slots[5].length; i ++)
            {
                if (DialTheme.slots[5][i] == null)
                {
                    continue;
                }

                int         kind = DialTheme.slots[5][i].kind;
                int         screenNum = DialTheme.slots[5][i].infoNum;
                int         x = DialTheme.slots[5][i].left;
                int         y = DialTheme.slots[5][i].top;
                int         w = DialTheme.slots[5][i].width;
                int         h = DialTheme.slots[5][i].height;
                int         mode = DialTheme.slots[5][i].mode;
                // The width stored with the slot is compared with the current width. A difference
                // means the meter was placed in the other orientation.
                int         oldScreenWidth = DialTheme.slots[5][i].screenWidth;
                int         meterX;
                int         meterY;

                //	画面の幅が変わったとき(回転)は座標を変換する
                if (oldScreenWidth != screenWidth)
                {
                    //	記録
                    DialTheme.slots[5][i].screenWidth = screenWidth;

                    // The new width is stored first, and the converted position is passed only to
                    // the view constructors, never written back to x and y. Example going to
                    // portrait with width 1080, for a 300x300 meter at (200, 100): X = 1080 - (100
                    // + 300) = 680 and Y = 200. Old x becomes new y, and old y is mirrored against
                    // the new width.
                    if (orientation == Configuration.ORIENTATION_PORTRAIT)
                    {
                        if (kind == 1)
                        {
                            // Kind 1 converts through the meter's centre and is not clamped. With
                            // w = h = 300, ww = hh = 150, so X = 1080 - (100 + 150) - 150 = 680
                            // and Y = 200 + 150 - 150 = 200. For a square meter this matches the
                            // other branch; w and h themselves are not swapped.
                            int         ww = w / 2;
                            int         hh = h / 2;

                            //	座標変換
                            meterY = x + ww - hh;
                            meterX = screenWidth - (y + hh) - ww;
                        }
                        else
                        {
                            //	座標変換
                            meterX = screenWidth - (y + h);
                            meterY = x;

                            //	位置調整
                            if (meterX < 0)
                            {
                                meterX = 0;
                            }
                            if (meterY < 0)
                            {
                                meterY = 0;
                            }
                        }
                    }
                    else
                    {
                        // Going back to landscape uses the old portrait width. With old width 1080
                        // and a 300-wide meter at (680, 200), Y = 1080 - (680 + 300) = 100 and X =
                        // 200, which undoes the portrait mapping.
                        if (kind == 1)
                        {
                            int         ww = w / 2;
                            int         hh = h / 2;

                            //	座標変換
                            meterY = oldScreenWidth - (x + ww) - hh;
                            meterX = y + hh - ww;
                        }
                        else
                        {
                            //	座標変換
                            meterY = oldScreenWidth - (x + w);
                            meterX = y;

                            //	位置調整
                            if (meterX < 0)
                            {
                                meterX = 0;
                            }
                            if (meterY < 0)
                            {
                                meterY = 0;
                            }
                        }
                    }
                }
                else
                {
                	//	回転処理しない
                    meterX = x;
                    meterY = y;
                }

                //	種類で振り分け
                switch (kind)
                {
                    // Each view receives the handler, layout number 5, its slot index i and its
                    // mode, so it can post messages back. setZOrderOnTop puts the surface above
                    // the window. Mode 1 fills the layout, mode 2 is added at 1x1 and any other
                    // mode at the slot's width and height.
                    case 2:
                    {
						//	メータの作成
                        GaugeView					gv = new GaugeView(getApplicationContext(), handler, screenNum, meterX, meterY,
                                                        w, h, 5, i, mode);

                        gv.setZOrderOnTop(true);

                        //	ビューの作成
                        gv.setId(meterIds[i]);
                        gv.setVisibility(View.VISIBLE);

                        if (mode == 1)
                        {
                            meterLayout.addView(gv, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        }
                        else if (mode == 2)
                        {
                            meterLayout.addView(gv, 1, 1);
                        }
                        else
                        {
                            meterLayout.addView(gv, w, h);
                        }

                        break;
                    }

                    case 0:
                    {
						//	メータの作成
                        ZoomableSurfaceView			zv = new ZoomableSurfaceView(getApplicationContext(), handler, screenNum, meterX, meterY,
                                                        w, h, 5, i, mode);

                        zv.setZOrderOnTop(true);

                        //	ビューの作成
                        zv.setId(meterIds[i]);
                        zv.setVisibility(View.VISIBLE);

                        if (mode == 1)
                        {
                            meterLayout.addView(zv, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        }
                        else if (mode == 2)
                        {
                            meterLayout.addView(zv, 1, 1);
                        }
                        else
                        {
                            meterLayout.addView(zv, w, h);
                        }

                        break;
                    }

                    case 1:
                    {
						//	メータの作成
                        PannableSurfaceView			pv = new PannableSurfaceView(getApplicationContext(), handler, screenNum, meterX, meterY,
                                                        w, h, 5, i, mode);

                        pv.setZOrderOnTop(true);

                        //	ビューの作成
                        pv.setId(meterIds[i]);
                        pv.setVisibility(View.VISIBLE);

                        if (mode == 1)
                        {
                            meterLayout.addView(pv, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        }
                        else if (mode == 2)
                        {
                            meterLayout.addView(pv, 1, 1);
                        }
                        else
                        {
                            meterLayout.addView(pv, w, h);
                        }

                        break;
                    }

					//	ドクター
                    case 3:
                    {
						//	メータの作成
                        DoctorZoomView		dv = new DoctorZoomView(getApplicationContext(), handler, this, meterX, meterY, w, 
                                                    h, 5, i, mode, GaugeTable.displayOptions[5].enabled);

						//	背景セット
                        dv.setImageResource(R.drawable.doctor_level_list);

                        //	ビューの作成
                        dv.setId(meterIds[i]);
                        dv.setVisibility(View.VISIBLE);

                        // DoctorZoomView is always added at full size, whatever its mode. It also
                        // receives this activity and the showMap flag.
                        meterLayout.addView(dv, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                        break;
                    }
                }

                // Set for every non-null slot, whatever its kind.
                exists = true;
            }

            // The guide appears only when no meter was built and no map is shown.
            if (! exists && ! GaugeTable.displayOptions[5].enabled)
            {
                //	メータが無いときの案内を表示
                meterLayout.addView(getLayoutInflater().inflate(R.layout.no_info, baseLayout, false));

                // Row 1 gets " 5" appended to its text and a size of 1.4 times the base value
                // ObdConfig.textSizes[Service_Pack.fontSize]. Every following row uses 0.75 of
                // that same base.
                TextView        textView = (TextView)findViewById(R.id.textRow1);
                textView.setText(textView.getText() + " 5");
                textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 1.4f);

                float     d = 0.75f;

                textView = (TextView)findViewById(R.id.textRow2);
                textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * d);

                textView = (TextView)findViewById(R.id.textRow3);
                textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * d);

                textView = (TextView)findViewById(R.id.textRow41);
                textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * d);

                textView = (TextView)findViewById(R.id.textRow42);
                textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * d);

                textView = (TextView)findViewById(R.id.textRow43);
                textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * d);

                textView = (TextView)findViewById(R.id.textRow51);
                textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * d);

                textView = (TextView)findViewById(R.id.textRow52);
                textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * d);

                textView = (TextView)findViewById(R.id.textRow53);
                textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * d);

                textView = (TextView)findViewById(R.id.textRow61);
                textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * d);

                textView = (TextView)findViewById(R.id.textRow62);
                textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * d);

                textView = (TextView)findViewById(R.id.textRow63);
                textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * d);

                textView = (TextView)findViewById(R.id.textRow71);
                textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * d);

                textView = (TextView)findViewById(R.id.textRow72);
                textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * d);

                textView = (TextView)findViewById(R.id.textRow73);
                textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * d);

                textView = (TextView)findViewById(R.id.textRow81);
                textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * d);

                textView = (TextView)findViewById(R.id.textRow82);
                textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * d);

                textView = (TextView)findViewById(R.id.textRow83);
                textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * d);
            }

            //	ライセンスの判定
            if (checkServiceState())
            {
				//	GPSの確認
				showGpsDialog();
            }

            // Set only after the full build and the license and GPS checks, so ad requests are
            // honoured only once the screen is ready.
            active = true;
        }
        else
        {
            // Sent here when the service is not running. active stays false.
            Intent    intent = new Intent(getApplicationContext(), Screen_0.class);
            startActivity(intent);

            finish();
        }
    }

    //	アクティビティ停止時の処理

    @Override
    public void onPause()
    {
        // active is cleared before super.onPause, so an ad request that arrives during pausing
        // shows nothing.
        active = false;

        super.onPause();

        if (adg != null)
        {
            // The banner is paused here and restarted by adg.start() in the next onResume.
            adg.pause();
        }

        //	クリーン処理
        cleanup();
        
        //	一時停止時のビューの状態を保存しておく
        pauseMeters();
    }
    @Override
    public void onStop()
    {
        // Cleared again in case onStop is reached without passing onPause.
        active = false;

        super.onStop();

        //	クリーン処理
        cleanup();
    }

    //	アクティビティ破棄時の処理

    @Override
    public void onDestroy()
    {
        // The banner is stopped after super.onDestroy, then all views are removed and the layouts
        // are released.
        active = false;

        super.onDestroy();
        
        if (adg != null)
        {
            adg.stop();
        }
        interstitialAd = null;
        vamp = null;

        //	クリーン処理
        cleanup();

        //	オブジェクトの破棄
        gestureDetector = null;

        //	すべてのビューを削除する
        mapLayout.removeAllViewsInLayout();
        meterLayout.removeAllViewsInLayout();
        baseLayout.removeAllViewsInLayout();

        //	すべてのビューを削除する
        mapLayout.removeAllViews();
        meterLayout.removeAllViews();
        baseLayout.removeAllViews();

        ViewGroup    baseParent = (ViewGroup)baseLayout.getParent();
        // Detaches baseLayout from its parent; this requires baseLayout to still have a parent at
        // this point.
        baseParent.removeView(baseLayout);

		//	レイアウト
        mapLayout = null;
        meterLayout = null;

        // Nulled only after every removal above, because those steps still use the layout fields.
        baseLayout = null;
    }

	//	画面タッチ時の処理

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
		//	ジェスチャ判定
        return gestureDetector.onTouchEvent(event);
    }
}
