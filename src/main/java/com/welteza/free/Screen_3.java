/*
 * Runs dashboard screen slot 3. On each resume it reloads the saved meter layout for slot 3 and
 * builds one drawing view per entry, and it can host a map fragment behind them. Shared static
 * state in Service_Pack, DialTheme and GaugeTable drives the screen. The screen installs
 * its own Handler as Service_Pack.uiHandler, so meter views and other code can post messages that
 * switch screens, resume or stop meters, open the meter menu or show a full-screen ad. Taps cycle
 * to the next screen and long presses open the menu for adding a meter. Banner, interstitial and
 * VAMP ads are created in onCreate and rescheduled through their listeners, and
 * Service_Pack.nextAdTime and pendingWarning limit how often a full-screen ad may appear.
 */
package com.welteza.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class Screen_3 extends FragmentActivity
{
	/**
	 * Built in onCreate and set to null in onDestroy; onTouchEvent forwards every touch to it, so
	 * it must not receive touches after destroy.
	 */
	private GestureDetector gestureDetector;

	
    /**
     * View ids given to meter views in onResume, indexed by layout slot. pauseMeters,
     * resumeMetersExcept and stopMetersExcept find the views through the same index, so
     * DialTheme.slots[3] must hold at most ten entries or those lookups run past this array.
     */
    private final int[] meterIds = {
    	   R.id.meter_id_0, 
    	   R.id.meter_id_1, 
    	   R.id.meter_id_2, 
    	   R.id.meter_id_3, 
    	   R.id.meter_id_4,
    	   R.id.meter_id_5, 
    	   R.id.meter_id_6, 
    	   R.id.meter_id_7, 
    	   R.id.meter_id_8, 
    	   R.id.meter_id_9
    	   };    

	/**
	 * Found in onCreate from R.layout.screen_main. baseLayout carries the slot-3 background
	 * bitmap, mapLayout hosts the map fragment and meterLayout receives the meter views. All three
	 * are emptied and set to null in onDestroy.
	 */
	private FrameLayout baseLayout = null;
	private FrameLayout mapLayout = null;
	private FrameLayout meterLayout = null;
	/**
	 * Container for the banner. onCreate sets it to null when ads are off, which is why the VAMP
	 * and interstitial callbacks test it before hiding it.
	 */
	private FrameLayout adLayout = null;

	private ADG adgBanner = null;
	/**
	 * Created only for a session that is non-null and not ad-free; otherwise null, and each use
	 * below tests for that.
	 */
	private ADGInterstitial interstitialAd = null;

	private VAMP vampAd= null;
	private VAMPConfiguration vampConfig = null;

	/**
	 * True while the local fallback image stands in for a failed banner request, so onReceiveAd
	 * knows it has an image and click handler to remove.
	 */
	private boolean adFallbackShown = false;

	/**
	 * True only from the end of a successful onResume until the next onPause, onStop or onDestroy;
	 * handler case 7 shows a full-screen ad only while it is set.
	 */
	private boolean visible = false;

	
	
	//----------------------------------------------------------
	// Checks the license state of an OBD1 session; true when the screen may go on normally
	private boolean checkDeviceStatus() {
		
		// With no session the method returns false without posting anything, so onResume silently
		// skips the GPS dialog. A session that is not OBD1 is sent down the same path as license
		// state 1.
		if (Service_Pack.session != null) {
			if (Service_Pack.session.getObdType().equals("OBD1")) {
				// States 0, 2 and 4 let the screen continue, and 2 and 3 also start a new license
				// check. States 1 and 3 post message 3 to handler: arg1 0 stops the service and
				// leaves for Menu_License_NG, while arg1 1 only opens Menu_License_Request on top
				// of this screen. Any other state returns false and posts no message.
				switch (Service_Pack.session.getLicenseState()) { 
				case 0: 
					return true;
				case 1: 
					handler.obtainMessage(3, 0, -1).sendToTarget();
					return false;
				case 2:
					Service_Pack.session.checkLicense();
					return true; 
				case 3:
					Service_Pack.session.checkLicense();
					handler.obtainMessage(3, 1, -1).sendToTarget();
					return false;
				case 4: 
					return true;
				default:
					return false;
				}
			}
			else {
				handler.obtainMessage(3, 0, -1).sendToTarget();
				return false;
			}
		}
		return false;
	}
	//----------------------------------------------------------
	private void showGpsDialog() {
   	 // The dialog appears only when the slot-3 map is enabled, there is no fix yet, no location
   	 // manager exists and Service_Pack.startLocationUpdates reports failure.
   	 if (GaugeTable.displayOptions[3].enabled) {
			if (Service_Pack.gpsDialogShown == false && Service_Pack.locationManager == null) {
				if (!Service_Pack.startLocationUpdates()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.dialog_GPS_ON_title);
	    			builder.setMessage(R.string.dialog_GPS_ON_text);
					builder.setCancelable(true);
					builder.setIcon(android.R.drawable.ic_menu_mylocation);
					builder.setPositiveButton(R.string.dialog_GPS_ON_button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// The OK button only opens the system location settings. The checks
							// above run again on the next onResume.
							Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			    	        startActivity(intent);	
					}}
					);
					builder.setNegativeButton(R.string.dialog_GPS_ON_button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Marking the fix as present makes the second condition above false, so
						// declining suppresses the dialog on every later resume too.
						Service_Pack.gpsDialogShown = true;
					}}
					);
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
   	 }
	}
	//----------------------------------------------------------
	private void cleanup() {
   	}
	//----------------------------------------------------------
	void pauseMeters() {
		
    	// Each entry's type picks the view class to cast to. It must match the class that onResume
    	// created for that slot, which it does because both read the same entry. Slots whose view
    	// is not found are skipped.
    	for (int i = 0; i < DialTheme.slots[3].length; i++) {
    		if (DialTheme.slots[3][i] != null) {
	    		switch (DialTheme.slots[3][i].kind) {
	        	case 0: 
	    	   		ZoomableSurfaceView svtv = (ZoomableSurfaceView)findViewById(meterIds[i]);
	    	   		if (svtv != null) svtv.saveTileState(); 
	    			break;
	        	case 1:  
	    	   		PannableSurfaceView svpb = (PannableSurfaceView)findViewById(meterIds[i]);
	    	   		if (svpb != null) svpb.saveViewState();
	    			break;
	        	case 2: 
	    	   		GaugeView svgv = (GaugeView)findViewById(meterIds[i]);
	    	   		if (svgv != null) svgv.saveState(); 
	    			break;
	        	case 3:
	    	   		DoctorZoomView svdv = (DoctorZoomView)findViewById(meterIds[i]);
	    	   		if (svdv != null) svdv.saveState(); 
	    			break;
	    		}
    		}
    	}	
	}
	//----------------------------------------------------------
	void resumeMetersExcept(int except) {
		
    	// except is a slot index whose meter keeps its current state. Any value outside 0 to
    	// length-1, such as -1, resumes every meter. handler case 4 passes msg.arg2 here.
    	for (int i = 0; i < DialTheme.slots[3].length; i++) {
    		if (DialTheme.slots[3][i] != null) {
	    		switch (DialTheme.slots[3][i].kind) {
	        	case 0: 
	        		ZoomableSurfaceView svtv = (ZoomableSurfaceView)findViewById(meterIds[i]);
	    	   		if (svtv != null && i != except) svtv.restoreTileState(); 
	    			break;
	        	case 1:  
	    	   		PannableSurfaceView svpb = (PannableSurfaceView)findViewById(meterIds[i]);
	    	   		if (svpb != null && i != except) svpb.restoreSavedViewSilently();
	    			break;
	        	case 2: 
	        		GaugeView svgv = (GaugeView)findViewById(meterIds[i]);
	    	   		if (svgv != null && i != except) svgv.restoreWithoutNotify(); 
	    			break;
	        	case 3: 
	    	   		DoctorZoomView svdv = (DoctorZoomView)findViewById(meterIds[i]);
	    	   		if (svdv != null && i != except) svdv.restoreSavedLayout(); 
	    			break;
	    		}
    		}
    	}	
	}
	//----------------------------------------------------------
	void stopMetersExcept(int except) {
		
    	// Same walk as resumeMetersExcept, but it collapses each meter to 1x1. For example, except = 2 collapses
    	// every meter except the one in slot 2.
    	for (int i = 0; i < DialTheme.slots[3].length; i++) {
    		if (DialTheme.slots[3][i] != null) {
	    		switch (DialTheme.slots[3][i].kind) {
	        	case 0: 
	    	   		ZoomableSurfaceView svtv = (ZoomableSurfaceView)findViewById(meterIds[i]);
	    	   		if (svtv != null && i != except) svtv.enterActualSize(); 
	    			break;
	        	case 1:  
	    	   		PannableSurfaceView svpb = (PannableSurfaceView)findViewById(meterIds[i]);
	    	   		if (svpb != null && i != except) svpb.zoomToOverview(); 
	    			break;
	        	case 2: 
	    	   		GaugeView svgv = (GaugeView)findViewById(meterIds[i]);
	    	   		if (svgv != null && i != except) svgv.showActualSize(); 
	    			break;
	        	case 3:
	    	   		DoctorZoomView svdv = (DoctorZoomView)findViewById(meterIds[i]);
	    	   		if (svdv != null && i != except) svdv.showOriginalSize(); 
	    			break;
	    		}
    		}
    	}	
	}
	//----------------------------------------------------------
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A tap moves to the screen from Service_Pack.selectScreenClass only when the service
			// is not paused and more than one screen exists. finish keeps the screens from piling
			// up on the back stack. The tap is reported as consumed either way.
			if (Service_Pack.pageLock == false && Service_Pack.getScreenCount() > 1) {
				Intent intent = new Intent(getApplicationContext(), Service_Pack.selectScreenClass());
				startActivity(intent);
				finish();
			}
			return true;
		}
	
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    	  
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, 
						float distanceX, float distanceY) {
			return true;
		}

		@Override
        public void onLongPress(MotionEvent e) {
    	  
        	// first free slot of the layout, -1 when the layout is full
        	int meterDefIndex = -1;
	    	// The first null entry is the slot the new meter will occupy. When the layout is full,
	    	// the else branch below opens a menu without any placement extras.
	    	for (int i = 0; i < DialTheme.slots[3].length; i++) {
	    		if (DialTheme.slots[3][i] == null) {
	    			meterDefIndex = i;
	    			break;
	    		}
	    	}
	    	
        	if (meterDefIndex >= 0) {
        
        		int meterWidth = 0;
	    		int meterHeight = 0;
	    		int pointerX = 0;
	    		int pointerY = 0;
	    		
	        		    		
	    		Display display = ((WindowManager)Screen_3.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    		int display_width = display.getWidth();
	    		int display_height = display.getHeight();
	    		
	    		// The proposed meter is a square half the shorter display side, at least 160
	    		// pixels. A 1080x1920 display gives 540x540; a 240x320 display gives 120, which is
	    		// raised to 160.
	    		if (display_width > display_height) meterWidth = display_height / 2;
	    		else meterWidth = display_width / 2;
	
	    		if (meterWidth < 160) meterWidth = 160;
	    		meterHeight = meterWidth;
	    			
	    		// The square is centred on the press and pushed back inside at the left and top
	    		// edges only. With a 540 square, a press at (100, 300) gives (-170, 30), which is
	    		// clamped to (0, 30); nothing clamps the right or bottom edge.
	    		pointerX = (int)e.getX() - meterWidth / 2;
	    		pointerY =  (int)e.getY() - meterHeight / 2;
	    		if (pointerX < 0) pointerX = 0;
	    		if (pointerY < 0) pointerY = 0;
	    		
	    		Intent intent = new Intent(getApplicationContext(), Menu_Main2.class);
		
	    		// screen_num and meter_layout_num are both 3 here. meter_mode 0 is the mode that
	    		// onResume adds at the entry's own width and height.
	    		intent.putExtra("screen_num", 3);
	    		intent.putExtra("meter_layout_num", 3);
	    		intent.putExtra("meter_layout_inx", meterDefIndex);
	    		intent.putExtra("meter_x", pointerX);
	    		intent.putExtra("meter_y", pointerY);
	    		intent.putExtra("meter_w", meterWidth);
	    		intent.putExtra("meter_h", meterHeight);
	    		intent.putExtra("meter_mode", 0);
	    		intent.putExtra("screen_width", display_width);
		
	    		String menu_id = "23,25,27,28,30,15,16,17";
	
	    		boolean bluetooth_enabled = false;
	    		// bluetooth_enabled is set when any slot already holds a type-3 entry. Only when
	    		// none does is 22 appended to the menu list; 24 is appended in every case.
	    		for (int i = 0; i < DialTheme.slots[3].length; i++) {
	    			if (DialTheme.slots[3][i] != null 
	    					&& DialTheme.slots[3][i].kind == 3) {
	    				bluetooth_enabled = true;
	    				break;
	    			}
	    		}
	    		if (!bluetooth_enabled) menu_id += "," + 22;
	    		menu_id += ",24";
	    		
            	intent.putExtra("menu_id", menu_id);
 
        		startActivity(intent);
        	
        	}
        	else {
        	 
        		// With every slot taken, no position or size is passed, only the screen number and
        		// a different fixed menu list.
        		Intent intent = new Intent(getApplicationContext(), Menu_Main2.class);
        		intent.putExtra("screen_num", 3);
            	intent.putExtra("menu_id", "23,25,27,28,30,2,3,4,5,6,7,8,9,10,26,11");
        		startActivity(intent);
        	}
        }
           
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
		@Override
        public void onShowPress(MotionEvent e) {}
	};
	//----------------------------------------------------------
	@Override
    public boolean onTouchEvent(MotionEvent e) {
       // All touches that reach the activity go through the detector, and the listener's callbacks
       // decide the return value.
       return gestureDetector.onTouchEvent(e);
    }

	//----------------------------------------------------------
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    		
		super.onCreate(savedInstanceState);
		
    	// Installed first so that a failure anywhere in the rest of setup already reaches
    	// CrashHandler. It replaces the default handler for every thread of the process.
    	Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), this));
		
	    getWindow().setFormat( PixelFormat.TRANSLUCENT);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
	    // Android requires window features to be requested before content is set, so this call
	    // must stay above setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
        gestureDetector = new GestureDetector(getApplicationContext(), gestureListener);
       
		setContentView(R.layout.screen_main);
		
		baseLayout = (FrameLayout)findViewById(R.id.meter_id_base);
		
		mapLayout = (FrameLayout)findViewById(R.id.meter_id_map);
		meterLayout = (FrameLayout)findViewById(R.id.meter_id_meter);
	
		// When slot 3 has a background bitmap, it is wrapped in a BitmapDrawable; with none, the
		// layout keeps its own background.
		if (GaugeTable.colorSchemes[3].backgroundImage != null) 
			baseLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), GaugeTable.colorSchemes[3].backgroundImage));
		
		adLayout = (FrameLayout) findViewById(R.id.adgView);
		
        // The banner is dropped when the session is ad-free or the service has ended. adLayout and
        // adgBanner become null, and the later callbacks test for that.
        if ((Service_Pack.session != null && Service_Pack.session.isGenuine == true) || Service_Pack.ended == true) {
        	adLayout.setVisibility(View.GONE);
        	adLayout = null;
        	adgBanner = null;
        }
        else {
        	adLayout.setVisibility(View.VISIBLE);
    	       
            if(!AudienceNetworkAds.isInitialized(getApplicationContext())) {
                AudienceNetworkAds.initialize(getApplicationContext());
            }

    	    // The banner is built with sound off and bannerListener attached, then added to
    	    // adLayout. onResume starts it and onPause pauses it.
    	    adgBanner = new ADG(this);
    	    adgBanner.setLocationId("YOUR_ADG_BANNER_LOCATION_ID");
    	    adgBanner.setAdFrameSize(ADG.AdFrameSize.SP);
    	    adgBanner.setAdListener(bannerListener);
    	    adgBanner.setEnableSound(false);
    	    adLayout.addView(adgBanner);
        }
		   
		// The VAMP ad and the interstitial need a non-null session that is not ad-free. With a
		// null session the banner above may still appear, but neither full-screen ad exists, so
		// handler case 7 does nothing.
		if (Service_Pack.session != null && Service_Pack.session.isGenuine == false) {

		    vampAd = VAMP.getVampInstance(this, "YOUR_VAMP_PLACEMENT_ID");
			vampAd.setVAMPListener(vampListener);
			vampAd.setAdvancedListener(vampAdvancedListener);
			vampConfig = VAMPConfiguration.getInstance();
			vampConfig.setPlayerCancelable(true);
			// Loading starts at once so the ad can be ready when handler case 7 asks for it; later
			// loads come from vampListener.
			vampAd.load();
		}
		
		if (Service_Pack.session != null && Service_Pack.session.isGenuine == false) {
		    interstitialAd = new ADGInterstitial(this);
		    interstitialAd.setLocationId("YOUR_ADG_INTERSTITIAL_LOCATION_ID");
		    interstitialAd.setEnableSound(false);
		    interstitialAd.setCloseButtonType(2);
		    interstitialAd.setAdListener(interstitialListener);
		    // Preloaded now; onCloseInterstitial and the failure retry keep one preloaded
		    // afterwards.
		    interstitialAd.preload();
		}

	    if (GaugeTable.displayOptions[3].enabled) {

	   	 MapFragment mapFragment = null;
	   	 FragmentManager fragmentManager = getSupportFragmentManager();

	   	 // The fragment is looked up by tag and is retained, so a fragment kept across recreation
	   	 // is refreshed instead of being added a second time.
	   	 mapFragment = (MapFragment)fragmentManager.findFragmentByTag("mapFragment_3");

	   	 if (mapFragment == null) {

	            Fragment fragment = MapFragment.newInstance(3);
	    	 	fragment.setRetainInstance(true);
	
	   	 	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	   		fragmentTransaction.replace(R.id.meter_id_map, fragment, "mapFragment_3");
	   		fragmentTransaction.commit();
	   		fragmentManager.executePendingTransactions();

	   	 }
	   	 else {
	   		mapFragment.applyMapSettings();
	   	 }
	   
	    }
	    else {
	   	 // With the map turned off, any retained map fragment is removed and the map container
	   	 // emptied, so a map switched off in settings disappears.
	   	 MapFragment mapFragment = null;
	   	 FragmentManager fragmentManager = getSupportFragmentManager();
	       	 	 
	   	 mapFragment = (MapFragment)fragmentManager.findFragmentByTag("mapFragment_3");

	   	 if (mapFragment != null) {
	   		 FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	   		 fragmentTransaction.remove(mapFragment);
	   	 	 fragmentTransaction.commit();
	   	 	 fragmentManager.executePendingTransactions();
	   	 }
	   	 
	   	 mapLayout.removeAllViewsInLayout();
	   	 mapLayout.removeAllViews();
	    }

    }
	//----------------------------------------------------------
	@Override
    public void onDestroy()
    {
		// Cleared before anything else so a queued case-7 message cannot show a full-screen ad
		// while the activity is going away.
		visible = false;
		
        
	    super.onDestroy();
	    if (adgBanner != null) adgBanner.stop();
	    if (interstitialAd != null) {
	    	interstitialAd.dismiss();
	    	interstitialAd.setAdListener(null);
	    	interstitialAd = null;
	    }
	    if (vampAd != null) {
	    	vampAd.setVAMPListener(null);
	    	vampAd.setAdvancedListener(null);
	    	vampAd = null;
	    }
		
		cleanup();
		
	    // From here on onTouchEvent must not run, because it uses the detector.
	    gestureDetector = null;
   	 
		// The views are emptied both ways and baseLayout is detached from its parent. The three
		// layout fields then become null, so nothing may use them after destroy.
		mapLayout.removeAllViewsInLayout();
    	meterLayout.removeAllViewsInLayout();
    	baseLayout.removeAllViewsInLayout();
    	
    	mapLayout.removeAllViews();
    	meterLayout.removeAllViews();
    	baseLayout.removeAllViews();
    	
    	((ViewGroup)baseLayout.getParent()).removeView(baseLayout);
    	
    	mapLayout = null;
		meterLayout = null;
		baseLayout = null;
		
    }
	//----------------------------------------------------------
    @Override
    public void onPause() {
	    // Cleared first so no full-screen ad appears once the screen leaves the foreground. Meters
	    // stop drawing through pauseMeters and are rebuilt from scratch in the next onResume.
	    visible = false;

    	super.onPause();
	    if (adgBanner != null) adgBanner.pause();
    	
    	cleanup();
    	pauseMeters();
    }
	//----------------------------------------------------------
	@Override
    public void onRestart() {
        super.onRestart();
    }
	//----------------------------------------------------------
	@Override
    public void onStart() {
        super.onStart();
    }
	//----------------------------------------------------------
	@Override
    public void onStop() {
		visible = false;
        super.onStop();
        cleanup();
    }
	//----------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
    	   
    	   if (adgBanner != null) adgBanner.start();
    	       
   	    // An interstitial that is still open when the screen returns is dismissed.
   	    if (interstitialAd != null && interstitialAd.isShow()) {
   	    	interstitialAd.dismiss();
   	    }
   	     
   	    // handler case 7 requires currentScreenId of at least 100, so this value allows
   	    // full-screen ads from this screen.
   	    Service_Pack.currentScreenId = 102;
   	    
   	    // Publishing the handler sends messages from code that holds Service_Pack.uiHandler to
   	    // this screen. The meter views also get the same handler in their constructors.
   	    Service_Pack.uiHandler = handler;
                
        if (Service_Pack.session != null) Service_Pack.session.saveLastScreen();
        
    	// When the service is not running, the screen hands over to Screen_0 and finishes without
    	// building meters or setting visible.
    	if (Service_Pack.isRunning()) {
    
	    	Service_Pack.logScreenView(Screen_3.this, "Screen_3");
    		Service_Pack.logEvent(
    				"Screen_3", 
    				Service_Pack.standAlone ? 
    						"stand-alone Mode" : 
    							"active", 
    						getString(ObdConfig.protocolCommands[Service_Pack.vehicleType].labelResId));
   
    		// The orientation and the current display width decide below whether each saved meter
    		// position must be turned.
    		int screenOrientation = getResources().getConfiguration().orientation;
    		
    	  	Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	   	int display_width = display.getWidth();
    	
    	    if (GaugeTable.displayOptions[3].enabled) {
    	    
    	    	MapFragment mapFragment = null;
    	    	FragmentManager fragmentManager = getSupportFragmentManager();
    	        
    	    	mapFragment = (MapFragment)fragmentManager.findFragmentByTag("mapFragment_3");
    	    
    	    	if (mapFragment == null) {
    	    		
    	    		Fragment fragment = MapFragment.newInstance(3);
    	    	     
    	    	    fragment.setRetainInstance(true);
    	    	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	    	    fragmentTransaction.replace(R.id.meter_id_map, fragment, "mapFragment_3");
    	    	    fragmentTransaction.commitAllowingStateLoss();
    	    	    fragmentManager.executePendingTransactions();
    	    	    
    	    	}
    	    	else {
    	    		mapFragment.applyMapSettings();
    	    	}
    	    
    	    }
    	    else {
    	    	
    	    	MapFragment mapFragment = null;
    	    	FragmentManager fragmentManager = getSupportFragmentManager();
    	        
    	    	mapFragment = (MapFragment)fragmentManager.findFragmentByTag("mapFragment_3");
    	 
    	    	if (mapFragment != null) {
    	    		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	    		fragmentTransaction.remove(mapFragment);
    	    	    fragmentTransaction.commitAllowingStateLoss();
    	    	    fragmentManager.executePendingTransactions();
    	    	}
    	    	mapLayout.removeAllViewsInLayout();
    	    	mapLayout.removeAllViews();
    	    }
    	    
    	    // Old meter views are removed and the slot-3 entries are reloaded on every resume, so
    	    // the views always match the entries as they are loaded now.
    	    meterLayout.removeAllViews();
    	    DialTheme.compactSlots(3);
    	    
    	    boolean meters_is_present = false;
    	    for (int i = 0; i < DialTheme.slots[3].length; i++) {
        	    if (DialTheme.slots[3][i] != null) {
        	    	
        	    	meters_is_present = true;
        	    	
        	    	int type = DialTheme.slots[3][i].kind;
       	    	   	int sid = DialTheme.slots[3][i].infoNum;
       	    	   	int x = DialTheme.slots[3][i].left;
       	    	   	int y = DialTheme.slots[3][i].top;
       	    	   	int width = DialTheme.slots[3][i].width;
       	    	   	int height = DialTheme.slots[3][i].height;
       	    	   	int mode = DialTheme.slots[3][i].mode;
       	    	   	int screen_width = DialTheme.slots[3][i].screenWidth;
       	    	   	
       	    	   	// the layout was saved with another screen width: rotate its coordinates
       	    	   	if (screen_width != display_width) {
	   				 
       	    	   		DialTheme.slots[3][i].screenWidth = display_width;
       	    	   		
	       	    	   // In portrait the position is turned 90 degrees using the current display
	       	    	   // width. Type 1 keeps its centre: with width 1080 and a 300x200 entry at
	       	    	   // (200, 100), the centre (350, 200) maps to (880, 350), giving x =
	       	    	   // 1080-200-150 = 730 and y = 200+150-100 = 250. Other types move the corner
	       	    	   // to (display_width-(y+height), x), clamped at 0, so the same entry lands
	       	    	   // at (780, 200).
	       	    	   if (screenOrientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
	       		    	   	
	       		    	   	if (type == 1) {
	    			    	   	int x_temp = display_width-(y+(height/2))-(width/2);
	    			    	   	int y_temp = x+(width/2)-(height/2); 
	    			    	   	y=y_temp;	    			    	   
	    			    	   	x=x_temp;
		       		    	   	
	       		    	   	}
	       		    	   	else {
	       		    	   		int x_temp = display_width-(y+height); 
	       		    	   		if (x_temp < 0) x_temp = 0;
	       		    	   		int y_temp = x;
			    			    if (y_temp < 0) y_temp = 0;
			    			    x = x_temp; y = y_temp;
	       		    	   	}
	       		    	   	
	       	    	   	}
	       	    	   	else {
	       	    	   		
			    			// In landscape the opposite turn uses the saved screen_width. For type
			    			// 1 with screen_width 1080, the entry at (730, 250) returns to
			    			// (250+100-150, 1080-880-100) = (200, 100), which undoes the portrait
			    			// example. Other types go to (y, screen_width-(x+width)), clamped at
			    			// 0.
			    			if (type == 1) {
			    				int x_temp = y+(height/2)-(width/2);
			    				int y_temp = screen_width-(x+(width/2))-(height/2); 
			    				y = y_temp; x=x_temp;
			    			}
			    			else {
			    				int x_temp = y;
			    				int y_temp = screen_width-(x+width); 
			    				if (x_temp < 0) x_temp = 0;
			    				if (y_temp < 0) y_temp = 0;
				    			y = y_temp; x = x_temp;
			    			}
	       	    	   	}
       	    	   	}
	       	    	   		
	       	    	SurfaceView sView = null; 
	       	    	   		
            	    // Types 0 to 2 become SurfaceViews placed on top of the window so they draw
            	    // over the map. Each gets meterIds[i] so the pause, resume and stop loops can
            	    // find it. A type outside 0 to 3 adds no view.
            	    switch (type) {
            	    case 0: 
	       	    	    	   
            	    	sView = new ZoomableSurfaceView(getApplicationContext(), handler, sid, x, y, width, height, 3, i, mode);
                			sView.setZOrderOnTop(true);
                			sView.setId(meterIds[i]);
                			sView.setVisibility(SurfaceView.VISIBLE);
	                			
            	    	// Mode 1 makes the view fill meterLayout, mode 2 adds it at 1x1 pixel, and
            	    	// any other mode uses the entry's width and height.
            	    	if (mode == 1) 
            	    		meterLayout.addView(sView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            	    	else if (mode == 2) 
            	    		meterLayout.addView(sView, 1, 1);
            	    	else
            	    		meterLayout.addView(sView, width, height);
    	
            	    	break; 
            	    case 1: 
    	     
            	    	sView = new PannableSurfaceView(getApplicationContext(), handler, sid, x, y, width, height, 3, i, mode);
                			sView.setZOrderOnTop(true);
                			sView.setId(meterIds[i]);
                			sView.setVisibility(SurfaceView.VISIBLE);

                	    if (mode == 1) 
                	    	meterLayout.addView(sView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                	    else if (mode == 2) 
            	    		meterLayout.addView(sView, 1, 1);
                	    else
            	    		meterLayout.addView(sView, width, height);
    	
            	    	break;
            	    case 2: 
    	    
            	    	sView = new GaugeView(getApplicationContext(), handler, sid, x, y, width, height, 3, i, mode);
                			sView.setZOrderOnTop(true);
                			sView.setId(meterIds[i]);
                			sView.setVisibility(SurfaceView.VISIBLE);
        	   
                	    if (mode == 1) 
                	    	meterLayout.addView(sView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                	    else if (mode == 2) 
            	    		meterLayout.addView(sView, 1, 1);
                	    else
            	    		meterLayout.addView(sView, width, height);
    	
            	    	break;
            	    case 3: 
            	    		       	 	
	       	    	    DoctorZoomView iView = null; 
	       	    	    	
	       	    	    // The type-3 meter gets the activity itself and whether the map is on,
	       	    	    // shows the doctor_level_list drawable, and always fills meterLayout
	       	    	    // whatever its mode.
	       	    	    iView = new DoctorZoomView(getApplicationContext(), handler, this, x, y, width, height, 3, i, mode, GaugeTable.displayOptions[3].enabled);
	           			iView.setImageResource(R.drawable.doctor_level_list);
	           			iView.setId(meterIds[i]);
	           			iView.setVisibility(ImageView.VISIBLE);
	    	                			
	           			meterLayout.addView(iView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
		       	    	break; 
            	    }
            	    
        	    }
        	}
        	   		
        	// With no meters and no map the screen would be blank, so the no_info layout is shown.
        	// It is inflated against baseLayout for its layout params but attached to meterLayout.
        	if (!meters_is_present && !GaugeTable.displayOptions[3].enabled) {

	        	meterLayout.addView(getLayoutInflater().inflate(R.layout.no_info, baseLayout, false));

	        	TextView row = null;
	        	row = (TextView) findViewById(R.id.textRow1);
    			// The first row gets " 3" appended and a size 1.4 times
    			// ObdConfig.textSizes[Service_Pack.fontSize]. The other rows use 0.75 times
    			// that size, so a base of 20 gives 28 and 15.
    			String str = row.getText()+" 3";
    	        row.setText(str);
	        	row.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*1.4f);
    			
	        	row = (TextView) findViewById(R.id.textRow2);
    			row.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
    			
    			row = (TextView) findViewById(R.id.textRow3);
    			row.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
    		
    			row = (TextView) findViewById(R.id.textRow41);
    			row.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
    			row = (TextView) findViewById(R.id.textRow42);
    			row.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
	        	row = (TextView) findViewById(R.id.textRow43);
    			row.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
    			
    			row = (TextView) findViewById(R.id.textRow51);
    			row.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
    			row = (TextView) findViewById(R.id.textRow52);
    			row.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
	        	row = (TextView) findViewById(R.id.textRow53);
    			row.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
    			
    			row = (TextView) findViewById(R.id.textRow61);
    			row.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
    			row = (TextView) findViewById(R.id.textRow62);
    			row.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
	        	row = (TextView) findViewById(R.id.textRow63);
    			row.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
    			
    			row = (TextView) findViewById(R.id.textRow71);
    			row.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
    			row = (TextView) findViewById(R.id.textRow72);
    			row.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
	        	row = (TextView) findViewById(R.id.textRow73);
    			row.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
    			
    			row = (TextView) findViewById(R.id.textRow81);
    			row.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
    			row = (TextView) findViewById(R.id.textRow82);
    			row.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
	        	row = (TextView) findViewById(R.id.textRow83);
    			row.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*0.75f);
    			
        	}
        	            		
    	    // The GPS dialog is offered only when the license state lets the screen continue.
    	    if (checkDeviceStatus()) 
    	    	showGpsDialog();
    	    	
    	    // Set last, so full-screen ads can appear only after the whole screen has been
    	    // rebuilt.
    	    visible = true;
    	    
    	}
    	else {
    		startActivity(new Intent(getApplicationContext(), Screen_0.class));
    		finish();
    	}
    	
    }
	    
    /**
     * Created on the main thread and bound to its looper. The outer switch is on msg.what and the
     * inner ones on arg1, while arg2 or obj carries a slot index, a class or a menu list.
     */
    private final Handler handler = new Handler() {
    	
	    @Override
    	public void handleMessage(Message msg) {
    		
	    	switch (msg.what) {
    		case 3:	// license status
    			switch (msg.arg1) {
    			case 0:
    				// arg1 0 stops the Service_Pack service and replaces this screen with
    				// Menu_License_NG. arg1 1 opens Menu_License_Request and leaves this screen
    				// running beneath it.
    				stopService(new Intent(getApplicationContext(), Service_Pack.class));
    				startActivity(new Intent(getApplicationContext(), Menu_License_NG.class));
				    finish();
    				break;
    			case 1:
    				startActivity(new Intent(getApplicationContext(), Menu_License_Request.class));
    				break;
    			}
    			break;
    		case 0:	// running status
    			switch (msg.arg1) {
    			case 0:
    				// arg1 0 closes the screen, 1 moves to the next screen as a tap does, and 2
    				// opens the activity class passed in obj. Case 2 with a null obj does nothing.
    				finish();
    				break;
    			case 1:
    		    	Intent intent = new Intent(getApplicationContext(), Service_Pack.selectScreenClass());
    				startActivity(intent);
    				finish();
    				break;
    			case 2:
    				if (msg.obj != null) {
                   		Intent mIntent = new Intent(getApplicationContext(), (Class<?>)msg.obj);
                   		startActivity(mIntent);
                   		finish();
					}
    				break;
    			}
    			break;
    		case 4:	// meters pause / resume
    			switch (msg.arg1) {
    			case 0:
    				// arg2 is the slot whose meter is left alone while every other meter resumes
    				// or stops.
    				resumeMetersExcept(msg.arg2);
    				break;
    			case 1:
    				stopMetersExcept(msg.arg2);
    				break;
    			}
    			break;
    		case 5:	// meter menu
    			// obj is the menu list and arg2 a slot index into DialTheme.slots[3]. That
    			// entry must be non-null, because its sensor id, position, size, mode and screen
    			// width are copied into the intent. An arg1 above 3 does nothing.
    			if (msg.obj != null) {
    				
    				switch (msg.arg1) {
    				case 0:
    				case 1:
    				case 2:
    				case 3:
    	            	
			    		Intent intent = new Intent(getApplicationContext(), Menu_Main2.class);
		    	    		intent.putExtra("screen_num", DialTheme.slots[3][msg.arg2].infoNum);
		    	    		intent.putExtra("meter_layout_num", 3);
		    	    		intent.putExtra("meter_layout_inx", msg.arg2);
		    	    		intent.putExtra("meter_x", DialTheme.slots[3][msg.arg2].left);
		    	    		intent.putExtra("meter_y", DialTheme.slots[3][msg.arg2].top);
		    	    		intent.putExtra("meter_w", DialTheme.slots[3][msg.arg2].width);
		    	    		intent.putExtra("meter_h", DialTheme.slots[3][msg.arg2].height);
		    	    		intent.putExtra("meter_mode", DialTheme.slots[3][msg.arg2].mode);
		    	    		intent.putExtra("screen_width", DialTheme.slots[3][msg.arg2].screenWidth);
		            	
    		            	intent.putExtra("menu_id", (String)msg.obj);
		            	
    		        		startActivity(intent);
		
    		        		break;
    				}
    				
    			}
    			break;
			case 7:	// interstitial show / dismiss
				switch (msg.arg1) {
					case 0:
						// A full-screen ad is tried only while the screen is visible,
						// currentScreenId is at least 100, no warning is pending and the time has
						// reached Service_Pack.nextAdTime. The interstitial comes first; the
						// VAMP ad is used only when the interstitial is not ready.
						if (visible && Service_Pack.currentScreenId >= 100 && Service_Pack.pendingWarning == false && System.currentTimeMillis() >= Service_Pack.nextAdTime) {
							if (interstitialAd != null && interstitialAd.isReady()) {
								interstitialAd.show();
								// The next allowed time becomes now plus 15*60*1000/2 = 450000 ms,
								// or 7.5 minutes. pendingWarning then blocks further attempts for
								// as long as it stays true, and this class never resets it.
								Service_Pack.nextAdTime = System.currentTimeMillis() + (15 * 60 * 1000 / 2);
								Service_Pack.pendingWarning = true;
							}
							else if (vampAd!= null && vampAd.isReady()) {
								vampAd.show();
							}
						}
						break;
					case 1:
						// arg1 1 closes an interstitial only if one is on screen.
						if (interstitialAd != null && interstitialAd.isShow()) {
								interstitialAd.dismiss();
						}
						break;
				}
				break;
    		}
    	}
    };
    
    
    /**
     * Attached to adLayout only while the fallback image is shown. It opens the
     * google_play_welteza_url page and ignores clicks on any other view.
     */
    private final View.OnClickListener adClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
    		if (arg0 == adLayout) {
        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_welteza_url)));
        		startActivity(intent);
	    	}
		}	
    };
    
    //-----------------------------------------------------------------------
    private final ADGListener bannerListener = new ADGListener() { 
    	
    	@Override
        public void onReceiveAd() {
	        // The fallback image and its click handler are removed only if a failed request had
	        // installed them.
	        if (adFallbackShown) {
	        	adLayout.setBackgroundResource(0);
	        	adLayout.setOnClickListener(null);
	        }
	        adFallbackShown = false;
	        Service_Pack.adShown = true;
	    }
	    @Override
	    public void onFailedToReceiveAd(final ADGConsts.ADGErrorCode errorCode) 
	    {
	    	// The local ad_banner_image then stays in place, and clickable, until a later request
	    	// succeeds.
	    	adFallbackShown = true;
	    	
        	adLayout.setBackgroundResource(R.drawable.ad_banner_image);
        	adLayout.setOnClickListener(adClickListener);
	    	
            // show the fallback banner and retry the request later
            new Thread(new Runnable() {
	    		public void run() {
	    			try {
	    				// Communication errors and filler responses retry after 1 second, every
	    				// other error after 60 seconds. The restart is posted back to the UI
	    				// thread, and any exception, including an interrupted sleep, silently
	    				// drops the retry.
	    				if (errorCode == ADGConsts.ADGErrorCode.COMMUNICATION_ERROR || errorCode == ADGConsts.ADGErrorCode.RECEIVED_FILLER) 
	    					Thread.sleep(1000);
	    				else 
	    					Thread.sleep(1000*60);
	    				// The retry is dropped if the service has stopped or the banner was never
	    				// created.
	    				if (Service_Pack.running && adgBanner != null) {
	    					runOnUiThread(new Runnable() {
	    						public void run() {
	    							if (visible && adgBanner != null) adgBanner.start();
	    						}
	    					});
	    				}
					}
	    			catch (Exception ex) {}
	    		}
	    	}).start();
	    }

	    @Override
	    public void onClickAd() {}
    };
    //-----------------------------------------------------------------------
    private final AdvancedListener vampAdvancedListener = new AdvancedListener()
    { 
        // The load-start and load-result callbacks are ignored.
        public void onLoadStart(String sectionId, String zoneId) { }

        public void onLoadResult(
                String sectionId, 
                boolean type, 
                String message,
                String extra_info) { }
    };

    private final VAMPListener vampListener = new VAMPListener() {

        public void onReceive(String sectionId, String zoneId) {  
        	Service_Pack.adShown = true;
        }

        public void onOpen(String sectionId, String zoneId) { 
        	// Opening the VAMP ad starts the same 7.5-minute pause that handler case 7 sets for
        	// the interstitial.
        	Service_Pack.nextAdTime = System.currentTimeMillis() + (15 * 60 * 1000 / 2);
			Service_Pack.pendingWarning = true;
        }

        // A failed load is retried after 60 seconds, only if the service still runs. A new failure
        // arrives here again and schedules another retry.
        public void onFailedToLoad(VAMPError error, String sectionId) { 
        	new Thread(new Runnable() {
	    		public void run() {
	    			try {
	    				Thread.sleep(1000*60);
	    				if (Service_Pack.running && vampAd != null) {
	    					runOnUiThread(new Runnable() {
	    						public void run() {
	    							if (vampAd != null) vampAd.load();
	    						}
	    					});
	    				}
					}
	    			catch (Exception ex) {}
	    		}
	    	}).start();
        }

        public void onFailedToShow(VAMPError error, String sectionId) { 
        }

        public void onExpired(String sectionId) { 
            // An expired ad is reloaded at once.
            if (Service_Pack.running && vampAd != null) vampAd.load();
        }

        public void onClose(String sectionId, String zoneId, boolean didStartApp) {
        	// If the ad started another app, the next full-screen ad waits 20 minutes (1200000 ms)
        	// instead of 7.5 minutes. In both cases the next ad is loaded.
        	if (didStartApp) Service_Pack.nextAdTime = System.currentTimeMillis() + (20 * 60 * 1000);
            if (Service_Pack.running && vampAd != null) vampAd.load();
        }

        public void onComplete(String sectionId, String zoneId) { 
        	// A completed VAMP ad also hides the banner for the rest of this screen's life and
        	// pushes the next full-screen ad 15 minutes (900000 ms) out.
        	if (adLayout != null) adLayout.setVisibility(View.GONE);
			Service_Pack.nextAdTime = System.currentTimeMillis() + (15 * 60 * 1000);
        }
    };
    //-----------------------------------------------------------------------
    private final ADGInterstitialListener interstitialListener = new ADGInterstitialListener() {
   	 
	    @Override
	    public void onCloseInterstitial() {
	    	// Each closed interstitial triggers a new preload so one is ready for the next case-7
	    	// message.
	    	if (Service_Pack.running && interstitialAd != null) interstitialAd.preload();
	    }
	    @Override
	    public void onFailedToReceiveAd(final ADGConsts.ADGErrorCode errorCode) 
	    {
            // request the next load after a delay
            new Thread(new Runnable() {
	    		public void run() {
	    			try {
	    				// The delays match the banner retry: 1 second for communication errors and
	    				// filler, 60 seconds otherwise, then a preload on the UI thread if the
	    				// service still runs.
	    				if (errorCode == ADGConsts.ADGErrorCode.COMMUNICATION_ERROR || errorCode == ADGConsts.ADGErrorCode.RECEIVED_FILLER) 
	    					Thread.sleep(1000);
	    				else 
	    					Thread.sleep(1000*60);
	    				if (Service_Pack.running && interstitialAd != null) {
	    					runOnUiThread(new Runnable() {
	    						public void run() {
	              				  	if (interstitialAd != null) interstitialAd.preload();
	    						}
	    					});
	    				}
					}
	    			catch (Exception ex) {}
	    		}
	    	}).start();
	    }

	    @Override
	    public void onClickAd() {
	    	// Clicking the interstitial hides the banner and delays the next full-screen ad by 15
	    	// minutes, as a completed VAMP ad does.
	    	if (adLayout != null) adLayout.setVisibility(View.GONE);
			Service_Pack.nextAdTime = System.currentTimeMillis() + (15 * 60 * 1000);
	    }
	    
	    @Override
	    public void onReceiveAd() {
	    	// Every successful receive sets Service_Pack.adShown, whether it is a banner, a VAMP
	    	// ad or an interstitial.
	    	Service_Pack.adShown = true;
	    }
    };
}
