/*
 * Shows dashboard screen 1. onResume rebuilds one meter view for each filled entry of
 * DialTheme.slots[1], may host a map fragment, and, for sessions that are not genuine, runs a
 * banner, a video and an interstitial ad. messageHandler is registered as Service_Pack.uiHandler,
 * so the meter views and the service drive navigation, license results, meter pause and resume,
 * and ad display by posting messages with codes 0, 3, 4, 5 and 7. Touches go through
 * gestureDetector: a confirmed tap moves to another screen, and a long press opens Menu_Main2 to
 * add a meter. The ad listeners push Service_Pack.nextAdTime and pendingWarning forward, and
 * the code-7 message reads them to decide when the next ad may appear.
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

public class Screen_1 extends FragmentActivity {

    /**
     * Index of this screen in DialTheme.slots, GaugeTable.displayOptions and
     * GaugeTable.colorSchemes; it is also passed to every meter view and to every menu intent.
     */
    private static final int	SCREEN_NUM = 1;

    /**
     * Maps a slot index to the view id its meter gets, so findViewById(meterIds[inx]) finds slot
     * inx again; a slot table with more than ten entries would make that lookup throw
     * ArrayIndexOutOfBoundsException.
     */
    private final int[] meterIds = { R.id.meter_id_0, R.id.meter_id_1, R.id.meter_id_2, R.id.meter_id_3, R.id.meter_id_4, R.id.meter_id_5, R.id.meter_id_6, R.id.meter_id_7, R.id.meter_id_8, R.id.meter_id_9 };
    private android.widget.FrameLayout	baseLayout = null;
    private android.widget.FrameLayout	mapLayout = null;
    private android.widget.FrameLayout	meterLayout = null;
    /**
     * Banner container; onCreate sets it to null when no banner is shown, which is why the video
     * and interstitial listeners check it before use.
     */
    private android.widget.FrameLayout	adLayout = null;
    private ADG 				adgBanner = null;
    private ADGInterstitial 	interstitialAd = null;
    private VAMP 				vampAd = null;
    private VAMPConfiguration 	vampConfig = null;
    /**
     * Set by a failed banner load after the fallback image and click listener are put on adLayout,
     * so the next successful load knows to take them off again.
     */
    private boolean				adgErr = false;
    private GestureDetector 	gestureDetector = null;
    /**
     * Becomes true only at the end of a full onResume and is cleared in onPause, onStop and
     * onDestroy; the code-7 message shows an interstitial or video only while it is true.
     */
    private boolean				isActive = false;		// main window is running and displays actual info


    /**
     * Receives the events passed in by onTouchEvent; returning true from onDown lets the detector
     * keep following the same gesture, so taps and long presses are reported.
     */
    private android.view.GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {

            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e ) {

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float scrollX, float scrollY) {

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap switches to the screen that Service_Pack.selectScreenClass
            // picks and closes this one, but not while Service_Pack.pageLock is set or
            // getRunCount() is 1 or less.
            if( !Service_Pack.pageLock && Service_Pack.getScreenCount() > 1 ) {
                Intent menuIntent = new Intent(getApplicationContext(), Service_Pack.selectScreenClass());
                startActivity(menuIntent);
                finish();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            // Finds the first empty slot of this screen; free ends as -1 when every slot is taken.
            int free = 0;
            while( free < DialTheme.slots[SCREEN_NUM].length && DialTheme.slots[SCREEN_NUM][free] != null ) {
                free++;
            }
            if( free >= DialTheme.slots[SCREEN_NUM].length) {
                free = -1;
            }

            // With no empty slot, the menu opens with only the screen number and a shorter menu id
            // list, and no placement extras.
            if( free < 0 ) {
                Intent menuIntent = new Intent(getApplicationContext(), Menu_Main2.class);
                menuIntent.putExtra( "screen_num", Screen_1.SCREEN_NUM);
                menuIntent.putExtra( "menu_id", "23,25,27,28,30,2,3,4,5,6,7,8,9,10,26,11" );
                startActivity(menuIntent);
                return;
            }


            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display screen	= wm.getDefaultDisplay();
            int screenWidth	= screen.getWidth();
            int screenHeight = screen.getHeight();

            // The default meter size is half of the shorter display side, with a floor of 160 px:
            // a 1080 x 1920 display gives 540, while 240 x 320 gives 120, which is raised to 160.
            int defaultSpacing;
            if( screenWidth > screenHeight ) {
                defaultSpacing = screenHeight / 2;
            }
            else {
                defaultSpacing = screenWidth / 2;
            }
            if( defaultSpacing < 160 ) {
                defaultSpacing = 160;
            }

            // Centres the new square meter on the touch point and clamps it at the top-left edge:
            // with spacing 540 and a press at (300, 200), x = 300 - 270 = 30 and y = 200 - 270 =
            // -70, clamped to 0.
            int tempVar = (int) e.getX() - defaultSpacing / 2;
            int initialX = tempVar;
            tempVar = (int) e.getY() - defaultSpacing / 2;
            int initialY = tempVar;
            if( initialX < 0 ) {
                initialX = 0;
            }
            if( initialY < 0 ) {
                initialY = 0;
            }


            // Asks Menu_Main2 to place a new meter in slot free, at the computed square, with mode
            // 0 and the current display width.
            Intent menuIntent = new Intent(getApplicationContext(), Menu_Main2.class);
            menuIntent.putExtra( "screen_num", SCREEN_NUM);
            menuIntent.putExtra( "meter_layout_num", SCREEN_NUM);
            menuIntent.putExtra( "meter_layout_inx", free);
            menuIntent.putExtra( "meter_x", initialX);
            menuIntent.putExtra( "meter_y", initialY);
            menuIntent.putExtra( "meter_w", defaultSpacing);
            menuIntent.putExtra( "meter_h", defaultSpacing);
            menuIntent.putExtra( "meter_mode", 0);
            menuIntent.putExtra( "screen_width", screenWidth);

            String menu_id = "23,25,27,28,30,15,16,17";

            // Looks for a slot of kind 3 on this screen; onResume builds kind 3 as an
            // DoctorZoomView.
            boolean GPS_present = false;
            for( int w = 0; w < DialTheme.slots[SCREEN_NUM].length; w++ ) {
                if( DialTheme.slots[SCREEN_NUM][w] != null && DialTheme.slots[SCREEN_NUM][w].kind == 3 ) {
                    GPS_present = true;
                    break;
                }
            }
            // The base list gains ",24" when a kind-3 meter already exists, and ",22,24"
            // otherwise, giving "23,25,27,28,30,15,16,17,22,24".
            if( GPS_present ) {
                menu_id += ",24";
            }
            else {
                menu_id += "," + Integer.valueOf(22).toString() + ",24";
            }

            menuIntent.putExtra( "menu_id", menu_id );
            startActivity(menuIntent);
        }
    };


    /******************************************** AdG support ************************************************************
     *
     */
    private final ADGListener adgListener = new ADGListener() {


        @Override
        public void onClickAd() {
        }


        /**
         * 若干の遅延を入れて「次の広告」を読み込む
         */
        @Override
        public void onFailedToReceiveAd( final ADGConsts.ADGErrorCode errorCode ) {

            // On a failed banner load, shows the fallback banner image, which opens the page given
            // by R.string.google_play_welteza_url through adClickListener, and then schedules a
            // retry.
            adgErr = true;
            adLayout.setBackgroundResource(R.drawable.ad_banner_image);
            adLayout.setOnClickListener(adClickListener);

            // Waits on a separate thread, 1 second after a communication error or filler response
            // and 60 seconds for any other code, then restarts the banner on the UI thread if the
            // service still runs and the banner exists; an exception during the wait ends the
            // retry silently.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {

                        if (errorCode == ADGConsts.ADGErrorCode.COMMUNICATION_ERROR
                        || errorCode == ADGConsts.ADGErrorCode.RECEIVED_FILLER) {
                            Thread.sleep(1000);    // 1000ms
                        } else {
                            Thread.sleep(60000);    // その他=60000ms
                        }

                        if( Service_Pack.running && adgBanner != null ) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if( isActive && adgBanner != null ) {
                                        adgBanner.start();  // 次の広告をロード
                                    }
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
            // A later successful load removes the fallback image and its click listener only if a
            // failure had set them; in every case it records the shown ad in Service_Pack.adShown.
            if( adgErr ){
                adLayout.setBackgroundResource(0);
                adLayout.setOnClickListener(null);
            }
            adgErr = false;
            Service_Pack.adShown = true;
        }

    };


    /**
     * Click listener that is attached to adLayout only while a banner failure shows the fallback
     * image.
     */
    private final View.OnClickListener adClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Only clicks on the banner container open the page, through an ACTION_VIEW intent.
            if(view == adLayout){
                startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse( getString( R.string.google_play_welteza_url) ) ) );
            }
        }
    };


    /******************************************** Movie distribution support ************************************************************
     *
     */

    private final AdvancedListener advancedListener = new AdvancedListener() {

        @Override
        public void onLoadStart(String zoneId, final String type) {
        }

        @Override
        public void onLoadResult(String zoneId, final boolean success, final String errorCode, final String type) {
        }
    };

    /**
     * Follows the video ad life cycle and writes the ad timing state shared through Service_Pack.
     */
    private final VAMPListener vampListener = new VAMPListener() {


        @Override
        public void onReceive( String zoneId, final String type ) {
            // Records in the shared Service_Pack.adShown flag that a video ad was received.
            Service_Pack.adShown = true;
        }

        /**
         * 広告再生完了
         */
        @Override
        public void onComplete(String zoneId, final String type) {

            // After a video plays to the end, the banner container is hidden, if one exists, and
            // the next ad is deferred by 900000 ms, which is 15 minutes.
            if( adLayout != null ) {
                adLayout.setVisibility(View.GONE);
            }

            Service_Pack.nextAdTime = System.currentTimeMillis() + 900000L;
        }

        /**
         * 広告再生中断
         */
        @Override
        public void onClose(String zoneId, final String type, final boolean isClose) {

            // isClose true defers ads by 1200000 ms, which is 20 minutes; in either case a new
            // video is loaded while the service runs.
            if( isClose ) {
                // 広告がユーザーの操作によって再生が停止された場合は20分後まで非表示
                Service_Pack.nextAdTime = System.currentTimeMillis() + 1200000L;
            }

            // 次の表示のためにロード
            if( Service_Pack.running && vampAd != null) {
                vampAd.load();
            }
        }

        // 動画を表示
        @Override
        public void onOpen(String zoneId, final String type) {
            // When a video opens, the next ad time moves 450000 ms (7.5 minutes) ahead and
            // pendingWarning is set; the code-7 message shows nothing while pendingWarning is
            // true.
            Service_Pack.nextAdTime = System.currentTimeMillis() + 450000L;
            Service_Pack.pendingWarning = true;
        }


        @Override
        public void onFailedToLoad(VAMPError error, final String type) {

            // Retries a failed video load after a fixed 60-second wait, again on the UI thread and
            // only while the service runs and vampAd exists.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        Thread.sleep(60000);    // 60000=60sec=1min

                        if( Service_Pack.running && vampAd != null) {
                            runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if( vampAd != null ) vampAd.load();  // 次の広告をロード
                                }
                            });
                        }

                    } catch (Exception e) {
                    }

                }

            }).start();

        }

        @Override
        public void onFailedToShow(VAMPError error, final String type) {
        }


        // 動画の有効期限切れ
        @Override
        public void onExpired(String zoneId) {

            // An expired video is replaced by loading a new one, under the same running and
            // non-null checks as the other reload paths.
            if( Service_Pack.running && vampAd != null) {
                vampAd.load();
            }
        }
    };


    /************************************************** AdG interstitial support ***********************************************************
     *
     */

    private final ADGInterstitialListener interstitialListener = new ADGInterstitialListener() {

        /**
         * バナーの受信に成功時に書き出される。
         * アプリに受け取ったことのみのフラグを立てる。
         */
        @Override
        public void onReceiveAd() {
            // Only records receipt in Service_Pack.adShown; showing the ad is left to the code-7
            // message.
            Service_Pack.adShown = true;
        }

        /**
         * エラー時に読み込まれる。エラーコードに応じた処理を行う。
         */
        @Override
        public void onFailedToReceiveAd(final ADGConsts.ADGErrorCode errorCode) {

            // Uses the same back-off as the banner, 1 second for a communication error or filler
            // and 60 seconds otherwise, then preloads again on the UI thread.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {

                        if (errorCode == ADGConsts.ADGErrorCode.COMMUNICATION_ERROR
                                || errorCode == ADGConsts.ADGErrorCode.RECEIVED_FILLER) {
                            Thread.sleep(1000);    // 1000ms
                        } else {
                            Thread.sleep(60000);    // その他=60000ms
                        }

                        if( Service_Pack.running && interstitialAd != null ) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if( interstitialAd != null ) interstitialAd.preload();  // 次の広告をロード
                                }
                            });
                        }

                    } catch (Exception e) {
                    }

                }

            }).start();
        }


        @Override
        public void onClickAd() {


            // A click on the interstitial hides the banner container, when one exists, and pushes
            // the next ad 15 minutes ahead.
            if (adLayout != null) {
                adLayout.setVisibility(View.GONE);
            }

            // 広告がユーザーの操作によって離脱された場合は15分後まで非表示
            Service_Pack.nextAdTime = System.currentTimeMillis() + 900000L;
        }


        /**
         * interstitialが閉じられたときに呼ばれる
         * 閉じられた時に次の広告をロード
         */
        @Override
        public void onCloseInterstitial() {
            // Preloads the next interstitial as soon as one closes, so that isReady() can be true
            // at the next code-7 display request.
            if( Service_Pack.running && interstitialAd != null ) {
                interstitialAd.preload();
            }
        }
    };



    /**
     * Called from onPause. For each filled slot it finds the view through meterIds and saves its
     * state with that kind's method (0 text, 1 bar, 2 surface, 3 image); views that are not found
     * are skipped.
     */
    void pauseMeters() {
        for( int inx = 0; inx < DialTheme.slots[SCREEN_NUM].length; inx++ ) {
            if( DialTheme.slots[SCREEN_NUM][inx] == null ) {
                continue;
            }

            switch( DialTheme.slots[SCREEN_NUM][inx].kind ) {
                case 0 :    {
                                ZoomableSurfaceView mv = ((ZoomableSurfaceView) findViewById( meterIds[inx] ));
                                if( mv != null ) {
                                    mv.saveTileState();
                                }
                            }
                            break;
                case 1 :    {
                                PannableSurfaceView mv = ((PannableSurfaceView) findViewById( meterIds[inx] ));
                                if( mv != null ) {
                                    mv.saveViewState();
                                }
                            }
                            break;
                case 2 :    {
                                GaugeView mv = ((GaugeView) findViewById( meterIds[inx] ));
                                if( mv != null ) {
                                    mv.saveState();
                                }
                            }
                            break;
                case 3 :    {
                                DoctorZoomView mv = ((DoctorZoomView) findViewById( meterIds[inx] ));
                                if( mv != null ) {
                                    mv.saveState();
                                }
                            }
                            break;
            }
        }
    }


    /**
     * Handles message code 4 with arg1 0. Every meter except the one in slot meterInx runs its
     * kind's call: restoreTileState, restoreSavedViewSilently, restoreWithoutNotify or
     * restoreSavedLayout.
     */
    void pauseMetersExcept( int meterInx ) {
        for( int inx = 0; inx < DialTheme.slots[SCREEN_NUM].length; inx++ ) {
            if( DialTheme.slots[SCREEN_NUM][inx] == null ) {
                continue;
            }

            switch (DialTheme.slots[SCREEN_NUM][inx].kind) {
                case 0:     {
                                ZoomableSurfaceView mv = ((ZoomableSurfaceView) findViewById(meterIds[inx]));
                                if( mv != null && inx != meterInx) {
                                    mv.restoreTileState();
                                }
                            }
                            break;
                case 1:     {
                                PannableSurfaceView mv = ((PannableSurfaceView) findViewById(meterIds[inx]));
                                if( mv != null && inx != meterInx) {
                                    mv.restoreSavedViewSilently();
                                }
                            }
                            break;
                case 2:     {
                                GaugeView mv = ((GaugeView) findViewById(meterIds[inx]));
                                if( mv != null && inx != meterInx) {
                                    mv.restoreWithoutNotify();
                                }
                            }
                            break;
                case 3:     {
                                DoctorZoomView mv = ((DoctorZoomView) findViewById(meterIds[inx]));
                                if( mv != null && inx != meterInx) {
                                    mv.restoreSavedLayout();
                                }
                            }
                            break;
            }
        }
    }


    /**
     * Handles message code 4 with arg1 1. Every meter except slot meterInx runs enterActualSize,
     * zoomToOverview, resumeDisplay or showOriginalSize; a meterInx of -1 includes every meter.
     */
    void resumeMetersExcept( int meterInx ) {
        for( int inx = 0; inx < DialTheme.slots[SCREEN_NUM].length; inx++ ) {
            if( DialTheme.slots[SCREEN_NUM][inx] == null ) {
                continue;
            }

            switch( DialTheme.slots[SCREEN_NUM][inx].kind ) {
                case 0 : 	
							{
								ZoomableSurfaceView mv = ((ZoomableSurfaceView) findViewById( meterIds[inx] ));
								if( mv != null && inx != meterInx) {
									mv.enterActualSize();
								} 
							}
							break;
                case 1 : 
							{
								PannableSurfaceView mv = ((PannableSurfaceView) findViewById(meterIds[inx]));
								if(  mv != null && inx != meterInx) {
									mv.zoomToOverview();
								}
							}
							break;
                case 2 :
							{
								GaugeView mv = ((GaugeView) findViewById(meterIds[inx]));
								if( mv != null && inx != meterInx) {
									mv.showActualSize();
								}
							}
							break;
                case 3 : 
							{
								DoctorZoomView mv = ((DoctorZoomView)findViewById(meterIds[inx])); 
								if( mv != null && inx != meterInx) {
									mv.showOriginalSize(); 
								}
							}
							break;
            }
        }
    }


    /********************************** Message handler *******************************************************
     *
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 0 navigates and then finishes: arg1 1 opens the screen chosen by
            // Service_Pack.selectScreenClass, arg1 2 opens the activity class held in obj, and
            // arg1 0 only finishes. A null obj or an unknown arg1 returns before finish().
            if( msg.what == 0 ) {
                switch( msg.arg1 ) {
                    case 0 :    // 本アクティビティを終了させる
                        break;
                    case 1 :    // 別のスクリーンを起動させる
                        {
                            Intent menuIntent = new Intent(getApplicationContext(), Service_Pack.selectScreenClass());
                            startActivity(menuIntent);
                        }
                        break;
                    case 2 :     // 別のアクティビティを起動させる
                        {
                            if( msg.obj == null ) {
                                return;
                            }
                            Intent intent = new Intent(getApplicationContext(), (Class<?>)msg.obj);
                            startActivity(intent);
                        }
                        break;
                    default:
                        return;
                }
                finish();
            }
            else if( msg.what == 3 ) {
                // Code 3 carries the license results that handleLicenseState posts. arg1 0 stops
                // Service_Pack, opens Menu_License_NG and finishes; arg1 1 opens
                // Menu_License_Request and keeps this screen.
                switch( msg.arg1 ) {
                    case 0 :    // サービスを止めて本アクティビティを終了させる
                        {
                            Intent intent = new Intent(getApplicationContext(), Service_Pack.class);
                            stopService(intent);

                            intent = new Intent(getApplicationContext(), Menu_License_NG.class);
                            startActivity(intent);
                        }
                        finish();
                        break;
                    case 1 :
                        {
                            Intent intent = new Intent(getApplicationContext(), Menu_License_Request.class);
                            startActivity(intent);
                        }
                        break;
                    default:
                        return;
                }
            }
            else if( msg.what == 4 ) {
                // Code 4 pauses (arg1 0) or resumes (arg1 1) all meters except the one whose slot
                // index is in arg2.
                switch( msg.arg1 ) {
                    case 0 :
                        {
                            pauseMetersExcept( msg.arg2 );
                        }
                        break;
                    case 1 :
                        {
                            resumeMetersExcept( msg.arg2 );
                        }
                        break;
                    default:
                        return;
                }
            }
            else if( msg.what == 5 ) {
                // Code 5 opens Menu_Main2 for the meter in slot arg2, with the menu id string
                // passed in obj. It needs a non-null obj and an arg1 from 0 to 3, and arg2 must
                // index a filled slot or the field reads throw.
                if( msg.obj != null && msg.arg1 >= 0 && msg.arg1 <= 3 ) {
                    Intent menuIntent = new Intent(getApplicationContext(), Menu_Main2.class);
                    menuIntent.putExtra( "screen_num", DialTheme.slots[SCREEN_NUM][msg.arg2].infoNum);
                    menuIntent.putExtra( "meter_layout_num", SCREEN_NUM);
                    menuIntent.putExtra( "meter_layout_inx", msg.arg2);
                    menuIntent.putExtra( "meter_x", DialTheme.slots[SCREEN_NUM][msg.arg2].left);
                    menuIntent.putExtra( "meter_y", DialTheme.slots[SCREEN_NUM][msg.arg2].top);
                    menuIntent.putExtra( "meter_w", DialTheme.slots[SCREEN_NUM][msg.arg2].width);
                    menuIntent.putExtra( "meter_h", DialTheme.slots[SCREEN_NUM][msg.arg2].height);
                    menuIntent.putExtra( "meter_mode", DialTheme.slots[SCREEN_NUM][msg.arg2].mode);
                    menuIntent.putExtra( "screen_width", DialTheme.slots[SCREEN_NUM][msg.arg2].screenWidth);
                    menuIntent.putExtra( "menu_id", (String)msg.obj);
                    startActivity(menuIntent);
                }
            }
            else if( msg.what == 7 ) {              // ショートフィルム表示/画像表示
                // arg1 1 closes an interstitial that is on screen.
                if( msg.arg1 == 1 ) {
                    if( interstitialAd != null && interstitialAd.isShow() ) {
                        interstitialAd.dismiss();
                    }
                }
                else if( msg.arg1 == 0 ) {
                    // arg1 0 shows an ad only when the screen is active, currentScreenId is at
                    // least 100, no warning is pending and the deferral time has passed; the
                    // interstitial is chosen over the video when both are ready.
                    if( isActive && Service_Pack.currentScreenId >= 100 && !Service_Pack.pendingWarning && System.currentTimeMillis() >= Service_Pack.nextAdTime ) {
                        if( interstitialAd != null && interstitialAd.isReady() ) {
                            interstitialAd.show();
                            // Showing the interstitial defers the next ad by 7.5 minutes and sets
                            // pendingWarning, as the video's onOpen does.
                            Service_Pack.nextAdTime = System.currentTimeMillis() + 450000L;
                            Service_Pack.pendingWarning = true;
                        }
                        else if( vampAd != null && vampAd.isReady() ) {
                            vampAd.show();
                        }
                    }
                }
            }
        }
    };


    /**
     * Returns true when the GPS dialog may follow. License states 0, 2 and 4 pass (2 also calls
     * checkLicense); 1 posts the license-failed message; 3 rechecks and posts the license-request
     * message; other states fail. A session whose getObdType() is not "OBD1" posts the
     * license-failed message, and a null session returns false.
     */
    private boolean handleLicenseState() {
        if( Service_Pack.session != null ) {
            if( Service_Pack.session.getObdType().equals("OBD1") ) {
                switch( Service_Pack.session.getLicenseState() ) {
                    case 0:
                        return true;
                    case 1:
                        {
                            Message uiMessage = messageHandler.obtainMessage(3, 0, -1);
                            uiMessage.sendToTarget();
                        }
                        return false;
                    case 2:
                        Service_Pack.session.checkLicense();
                        return true;
                    case 3:
                        {
                            Service_Pack.session.checkLicense();
                            Message uiMessage = messageHandler.obtainMessage(3, 1, -1);
                            uiMessage.sendToTarget();
                        }
                        return false;
                    case 4:
                        return true;
                    default:
                        return false;
                }
            }
            else {
                Message uiMessage = messageHandler.obtainMessage(3, 0, -1);
                uiMessage.sendToTarget();
            }
        }
        return false;
    }


    /**
     * Offers the location settings only when this screen's map option is on, gpsDialogShown is
     * false, no location manager exists and starting updates fails; startLocationUpdates is not
     * called when locationManager is already set.
     */
    private void showGpsDialog() {
        if( GaugeTable.displayOptions[SCREEN_NUM].enabled && !Service_Pack.gpsDialogShown ) {
            if( Service_Pack.locationManager == null && !Service_Pack.startLocationUpdates() ) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle( R.string.dialog_GPS_ON_title );
                alertBuilder.setMessage(R.string.dialog_GPS_ON_text);
                alertBuilder.setCancelable( true );
                alertBuilder.setIcon( android.R.drawable.ic_menu_mylocation );
                alertBuilder.setPositiveButton(R.string.dialog_GPS_ON_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent TempIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);	// Location setting display
                        startActivity(TempIntent);
                    }
                });
                // Cancel sets gpsDialogShown, so the first condition fails on later resumes and the
                // dialog is not offered again.
                alertBuilder.setNegativeButton(R.string.dialog_GPS_ON_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Service_Pack.gpsDialogShown = true;
                    }
                } );
                AlertDialog alert = alertBuilder.create();
                alert.show();
            }
        }
    }


    private void clearState() {
    }


    /**
     * This is the last callback that will be received before your Activity is discarded.
     * Through this callback you have a last chance to release any resources that have been 
     * allocated to your Activity and unregister any listeners that have been registered.
     */
    @Override
    public void onDestroy() {
        // Marks the screen inactive before teardown, so a code-7 message that arrives now shows no
        // ad.
        isActive = false;
        super.onDestroy();

        // Stops the banner's automatic loading; adgBanner is null when onCreate hid the banner.
        if (adgBanner != null) {
            adgBanner.stop();       // 広告の自動ロードを止める
            adgBanner = null;
        }
        interstitialAd = null;
        vampAd = null;
        clearState();

        gestureDetector = null;

        // Empties the three containers, detaches baseLayout from its parent and drops the
        // references, so nothing later in this instance may use these layouts.
        mapLayout.removeAllViewsInLayout();
        meterLayout.removeAllViewsInLayout();
        baseLayout.removeAllViewsInLayout();

        mapLayout.removeAllViews();
        meterLayout.removeAllViews();
        baseLayout.removeAllViews();

        ((ViewGroup)baseLayout.getParent()).removeView( baseLayout );

        baseLayout = null;
        mapLayout = null;
        meterLayout = null;
    }


    /**
     * Suspend your Activity and save the state of the meter views.
     */
    @Override
    public void onPause(){
        // Pauses the banner's automatic loading and saves every meter's state through pauseMeters.
        isActive = false;
        super.onPause();

        if( adgBanner != null ) {
            adgBanner.pause();     // 広告の自動ロードを止める
        }
        clearState();
        pauseMeters();
    }

    
    /**
     * Restart the Activity after the user has brought your app to the foreground after being in the background.
     */
    @Override
    public void onRestart() {
        super.onRestart();
    }


    /**
     * Resume the Activity with the state at which you left it. You should quickly restart
     * the UI to provide an interactive experience to the user and subsequently perform
     * data refreshes or content updates.
     */
    @Override
    public void onResume(){
        super.onResume();

        // Restarts the banner loading that onPause paused.
        if( adgBanner != null ) {
            adgBanner.start();     // 広告の自動ロードを再開
        }

        // 大広告が表示中に広告が割込処理→その後元のアクティビティに復帰した場合に表示中を終了させる
        if( interstitialAd != null && interstitialAd.isShow() ) {
            interstitialAd.dismiss();
        }

        // Setting currentScreenId to 100 meets the at-least-100 test of the code-7 ad message, and
        // registering messageHandler sends service and meter messages to this instance.
        Service_Pack.currentScreenId = 100;
        Service_Pack.uiHandler = messageHandler;

        if( Service_Pack.session != null ) {
            Service_Pack.session.saveLastScreen();
        }

        // Builds the screen only while Service_Pack is running; otherwise control falls through to
        // Screen_0 and this activity finishes.
        if( Service_Pack.isRunning() ) {
            Service_Pack.logScreenView(Screen_1.this, "Screen_1");
            // The event label is "stand-alone Mode" or "active", and the protocol label is looked
            // up by vehicleType in ObdConfig.protocolCommands.
            Service_Pack.logEvent("Screen_1", (Service_Pack.standAlone ? "stand-alone Mode" : "active"), getString(ObdConfig.protocolCommands[Service_Pack.vehicleType].labelResId) );

            int screenOrientation = getResources().getConfiguration().orientation;
            WindowManager wm	= (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display screen		= wm.getDefaultDisplay();
            int screenWidth		= screen.getWidth();

            // Uses the same map set-up as onCreate. When the map is on, a fragment tagged
            // "mapFragment_1" is created once and kept with setRetainInstance(true), or an
            // existing one reapplies its settings. When the map is off, any fragment with that tag
            // is passed to a transaction and the map container is emptied.
            if( GaugeTable.displayOptions[SCREEN_NUM].enabled ) {
                FragmentManager fMgr = getSupportFragmentManager();
                MapFragment mapFragment = (MapFragment)fMgr.findFragmentByTag("mapFragment_1");
                if( mapFragment == null ) {
                    Fragment fragment = MapFragment.newInstance(SCREEN_NUM);
                    fragment.setRetainInstance(true);

                    FragmentTransaction ft = fMgr.beginTransaction();
                    ft.replace(R.id.meter_id_map, fragment, "mapFragment_1");
                    ft.commitAllowingStateLoss();
                    fMgr.executePendingTransactions();
                }
                else {
                    mapFragment.applyMapSettings();
                }
            }
            else {
                FragmentManager fMgr = getSupportFragmentManager();
                MapFragment mapFragment = (MapFragment)fMgr.findFragmentByTag("mapFragment_1");
                if( mapFragment != null ) {
                    FragmentTransaction ft = fMgr.beginTransaction();
                    ft.remove(mapFragment);
                    ft.commitAllowingStateLoss();
                    fMgr.executePendingTransactions();
                }
                mapLayout.removeAllViewsInLayout();
                mapLayout.removeAllViews();
            }

            // All meter views are removed before rebuilding, so repeated resumes do not stack
            // duplicate views; the slots are read only after DialTheme.compactSlots has run for
            // this screen.
            meterLayout.removeAllViews();
            DialTheme.compactSlots(SCREEN_NUM);


            boolean meterViewExists = false;

            // Builds one view per filled slot; the slot index picks the view id and is also passed
            // to the view.
            for( int inx = 0; inx < DialTheme.slots[SCREEN_NUM].length; inx++ ) {
                if( DialTheme.slots[SCREEN_NUM][inx] == null ) {
                    continue;
                }

                meterViewExists	= true;
                int kind			= DialTheme.slots[SCREEN_NUM][inx].kind;
                int infoNum_adj		= DialTheme.slots[SCREEN_NUM][inx].infoNum;
                int left_adj		= DialTheme.slots[SCREEN_NUM][inx].left;
                int top_adj			= DialTheme.slots[SCREEN_NUM][inx].top;
                int width_adj		= DialTheme.slots[SCREEN_NUM][inx].width;
                int height_adj		= DialTheme.slots[SCREEN_NUM][inx].height;
                int mode_adj		= DialTheme.slots[SCREEN_NUM][inx].mode;
                int screenWidth_adj	= DialTheme.slots[SCREEN_NUM][inx].screenWidth;
                int posX;
                int posY;
                // When the stored screenWidth differs from the display width, the position is
                // recomputed and screenWidth is set to the new width. The next resume at the same
                // width then takes the else branch, which uses left and top directly as the
                // position.
                if( screenWidth_adj != screenWidth ) {		// correct meter placement if other widths were used before
                    DialTheme.slots[SCREEN_NUM][inx].screenWidth = screenWidth;
                    if( screenOrientation == Configuration.ORIENTATION_PORTRAIT ) {
                        if( kind != 1 ) {
                            // For example, display width 1080, slot top 200 and height 300 give
                            // posX = 1080 - 500 = 580, clamped to 0 if negative; posY is left,
                            // also clamped.
                            posX = screenWidth - (top_adj + height_adj);
                            if( posX < 0 ) {
                                posX = 0;
                            }
                            posY = left_adj;
                            if( posY < 0 ) {
                                posY = 0;
                            }
                        }
                        else {
                            // Kind 1 uses half the width and half the height, without clamping:
                            // width 400, height 200, top 100, left 50 and display width 1080 give
                            // posX = 1080 - 200 - 200 = 680 and posY = 50 + 200 - 100 = 150.
                            int H2 = width_adj / 2;
                            int G2 = height_adj / 2;
                            posX = screenWidth - (top_adj + G2) - H2;
                            posY = left_adj + H2 - G2;
                        }
                    }
                    else if( kind != 1 ) {
                        // Landscape, other kinds: posX is top and posY is the old screenWidth
                        // minus (left + width), both clamped at 0.
                        posX = top_adj;
                        posY = screenWidth_adj - (left_adj + width_adj);
                        if( posX < 0 ) {
                            posX = 0;
                        }
                        if( posY < 0 ) {
                            posY = 0;
                        }
                    }
                    else {
                        // Landscape, kind 1: posX = top + height/2 - width/2 and posY = old
                        // screenWidth - (left + width/2) - height/2, both unclamped.
                        int H2 = width_adj / 2;
                        int G2 = height_adj / 2;
                        posX = top_adj + G2 - H2;
                        posY = screenWidth_adj - (left_adj + H2) - G2;
                    }
                }
                else {
                    posX = left_adj;
                    posY = top_adj;
                }


                // Each kind gets its own view class. The first three share one constructor pattern
                // and are drawn on top with setZOrderOnTop; mode 1 adds them at full size, mode 2
                // at 1 x 1, and any other mode at width by height.
                switch( kind ) {
                    case 0 :
                    {
                        ZoomableSurfaceView meterView = new ZoomableSurfaceView(getApplicationContext(), messageHandler, infoNum_adj, posX, posY, width_adj, height_adj, SCREEN_NUM, inx, mode_adj);
                        meterView.setZOrderOnTop(true);
                        meterView.setId(meterIds[inx]);
                        meterView.setVisibility(View.VISIBLE);
                        if (mode_adj == 1) {
                            meterLayout.addView(meterView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        } else if (mode_adj == 2) {
                            meterLayout.addView(meterView, 1, 1);

                        } else {
                            meterLayout.addView(meterView, width_adj, height_adj);
                        }
                    }
                    break;
                    case 1 :
                    {
                        PannableSurfaceView meterView = new PannableSurfaceView(getApplicationContext(), messageHandler, infoNum_adj, posX, posY, width_adj, height_adj, SCREEN_NUM, inx, mode_adj);
                        meterView.setZOrderOnTop(true);
                        meterView.setId(meterIds[inx]);
                        meterView.setVisibility(View.VISIBLE);
                        if (mode_adj == 1) {
                            meterLayout.addView(meterView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        } else if (mode_adj == 2) {
                            meterLayout.addView(meterView, 1, 1);

                        } else {
                            meterLayout.addView(meterView, width_adj, height_adj);
                        }
                    }
                    break;
                    case 2 :
                    {
                        GaugeView meterView = new GaugeView(getApplicationContext(), messageHandler, infoNum_adj, posX, posY, width_adj, height_adj, SCREEN_NUM, inx, mode_adj);
                        meterView.setZOrderOnTop(true);
                        meterView.setId(meterIds[inx]);
                        meterView.setVisibility(View.VISIBLE);
                        if (mode_adj == 1) {
                            meterLayout.addView(meterView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        } else if (mode_adj == 2) {
                            meterLayout.addView(meterView, 1, 1);

                        } else {
                            meterLayout.addView(meterView, width_adj, height_adj);
                        }
                    }
                    break;
                    case 3 :
                    {
                        // The kind-3 view takes this activity and the map option, shows the
                        // doctor_level_list drawable and always fills meterLayout.
                        DoctorZoomView meterView = new DoctorZoomView(getApplicationContext(), messageHandler, this, posX, posY, width_adj, height_adj, SCREEN_NUM, inx, mode_adj, GaugeTable.displayOptions[SCREEN_NUM].enabled);
                        meterView.setImageResource(R.drawable.doctor_level_list);
                        meterView.setId(meterIds[inx]);
                        meterView.setVisibility(View.VISIBLE);

                        meterLayout.addView(meterView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                    break;
                }
            }


            // With no meter and no map, the no_info layout is added, and its first row gets a
            // space and the screen number appended.
            if( !meterViewExists && !GaugeTable.displayOptions[SCREEN_NUM].enabled ) {
                View v = getLayoutInflater().inflate(R.layout.no_info, baseLayout, false);
                meterLayout.addView(v);

                TextView texts = (TextView) findViewById(R.id.textRow1);
                String screenNum = texts.getText() + " " + Integer.valueOf(SCREEN_NUM).toString();
                texts.setText(screenNum);
                // Text sizes come from ObdConfig.textSizes[Service_Pack.fontSize]: the first
                // row gets 1.4 times that value and the other rows 0.75 times, so a value of 20
                // gives 28 and 15.
                texts.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 1.4f);

                ((TextView) findViewById(R.id.textRow2)).setTextSize( ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f );
                ((TextView) findViewById(R.id.textRow3)).setTextSize( ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f );

                ((TextView) findViewById(R.id.textRow41)).setTextSize( ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f );
                ((TextView) findViewById(R.id.textRow42)).setTextSize( ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f );
                ((TextView) findViewById(R.id.textRow43)).setTextSize( ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f );

                ((TextView) findViewById(R.id.textRow51)).setTextSize( ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f );
                ((TextView) findViewById(R.id.textRow52)).setTextSize( ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f );
                ((TextView) findViewById(R.id.textRow53)).setTextSize( ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f );

                ((TextView) findViewById(R.id.textRow61)).setTextSize( ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f );
                ((TextView) findViewById(R.id.textRow62)).setTextSize( ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f );
                ((TextView) findViewById(R.id.textRow63)).setTextSize( ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f );

                ((TextView) findViewById(R.id.textRow71)).setTextSize( ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f );
                ((TextView) findViewById(R.id.textRow72)).setTextSize( ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f );
                ((TextView) findViewById(R.id.textRow73)).setTextSize( ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f );

                ((TextView) findViewById(R.id.textRow81)).setTextSize( ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f );
                ((TextView) findViewById(R.id.textRow82)).setTextSize( ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f );
                ((TextView) findViewById(R.id.textRow83)).setTextSize( ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f );
            }

            // The GPS dialog is offered only when the license check lets the screen run.
            if( handleLicenseState() ) {
                showGpsDialog();
            }

            // isActive becomes true only after the whole build, which allows the code-7 message to
            // show ads.
            isActive = true;
            return;
        }

        // Reached only when the service is not running: opens Screen_0 and finishes this screen.
        Intent menuIntent = new Intent(getApplicationContext(), Screen_0.class);
        startActivity(menuIntent);
        finish();
    }


    /**
     * The system calls this method when the activity is about to be displayed to the user. 
     * As long as your app is visible, you will use this method for several things.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    
    // The comment of super.onStop() covers all the important information regarding this callback
    @Override
    public void onStop() {
        isActive = false;
        super.onStop();
        clearState();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs CrashHandler as the default handler for uncaught exceptions on every thread of
        // the process.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), this));


        // Sets a translucent pixel format, keeps the screen on while this window is visible and
        // removes the title bar; Android requires requestWindowFeature to come before
        // setContentView and throws otherwise.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The detector must exist before onTouchEvent runs, because onTouchEvent uses it without a
        // null check.
        gestureDetector = new GestureDetector(getApplicationContext(), gestureListener);

        setContentView(R.layout.screen_main);
        baseLayout  = (android.widget.FrameLayout) findViewById( R.id.meter_id_base );
        mapLayout   = (android.widget.FrameLayout) findViewById( R.id.meter_id_map );
        meterLayout = (android.widget.FrameLayout) findViewById( R.id.meter_id_meter );

        // A background bitmap configured for this screen replaces the base layout's background.
        if( GaugeTable.colorSchemes[SCREEN_NUM].backgroundImage != null ) {
            baseLayout.setBackgroundDrawable( new BitmapDrawable(getResources(), GaugeTable.colorSchemes[SCREEN_NUM].backgroundImage) );
        }


        // ********** AdG Banner Ad. (License N/A) ***********
        adLayout = (android.widget.FrameLayout)findViewById(R.id.adgView);
		// No banner for a genuine session or once Service_Pack.ended is set; adLayout and
		// adgBanner then stay null, which the listeners and lifecycle methods check. A null
		// session that has not ended still gets the banner.
		if( (Service_Pack.session != null && Service_Pack.session.isGenuine) || Service_Pack.ended ) {
			adLayout.setVisibility(FrameLayout.GONE);
			adLayout = null;
			adgBanner = null;
		}
		else {
			adLayout.setVisibility(FrameLayout.VISIBLE);

			// initialize AudienceNetwork
			if( !AudienceNetworkAds.isInitialized(getApplicationContext()) ) {
				// Audience Network is initialised once per process, before the banner is built.
				AudienceNetworkAds.initialize(getApplicationContext());
			}

			// The banner uses the SP frame size, sound off and adgListener for load results;
			// onResume calls start() on it.
			adgBanner = new ADG(this);

			//ADGオブジェクトに受け取る広告枠コードを設定
			adgBanner.setLocationId( "ADG_BANNER_LOCATION_ID" );

			//ADGオブジェクトに受け取る広告サイズを設定
			adgBanner.setAdFrameSize( ADG.AdFrameSize.SP );

			/**
			 * ADGListenerを登録
			 * これにより広告の表示状態をActivity側が検知(フック)できるようになる
			 */
			adgBanner.setAdListener( adgListener );

			adgBanner.setEnableSound(false);

			adLayout.addView(adgBanner);        // Activityで使用しているレイアウトに追加
		}


        // *********** Shortie movie ad. (License N/A) **********
        /**
         * VAMP (動画広告)
         */
        if (Service_Pack.session != null && !Service_Pack.session.isGenuine) {
            // Video and interstitial ads exist only for a non-null session that is not genuine;
            // both begin loading here so they can be ready when a code-7 message arrives.
            vampAd = VAMP.getVampInstance(Screen_1.this, "VAMP_PLACEMENT_ID");
            vampAd.setVAMPListener(vampListener);
            vampAd.setAdvancedListener(advancedListener);

            vampConfig = VAMPConfiguration.getInstance();
            // スキップ可能な広告を表示するかどうか設定できる
            vampConfig.setPlayerCancelable(true);

            vampAd.load();
        }


        // *********** Full screen ad. (License N/A) **********
        /**
         * AdG Interstitial
         */
        if (Service_Pack.session != null && !Service_Pack.session.isGenuine) {
            interstitialAd = new ADGInterstitial(this);

            //ADGInterstitialオブジェクトに受け取る広告枠コードを設定
            interstitialAd.setLocationId("ADG_INTERSTITIAL_LOCATION_ID");

            interstitialAd.setEnableSound(false);
            interstitialAd.setCloseButtonType(2);

            /**
             * ADGInterstitialListenerを登録
             * これにより広告の表示状態をActivity側が検知することができる
             */
            interstitialAd.setAdListener(interstitialListener);

            interstitialAd.preload();
        }


        // *************** Map ************
        if( GaugeTable.displayOptions[Screen_1.SCREEN_NUM].enabled ) {
            // Applies the same map handling as onResume, once, at creation.
            FragmentManager fMgr = getSupportFragmentManager();
            MapFragment mapFragment = (MapFragment)fMgr.findFragmentByTag("mapFragment_1");
            if( mapFragment == null ) {
                Fragment fragment = MapFragment.newInstance(SCREEN_NUM);
                fragment.setRetainInstance(true);

                FragmentTransaction ft = fMgr.beginTransaction();
                ft.replace(R.id.meter_id_map, fragment, "mapFragment_1");
                ft.commit();
                fMgr.executePendingTransactions();
            }
            else {
                mapFragment.applyMapSettings();
            }
        }
        else {
            FragmentManager fMgr = getSupportFragmentManager();
            MapFragment mapFragment = (MapFragment)fMgr.findFragmentByTag("mapFragment_1");
            if( mapFragment != null ) {
                FragmentTransaction ft = fMgr.beginTransaction();
                ft.remove(mapFragment);
                ft.commit();
                fMgr.executePendingTransactions();
            }

            mapLayout.removeAllViewsInLayout();
            mapLayout.removeAllViews();
        }
    }


    @Override
    public boolean onTouchEvent( MotionEvent touchEvent) {
        // Every touch on the activity goes to the gesture detector, and its result is returned as
        // whether the event was consumed.
        return gestureDetector.onTouchEvent( touchEvent );
    }


}
