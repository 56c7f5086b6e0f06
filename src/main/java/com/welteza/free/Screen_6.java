/*
 * Runs one full-screen dashboard page that draws the gauges saved in slot row 6 of GaugeTable,
 * with an optional map fragment, a banner ad and interstitial ads for sessions that are not
 * genuine. onCreate builds the fixed parts: window flags, background, banner, interstitial
 * preloading and the map fragment. onResume does most of the work: it registers messageHandler as
 * Service_Pack.uiHandler, rebuilds every meter view from GaugeTable (rescaling positions saved at
 * another screen width), checks the license and may show a GPS prompt. Meter views and
 * Service_Pack then send Messages back through messageHandler to switch screens, open menus,
 * coordinate the other meters or show and dismiss interstitials. Ad callbacks share
 * Service_Pack.nextAdTime and pendingWarning to space interstitials apart.
 */
package com.welteza.free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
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
 * Every GaugeTable, DialTheme and map-fragment lookup in this class uses index 6, so this activity
 * only ever shows that one page's layout.
 */
public class Screen_6 extends FragmentActivity
{
	/**
	 * Created in onCreate and set to null in onDestroy; onTouchEvent relies on it, so touches
	 * after onDestroy would find it null.
	 */
	private GestureDetector gestureDetector = null;
	
	private FrameLayout baseLayout = null;
	
	private FrameLayout mapLayout = null;
	private FrameLayout meterLayout = null;
	
	/**
	 * Set to null in onCreate when no banner is shown, so every later use has to check for null
	 * first.
	 */
	private FrameLayout adLayout = null;
	
	private ADG adgBanner = null;
	private ADGInterstitial adgInterstitial = null;
	private VAMP vampInterstitial = null;
	
	private VAMPConfiguration vampConfig = null;
	
	/**
	 * Set when the banner fails and cleared when one arrives, so onReceiveAd only resets the
	 * fallback image and click listener after a failure.
	 */
	private boolean adFailed = false;
	
	/**
	 * True only between the end of a successful onResume and the next onPause, onStop or
	 * onDestroy; message 7 shows an interstitial only while it is set.
	 */
	private boolean visible = false;
	
	/**
	 * View ids for the meters, indexed by slot position; DialTheme.slots[6] must not be longer
	 * than this array, or onResume, pauseMeters and the other lookups would index past its end.
	 */
	private final int[] meterIds =
		{
	     R.id.meter_id_0, R.id.meter_id_1, R.id.meter_id_2, R.id.meter_id_3, R.id.meter_id_4, 
	     R.id.meter_id_5, R.id.meter_id_6, R.id.meter_id_7, R.id.meter_id_8, R.id.meter_id_9, 
		};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Installed first, so a crash anywhere later in start-up already reaches CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), this));
		
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
    	// Android requires requestWindowFeature before setContentView, otherwise it throws, so
    	// this call must stay above the layout inflation.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

    	gestureDetector = new GestureDetector(getApplicationContext(), gestureListener);
		
    	setContentView(R.layout.screen_main);
    	
		baseLayout = (FrameLayout)findViewById(R.id.meter_id_base);
		
		mapLayout = (FrameLayout)findViewById(R.id.meter_id_map);
		meterLayout = (FrameLayout)findViewById(R.id.meter_id_meter);
		
		// The background image is optional; with no image for scheme 6 the layout keeps its own
		// background.
		if (GaugeTable.colorSchemes[6].backgroundImage != null)
		{
			Drawable image = new BitmapDrawable(getResources(), GaugeTable.colorSchemes[6].backgroundImage);
			baseLayout.setBackgroundDrawable(image);
		}
		
		adLayout = (FrameLayout)findViewById(R.id.adgView);
		
		// && binds tighter than ||, so the banner is hidden when the session exists and is
		// genuine, or whenever Service_Pack.ended is set, even with no session.
		if (Service_Pack.session != null && Service_Pack.session.isGenuine || Service_Pack.ended)
		{
			adLayout.setVisibility(View.GONE);
			
			adLayout = null;
			adgBanner = null;
		}
		else
		{
			adLayout.setVisibility(View.VISIBLE);

			// The Audience Network SDK is initialised only once per process; later screens find it
			// already initialised and skip this.
			if ( !AudienceNetworkAds.isInitialized(getApplicationContext()) )
			{
				AudienceNetworkAds.initialize(getApplicationContext());
			}
			
			// Built only on the non-genuine path, so adgBanner being non-null is what later
			// lifecycle methods use to decide whether to start, pause or stop it.
			adgBanner = new ADG(this);
		
			adgBanner.setLocationId("YOUR_ADG_BANNER_LOCATION_ID");
			adgBanner.setAdFrameSize(ADG.AdFrameSize.SP);
			
			adgBanner.setAdListener(adgListener);
			adgBanner.setEnableSound(false);
			
			adLayout.addView(adgBanner);    			
		}
		
		// Interstitials need a session that exists and is not genuine; with no session the banner
		// can still show (previous branch) but no interstitial is loaded.
		if (Service_Pack.session != null && !Service_Pack.session.isGenuine)
		{
			vampInterstitial = VAMP.getVampInstance(this, "YOUR_VAMP_PLACEMENT_ID");
			
			vampInterstitial.setVAMPListener(vampListener);
			vampInterstitial.setAdvancedListener(advancedListener);
        	
			vampConfig = VAMPConfiguration.getInstance();
			vampConfig.setPlayerCancelable(true);
        	
			vampInterstitial.load();
		}
		
		if (Service_Pack.session != null && !Service_Pack.session.isGenuine)
		{
			adgInterstitial = new ADGInterstitial(this);
			
			adgInterstitial.setLocationId("YOUR_ADG_INTERSTITIAL_LOCATION_ID");
			
			adgInterstitial.setEnableSound(false);
			
			adgInterstitial.setCloseButtonType(2);
			
			adgInterstitial.setAdListener(interstitialListener);
        	
			adgInterstitial.preload();
		}
		
		// Attaches or detaches the map fragment found under the tag "mapFragment_6"; the same tag
		// is used in onResume, so both find the same fragment.
		if (GaugeTable.displayOptions[6].enabled)
		{
			FragmentManager fm = getSupportFragmentManager();
			
			MapFragment map = (MapFragment)fm.findFragmentByTag("mapFragment_6");
			
			if (map == null)
			{
				Fragment fragment = MapFragment.newInstance(6);
				
				// The fragment is retained, so after a configuration change the tag lookup finds
				// the old instance and only calls applyMapSettings instead of adding a second map.
				fragment.setRetainInstance(true);
				
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.meter_id_map, fragment, "mapFragment_6");
				ft.commit();
				
				fm.executePendingTransactions();
			}
			else
			{
				map.applyMapSettings();
			}
		}
		else
		{
			// Map turned off: any earlier fragment under the tag is removed and the map container
			// is emptied so no old map view remains.
			FragmentManager fm = getSupportFragmentManager();
			
			MapFragment map = (MapFragment)fm.findFragmentByTag("mapFragment_6");
			
			if (map != null)
			{
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove((Fragment)map);
				ft.commit();
				
				fm.executePendingTransactions();
			}
			
			mapLayout.removeAllViewsInLayout();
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

	@Override
	public void onResume()
	{
		// Runs on every return to this page: resumes the banner, rebuilds every meter from
		// GaugeTable, then checks the license; if the service is not running it sends the user to
		// Screen_0 instead.
		super.onResume();
		
		if (adgBanner != null)
		{
			adgBanner.start();
		}
		
		// An interstitial still open when the activity comes back to the front is closed here.
		if (adgInterstitial != null && adgInterstitial.isShow())
		{
			adgInterstitial.dismiss();
		}
		
		// 105 meets the currentScreenId >= 100 test that message 7 needs before showing an
		// interstitial.
		Service_Pack.currentScreenId = 105;
    	
		// From here on Service_Pack posts its UI messages to this activity's messageHandler.
		Service_Pack.uiHandler = messageHandler;

		if (Service_Pack.session != null)
		{
			Service_Pack.session.saveLastScreen();    	
		}
		
		if (Service_Pack.isRunning())
		{
			Service_Pack.logScreenView(Screen_6.this, "Screen_6");
			
			Service_Pack.logEvent("Screen_6", Service_Pack.standAlone ? "stand-alone Mode" : "active",
					getString(ObdConfig.protocolCommands[Service_Pack.vehicleType].labelResId));
			
			// Orientation and current width drive the position rescaling below; width is compared
			// with each slot's saved screenWidth.
			int orientation = getResources().getConfiguration().orientation;
			
			Display currentDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			
			int width = currentDisplay.getWidth();

			// Same attach/detach of the map fragment as in onCreate, repeated on every resume so a
			// map setting changed while the page was hidden takes effect.
			if (GaugeTable.displayOptions[6].enabled)
			{
				FragmentManager fm = getSupportFragmentManager();
				
				MapFragment map = (MapFragment)fm.findFragmentByTag("mapFragment_6");
				
				if (map == null)
				{
					Fragment fragment = MapFragment.newInstance(6);
					
					fragment.setRetainInstance(true);
					
					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.meter_id_map, fragment, "mapFragment_6");
					ft.commitAllowingStateLoss();
					
					fm.executePendingTransactions();
				}
				else
				{
					map.applyMapSettings();
				}
			}
			else
			{
				FragmentManager fm = getSupportFragmentManager();
				
				MapFragment map = (MapFragment)fm.findFragmentByTag("mapFragment_6");
				
				if (map != null)
				{
					FragmentTransaction ft = fm.beginTransaction();
					ft.remove((Fragment)map);
					ft.commitAllowingStateLoss();
					
					fm.executePendingTransactions();
				}

				mapLayout.removeAllViewsInLayout();
				mapLayout.removeAllViews();
			}
			
			// All meter views are removed and rebuilt from GaugeTable on each resume, so edits
			// made in the menus show up here.
			meterLayout.removeAllViews();
			
			// compactSlots runs before the loop, so the meters are built from the compacted slot
			// array and the loop index i is the position used for meterIds and sent back in
			// messages.
			DialTheme.compactSlots(6);
			
			boolean exists = false;
			
			for ( int i=0; i < DialTheme.slots[6].length ; i++ )
			{
				if (DialTheme.slots[6][i] != null)
				{
					exists = true;
					
					int type = DialTheme.slots[6][i].kind;

					int parameter = DialTheme.slots[6][i].infoNum;
					int xx = DialTheme.slots[6][i].left;
					int yy = DialTheme.slots[6][i].top;
					int ww = DialTheme.slots[6][i].width;
					int hh = DialTheme.slots[6][i].height;
					int mm = DialTheme.slots[6][i].mode;
					// ss keeps the width the slot was saved at; it is still needed in the
					// landscape branch after the slot's screenWidth is overwritten.
					int ss = DialTheme.slots[6][i].screenWidth;

					int meterX;
					int meterY;

					// The layout was saved for another screen width: recompute the position
					if (ss != width)
					{
						// Writing the new width means the next resume at the same width uses the
						// branch further down, which takes the saved x and y as they are.
						DialTheme.slots[6][i].screenWidth = width;
						
						if (orientation == Configuration.ORIENTATION_PORTRAIT)
						{
							// Non-bar meters in portrait: meterX = width - (y + height) and meterY
							// = x, both clamped to 0. Example with width 720 and a slot at x 100,
							// y 50, height 300: meterX = 720 - 350 = 370, meterY = 100.
							if (type != 1)
							{
								meterX = width - (yy + hh);
								
								if (meterX < 0) { meterX = 0; }
								
								meterY = xx;
								
								if (meterY < 0) { meterY = 0; }
							}
							else
							{
								// Bar meters (type 1) keep their centre instead of their corner.
								// Example: x 40, y 60, w 400, h 100, width 720 gives delta_w 200
								// and delta_h 50, so meterY = 40 + 200 - 50 = 190 and meterX = 720
								// - 110 - 200 = 410; the centre (610, 240) is the old centre (240,
								// 110) rotated.
								int delta_w = ww / 2;
								int delta_h = hh / 2;
								
								meterY = xx + delta_w - delta_h;
								
								meterX = width - (yy + delta_h) - delta_w;
							}
						}
						else
						{
							if (type != 1)
							{
								// Landscape uses the old width ss: meterY = ss - (x + w) and
								// meterX = y. Example: ss 720, x 100, w 200, y 50 gives meterY 420
								// and meterX 50; negative results are clamped to 0.
								meterY = ss - (xx + ww);
								
								if (yy < 0) { yy = 0; }
								
								meterX = yy;
								
								if (meterY < 0) { meterY = 0; }
							}
							else
							{
								// Bar meters in landscape again keep the centre: with ss 720, x
								// 40, w 400, y 60, h 100, meterY = 720 - 240 - 50 = 430 and meterX
								// = 60 + 50 - 200 = -90.
								int delta_w = ww / 2;
								int delta_h = hh / 2;
								
								meterY = ss - (xx + delta_w) - delta_h;
								
								meterX = yy + delta_h - delta_w;
							}
						}
					}
					else
					{
						// Same width as when saved, so the stored position is used without change.
						meterX = xx;
						meterY = yy;
					}

					View view = null;

					switch (type)
					{
					// Image meters (type 3) always fill the container whatever the slot mode is;
					// their own x, y, w and h go to the view's constructor instead.
					case 3:
					{
						view = new DoctorZoomView(getApplicationContext(), 
								messageHandler, this, meterX, meterY, ww, hh, 6, i, mm, GaugeTable.displayOptions[6].enabled);
						
						((DoctorZoomView)view).setImageResource(R.drawable.doctor_level_list);
						
						// The id ties the view to its slot position so pauseMeters,
						// deactivateOthers and hideOthers can find it with findViewById.
						view.setId(meterIds[i]);
						view.setVisibility(View.VISIBLE);
						
						meterLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						
						break;
					}
					case 2:
					{
						view = new GaugeView(getApplicationContext(), 
								messageHandler, parameter, meterX, meterY, ww, hh, 6, i, mm);
						
						((GaugeView)view).setZOrderOnTop(true);
						
						view.setId(meterIds[i]);
						view.setVisibility(View.VISIBLE);
						
						int width1 = ww, height1 = hh;
						
						// Slot mode sets the layout size: mode 1 fills the container, mode 2 gives
						// a 1 by 1 view, any other value uses the slot's own width and height. The
						// same switch is repeated for bar and text meters.
						switch (mm)
						{
						case 1:
						{
							width1 = ViewGroup.LayoutParams.MATCH_PARENT;
							height1 = ViewGroup.LayoutParams.MATCH_PARENT;
							
							break;
						}
						case 2:
						{
							width1 = 1;
							height1 = 1;
							
							break;
						}
						}
						
						meterLayout.addView(view, width1, height1);
						
						break;
					}
					case 1:
					{
						view = new PannableSurfaceView(getApplicationContext(), 
								messageHandler, parameter, meterX, meterY, ww, hh, 6, i, mm);
						
						((PannableSurfaceView)view).setZOrderOnTop(true);
						
						view.setId(meterIds[i]);
						view.setVisibility(View.VISIBLE);
						
						int width2 = ww, height2 = hh;
						
						switch (mm)
						{
						case 1:
						{
							width2 = ViewGroup.LayoutParams.MATCH_PARENT;
							height2 = ViewGroup.LayoutParams.MATCH_PARENT;
							
							break;
						}
						case 2:
						{
							width2 = 1;
							height2 = 1;
							
							break;
						}
						}

						meterLayout.addView(view, width2, height2);
						
						break;
					}
					case 0:
					{
						view = new ZoomableSurfaceView(getApplicationContext(), messageHandler, parameter, meterX, meterY, ww, hh, 6, i, mm);
						
						((ZoomableSurfaceView)view).setZOrderOnTop(true);
						
						view.setId(meterIds[i]);
						view.setVisibility(View.VISIBLE);

						int width3 = ww, height3 = hh;
						
						switch (mm)
						{
						case 1:
						{
							width3 = ViewGroup.LayoutParams.MATCH_PARENT;
							height3 = ViewGroup.LayoutParams.MATCH_PARENT;
							
							break;
						}
						case 2:
						{
							width3 = 1;
							height3 = 1;
							
							break;
						}
						}

						meterLayout.addView(view, width3, height3);
						
						break;
					}
					}
				}
			}
			
			// The empty-page panel is added only when no slot is filled and the map is off, so a
			// page that shows only a map stays blank.
			if (!exists && !GaugeTable.displayOptions[6].enabled)
			{
				final LayoutInflater inflater = getLayoutInflater();
				
				meterLayout.addView(inflater.inflate(R.layout.no_info, baseLayout, false));
				
				TextView textView = (TextView)findViewById(R.id.textRow1);
				textView.setText( textView.getText() + " 6" );
				// Text sizes come from ObdConfig.textSizes at Service_Pack.fontSize; the first
				// row is scaled by 1.4 and every other row by 0.75.
				textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 1.4f);
				
				textView = (TextView)findViewById(R.id.textRow2);
				textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				
				textView = (TextView)findViewById(R.id.textRow3);
				textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				
				textView = (TextView)findViewById(R.id.textRow41);
				textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				
				textView = (TextView)findViewById(R.id.textRow42);
				textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				
				textView = (TextView)findViewById(R.id.textRow43);
				textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				
				textView = (TextView)findViewById(R.id.textRow51);
				textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				
				textView = (TextView)findViewById(R.id.textRow52);
				textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				
				textView = (TextView)findViewById(R.id.textRow53);
				textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				
				textView = (TextView)findViewById(R.id.textRow61);
				textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				
				textView = (TextView)findViewById(R.id.textRow62);
				textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				
				textView = (TextView)findViewById(R.id.textRow63);
				textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				
				textView = (TextView)findViewById(R.id.textRow71);
				textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				
				textView = (TextView)findViewById(R.id.textRow72);
				textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				
				textView = (TextView)findViewById(R.id.textRow73);
				textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				
				textView = (TextView)findViewById(R.id.textRow81);
				textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				
				textView = (TextView)findViewById(R.id.textRow82);
				textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
				
				textView = (TextView)findViewById(R.id.textRow83);
				textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
			}
			
			// The GPS prompt is considered only when handleLicenseStatus returns true; if it
			// returns false, a license message may already be queued on messageHandler.
			if (handleLicenseStatus()) { showGpsDialog(); }
			
			// Set last, so message 7 cannot show an interstitial before the meters and license
			// check have run.
			visible = true;
		}
		else
		{
			// Without a running service this page has nothing to show, so it starts Screen_0 and
			// closes itself.
			Intent intent = new Intent(getApplicationContext(), Screen_0.class);
			
			startActivity(intent);
			
			finish();
		}
	}

	@Override
	public void onPause()
	{
		// Cleared before anything else, so an interstitial request that arrives while pausing is
		// ignored.
		visible = false;
		
		super.onPause();
		
		if (adgBanner != null)
		{
			adgBanner.pause();
		}
		
		releaseResources();
		
		// Each meter view saves its own state before it is removed and rebuilt on the next resume.
		pauseMeters();
	}

	@Override
	public void onStop()
	{
		visible = false;
		
		super.onStop();
		
		releaseResources();
	}

	@Override
	public void onDestroy()
	{
		visible = false;
		
		super.onDestroy();
		
		// The banner is stopped only if onCreate created one.
		if (adgBanner != null)
		{
			adgBanner.stop();
			
			adgBanner = null;
		}
		adgInterstitial = null;
		vampInterstitial = null;
		
		releaseResources();
		
		gestureDetector = null;
		
		// Empties all containers, then takes baseLayout out of its parent and drops the
		// references; after this every layout field is null.
		mapLayout.removeAllViewsInLayout();
		meterLayout.removeAllViewsInLayout();
		
		baseLayout.removeAllViewsInLayout();
		
		mapLayout.removeAllViews();
		meterLayout.removeAllViews();
		
		baseLayout.removeAllViews();
		
		ViewGroup parent = (ViewGroup)baseLayout.getParent();
		parent.removeView(baseLayout);
		
		mapLayout = null;
		meterLayout = null;
		
		baseLayout = null;
	}
	
	private void releaseResources()
	{
	}
	
	/**
	 * Walks the filled slots and asks each meter view, found through meterIds, to save its state;
	 * the cast follows the slot's type, so the type must still match the view built in onResume.
	 */
	void pauseMeters()
	{
		DoctorZoomView view1;
		GaugeView view2; PannableSurfaceView view3; ZoomableSurfaceView view4;

		for ( int i=0; i < DialTheme.slots[6].length ; i++ )
		{
			if (DialTheme.slots[6][i] != null)
			{
				switch (DialTheme.slots[6][i].kind)
				{				
				case 3:
				{
					// findViewById can return null when the view was not built, for example after
					// a slot was filled since the last resume; those slots are skipped.
					view1 = (DoctorZoomView)findViewById(meterIds[i]);
					
					if (view1 != null) { view1.saveState(); }
					
					break;
				}
				case 2:
				{
					view2 = (GaugeView)findViewById(meterIds[i]);
					
					if (view2 != null) { view2.saveState(); }
					
					break;
				}
				case 1:
				{
					view3 = (PannableSurfaceView)findViewById(meterIds[i]);
					
					if (view3 != null) { view3.saveViewState(); }
					
					break;
				}
				case 0:
				{
					view4 = (ZoomableSurfaceView)findViewById(meterIds[i]);
					
					if (view4 != null) { view4.saveTileState(); }
					
					break;
				}
				}
			}
		}
	}
		
	/**
	 * Handles message 4 with arg1 0: every meter view except the one at index inx gets its type's
	 * restore call; inx itself is left alone.
	 */
	void deactivateOthers(int inx)
	{
		DoctorZoomView view1;
		GaugeView view2; PannableSurfaceView view3; ZoomableSurfaceView view4;
		
		for ( int i=0; i < DialTheme.slots[6].length ; i++ )
		{
			if (DialTheme.slots[6][i] != null)
			{
				switch (DialTheme.slots[6][i].kind)
				{
				case 3:
				{
					view1 = (DoctorZoomView)findViewById(meterIds[i]);
					
					if (view1 != null && i != inx)  { view1.restoreSavedLayout(); }
					
					break;
				}
				case 2:
				{
					view2 = (GaugeView)findViewById(meterIds[i]);
					
					if (view2 != null && i != inx)  { view2.restoreWithoutNotify(); }
					
					break;
				}
				case 1:
				{
					view3 = (PannableSurfaceView)findViewById(meterIds[i]);
					
					if (view3 != null && i != inx)  { view3.restoreSavedViewSilently(); }
					
					break;
				}
				case 0:
				{
					view4 = (ZoomableSurfaceView)findViewById(meterIds[i]);
					
					if (view4 != null && i != inx)  { view4.restoreTileState(); }
					
					break;
				}
				}
			}
		}
	}

	/**
	 * Handles message 4 with arg1 1: like deactivateOthers, but each other meter gets its type's
	 * size call instead.
	 */
	void hideOthers(int inx)
	{
		DoctorZoomView view1;
		GaugeView view2; PannableSurfaceView view3; ZoomableSurfaceView view4;
		
		for ( int i=0; i < DialTheme.slots[6].length ; i++ )
		{
			if (DialTheme.slots[6][i] != null)
			{
				switch (DialTheme.slots[6][i].kind)
				{
				case 3:
				{
					view1 = (DoctorZoomView)findViewById(meterIds[i]);
					
					if (view1 != null && i != inx) { view1.showOriginalSize(); }
					
					break;
				}
				case 2:
				{
					view2 = (GaugeView)findViewById(meterIds[i]);
					
					if (view2 != null && i != inx) { view2.showActualSize(); }
					
					break;
				}
				case 1:
				{
					view3 = (PannableSurfaceView)findViewById(meterIds[i]);
					
					if (view3 != null && i != inx) { view3.zoomToOverview(); }
					
					break;
				}
				case 0:
				{
					view4 = (ZoomableSurfaceView)findViewById(meterIds[i]);
					
					if (view4 != null && i != inx) { view4.enterActualSize(); }
					
					break;
				}
				}
			}
		}
	}

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		// Returning true from onDown marks the gesture as handled from its start, so later
		// long-press and tap callbacks come through.
		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return true;
		}

		// A long press opens Menu_Main2 for this page; with a free slot it also passes a proposed
		// position and size for a new meter at that slot.
		@Override
		public void onLongPress(MotionEvent e)
		{
			int inx = -1;

			// first free meter slot
			for ( int i=0; i < DialTheme.slots[6].length ; i++ )
			{
				if (DialTheme.slots[6][i] == null) { inx = i; break; }
			}
			
			if (inx >= 0)
			{
				Display currentDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
				
				int width = currentDisplay.getWidth();
				int height = currentDisplay.getHeight();
				
				// The proposed meter is a square half the shorter screen side, at least 160.
				// Example: on 1080 by 1920 it is 540; a press at (100, 300) gives origin (-170,
				// 30), clamped to (0, 30).
				int meterSize = width > height ? (height / 2) : (width / 2);
				
				if (meterSize < 160) { meterSize = 160; }
				
				int originX = (int)e.getX();
				int originY = (int)e.getY();
				
				originX = originX - meterSize / 2;
				originY = originY - meterSize / 2;
				
				if (originX < 0) { originX = 0; }
				if (originY < 0) { originY = 0; }

				Intent intent = new Intent(getApplicationContext(), Menu_Main2.class);
				
				intent.putExtra("screen_num", 6);
				intent.putExtra("meter_layout_num", 6);
				intent.putExtra("meter_layout_inx", inx);
				intent.putExtra("meter_x", originX);
				intent.putExtra("meter_y", originY);
				intent.putExtra("meter_w", meterSize);
				intent.putExtra("meter_h", meterSize);
				intent.putExtra("meter_mode", 0);
				intent.putExtra("screen_width", width);
				
				// Checks whether any filled slot already holds an image meter (type 3); the menu
				// list below depends on it.
				boolean imageMeter = false;
				
				for ( int i=0; i < DialTheme.slots[6].length ; i++ )
				{
					if (DialTheme.slots[6][i] != null)
					{
						if (DialTheme.slots[6][i].kind == 3)
						{
							imageMeter = true; break;
						}
					}
				}
				
				String menuId = "23,25,27,28,30,15,16,17";
				
				// menu entry 22 only while no image meter is on this screen
				if (!imageMeter)
				{
					menuId += ",22";
				}
				
				menuId += ",24";
				
				intent.putExtra("menu_id", menuId);
				
				startActivity(intent);
			}
			else
			{
				// No free slot: the menu opens without meter position extras and with a different,
				// fixed entry list.
				Intent intent = new Intent(getApplicationContext(), Menu_Main2.class);
				
				intent.putExtra("screen_num", 6);
				
				intent.putExtra("menu_id", "23,25,27,28,30,2,3,4,5,6,7,8,9,10,26,11");
				
				startActivity(intent);
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// A confirmed single tap goes to the next screen, but only when the service is not
			// paused and more than one screen exists.
			if ( !Service_Pack.pageLock && Service_Pack.getScreenCount() > 1 )
			{
				Intent intent = new Intent( getApplicationContext(), Service_Pack.selectScreenClass() );
				
				startActivity(intent);
				
				finish();
			}
			
			return true;
		}
	};
	
	/**
	 * All touch handling goes through gestureDetector; its result is returned as this activity's
	 * touch result.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return gestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Returns true only for a non-null session of type "OBD1" whose license state is 0, 2 or 4;
	 * state 2 also starts checkLicense. Other cases queue a message what 3 (arg1 0 for NG, 1 for
	 * request) and return false, and a null session returns false with no message.
	 */
	private boolean handleLicenseStatus()
	{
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
				case 1:
				{
					// The message is handled after onResume returns: it stops Service_Pack, opens
					// Menu_License_NG and finishes this page.
					messageHandler.obtainMessage(3, 0, -1).sendToTarget();
					
					return false;
				}
				case 2:
				{
					Service_Pack.session.checkLicense();
					
					return true;
				}
				case 3:
				{
					Service_Pack.session.checkLicense();
					
					// State 3 starts checkLicense and also opens Menu_License_Request through the
					// message, but does not stop the service.
					messageHandler.obtainMessage(3, 1, -1).sendToTarget();
					
					return false;
				}
				case 4:
				{
					return true;
				}
				default: { return false; }
				}
			}
			else
			{
				// Any session type other than "OBD1" gets the same NG handling as state 1.
				messageHandler.obtainMessage(3, 0, -1).sendToTarget();
				
				return false;
			}
		}
		else { return false; }
	}
	
	/**
	 * Prompts only when the map is on, no GPS fix is known, no location manager exists yet and
	 * startLocationUpdates returns false.
	 */
	private void showGpsDialog()
	{
		if (GaugeTable.displayOptions[6].enabled && !Service_Pack.gpsDialogShown)
		{
			if (Service_Pack.locationManager == null)
			{
				if (!Service_Pack.startLocationUpdates())
				{
					AlertDialog.Builder ad = new AlertDialog.Builder(Screen_6.this);
					
					ad.setTitle(R.string.dialog_GPS_ON_title);
					ad.setMessage(R.string.dialog_GPS_ON_text);
					
					ad.setCancelable(true);
					
					ad.setIcon(android.R.drawable.ic_menu_mylocation);
					
					ad.setPositiveButton(R.string.dialog_GPS_ON_button_ok,
							new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
							
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
							
							startActivity(intent);					   
						}
					});
				
					ad.setNegativeButton(R.string.dialog_GPS_ON_button_cancel,
							new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
							
							// Setting gpsDialogShown after Cancel means later resumes skip the
							// prompt, even though no fix was actually received.
							Service_Pack.gpsDialogShown = true;
						}
					});

					AlertDialog alert = ad.create();
					
					alert.show();
				}
			}
		}
	}

	private final ADGListener adgListener = new ADGListener()
	{
		@Override
		public void onClickAd()
		{
		}

		// On a banner failure the container shows a fixed image that opens a link on tap, and a
		// background thread restarts the banner later.
		@Override
		public void onFailedToReceiveAd(final ADGConsts.ADGErrorCode arg0)
		{
			adFailed = true;
			
			adLayout.setBackgroundResource(R.drawable.ad_banner_image);
			
			adLayout.setOnClickListener(adClickListener);
			
			(new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// COMMUNICATION_ERROR and RECEIVED_FILLER retry after 1 s; all other error
						// codes wait 60 s.
						if (arg0 != ADGConsts.ADGErrorCode.COMMUNICATION_ERROR && arg0 != ADGConsts.ADGErrorCode.RECEIVED_FILLER)
						{
							Thread.sleep(60000);
						}
						else { Thread.sleep(1000); }
						
						// Checked after the wait, so no retry happens if the service stopped in
						// the meantime; the restart goes through runOnUiThread because start
						// touches views.
						if (Service_Pack.running && adgBanner != null)
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									if (visible && adgBanner != null) { adgBanner.start(); }
								}
							});
							
						}
					}
					catch (Exception e)	{ }
				}

			})).start();
		}

		@Override
		public void onReceiveAd()
		{
			// The fallback image and click listener are removed only after an earlier failure.
			if (adFailed)
			{
				adLayout.setBackgroundResource(0);
				
				adLayout.setOnClickListener(null);
			}
			
			adFailed = false;
			
			Service_Pack.adShown = true;
		}
	};
	
	private final View.OnClickListener adClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Only taps on the ad container open the link; the URL comes from a string resource.
			if (v == adLayout)
			{
				 Intent intent =
				 new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_welteza_url)));
				
				 startActivity(intent);
			}
		}
	};
	
	private final AdvancedListener advancedListener = new AdvancedListener()
	{
		@Override
		public void onLoadStart(String arg0, String arg1)
		{
		}

		@Override
		public void onLoadResult(String arg0, boolean arg1, String arg2, String arg3)
		{
		}
	};

	/**
	 * The VAMP callbacks reload the interstitial and move Service_Pack.nextAdTime, the earliest
	 * time message 7 may show the next one.
	 */
	private final VAMPListener vampListener = new VAMPListener()
	{
		@Override
		public void onFailedToShow(VAMPError arg0, String arg1)
		{
		}

		@Override
		public void onFailedToLoad(VAMPError arg0, String arg1)
		{
			(new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// After a failed load it waits 60 s on a background thread, then loads
						// again on the UI thread if the service is still running;
						// InterruptedException and any other exception end the retry.
						Thread.sleep(60000);
						
						if (Service_Pack.running && vampInterstitial != null)
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									if (vampInterstitial != null) { vampInterstitial.load(); }
								}
							});
						}
					}
					catch (Exception e)	{ }
				}

			})).start();
		}

		@Override
		public void onReceive(String arg0, String arg1)
		{
			Service_Pack.adShown = true;
		}

		// An expired ad is reloaded right away so a fresh one is ready for the next show.
		@Override
		public void onExpired(String arg0)
		{
			if (Service_Pack.running && vampInterstitial != null)
			{
				vampInterstitial.load();
			}
		}

		@Override
		public void onComplete(String arg0, String arg1)
		{
			if (adLayout != null)
			{
				adLayout.setVisibility(View.GONE);
			}
			
			// After a completed ad the banner is hidden and no interstitial is shown for 15
			// minutes.
			Service_Pack.nextAdTime = System.currentTimeMillis() + 15 * 60 * 1000;
		}

		@Override
		public void onClose(String arg0, String arg1, boolean arg2)
		{
			// With arg2 set the wait becomes 20 minutes; either way a new ad is loaded for next
			// time.
			if (arg2)
			{
				Service_Pack.nextAdTime = System.currentTimeMillis() + 20 * 60 * 1000;
			}
			
			if (Service_Pack.running && vampInterstitial != null)
			{
				vampInterstitial.load();
			}
		}

		@Override
		public void onOpen(String arg0, String arg1)
		{
			// 450000 ms is 7.5 minutes; pendingWarning also blocks message 7 until it is cleared.
			Service_Pack.nextAdTime = System.currentTimeMillis() + 450000L;
			
			Service_Pack.pendingWarning = true;
		}
	};
			
	private final ADGInterstitialListener interstitialListener = new ADGInterstitialListener()
	{
		// A click on the ADG interstitial hides the banner and holds back interstitials for 15
		// minutes, as after a completed VAMP ad.
		@Override
		public void onClickAd() {
			
			if (adLayout != null)
			{
				adLayout.setVisibility(View.GONE);
			}
			
			Service_Pack.nextAdTime = System.currentTimeMillis() + 15 * 60 * 1000;
		}

		// After closing, the next interstitial is preloaded so isReady can be true at the next
		// message 7.
		@Override
		public void onCloseInterstitial()
		{
			if (Service_Pack.running && adgInterstitial != null)
			{
				adgInterstitial.preload();
			}
		}

		// Same retry timing as the banner: 1 s for COMMUNICATION_ERROR or RECEIVED_FILLER, 60 s
		// otherwise, and only while the service runs.
		@Override
		public void onFailedToReceiveAd(final ADGConsts.ADGErrorCode arg0)
		{
			(new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						if (arg0 != ADGConsts.ADGErrorCode.COMMUNICATION_ERROR && arg0 != ADGConsts.ADGErrorCode.RECEIVED_FILLER)
						{
							Thread.sleep(60000);
						}
						else { Thread.sleep(1000); }
						
						if (Service_Pack.running && adgInterstitial != null)
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									if (adgInterstitial != null) { adgInterstitial.preload(); }
								}
							});
						
						}
					}
					catch (Exception e)	{ }
				}

			})).start();
		}

		@Override
		public void onReceiveAd()
		{
			Service_Pack.adShown = true;
		}
	};
	
	// what: 0 = leave screen, 3 = license result, 4 = meter state of the others,
	// 5 = meter menu, 7 = interstitial show / dismiss
	private final Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// arg1 chooses how to leave: 0 just finishes, 1 goes to Service_Pack's next screen, 2
			// goes to the Class carried in obj and does nothing when obj is null.
			if (msg.what == 0 && msg.arg1 == 0)
			{
				finish();
			}
			else if (msg.what == 0 && msg.arg1 == 1)
			{
				Intent intent = new Intent( getApplicationContext(), Service_Pack.selectScreenClass() );
				
				startActivity(intent);
				
				finish();
			}
			else if (msg.what == 0 && msg.arg1 == 2)
			{
				if (msg.obj != null)
				{
					Intent intent = new Intent( getApplicationContext(), (Class)msg.obj );
					
					startActivity(intent);
				
					finish();
				}
			}
			else if (msg.what == 3 && msg.arg1 == 1)
			{
				Intent intent = new Intent( getApplicationContext(), Menu_License_Request.class );
				
				startActivity(intent);
			}
			else if (msg.what == 3 && msg.arg1 == 0)
			{
				stopService( new Intent( getApplicationContext(), Service_Pack.class ) );
				
				Intent intent = new Intent( getApplicationContext(), Menu_License_NG.class );
				
				startActivity(intent);
				
				finish();
			}
			else if (msg.what == 4 && msg.arg1 == 0)
			{
				deactivateOthers(msg.arg2);
			}
			else if (msg.what == 4 && msg.arg1 == 1)
			{
				hideOthers(msg.arg2);
			}
			else if (msg.what == 5)
			{
				// Opens a meter's menu: obj is the menu id string, arg1 must be 0 to 3, and arg2
				// the slot index whose saved geometry is passed; arg2 must point at a filled slot
				// or reading its fields fails.
				if (msg.obj != null && (msg.arg1 == 0 || msg.arg1 == 1 || msg.arg1 == 2 || msg.arg1 == 3))
				{
					Intent intent = new Intent(getApplicationContext(), Menu_Main2.class);
					
					// screen_num is filled with the slot's parameter value here, not the page
					// number 6 used by the long-press menu.
					intent.putExtra("screen_num", DialTheme.slots[6][msg.arg2].infoNum);
					
					intent.putExtra("meter_layout_num", 6);
					intent.putExtra("meter_layout_inx", msg.arg2);
					intent.putExtra("meter_x", DialTheme.slots[6][msg.arg2].left);
					intent.putExtra("meter_y", DialTheme.slots[6][msg.arg2].top);
					intent.putExtra("meter_w", DialTheme.slots[6][msg.arg2].width);
					intent.putExtra("meter_h", DialTheme.slots[6][msg.arg2].height);
					intent.putExtra("meter_mode", DialTheme.slots[6][msg.arg2].mode);
					intent.putExtra("screen_width", DialTheme.slots[6][msg.arg2].screenWidth);
					
					intent.putExtra("menu_id", (String)msg.obj);
					
					startActivity(intent);
				}
			}
			else if (msg.what == 7 &&  msg.arg1 == 0)
			{
				// Shows an interstitial only while this page is in front, connected (onResume sets
				// 105), with no pending warning and after nextAdTime.
				if (visible && Service_Pack.currentScreenId >= 100 &&
						!Service_Pack.pendingWarning && System.currentTimeMillis() >= Service_Pack.nextAdTime)
				{
					// The ADG interstitial is tried first and, when shown, blocks the next one for
					// 7.5 minutes; VAMP is used only when ADG is not ready and sets its own wait
					// in its callbacks.
					if (adgInterstitial != null && adgInterstitial.isReady())
					{
						adgInterstitial.show();
						
						Service_Pack.nextAdTime = System.currentTimeMillis() + 450000L;
						
						Service_Pack.pendingWarning = true;
					}
					else
					{
						if (vampInterstitial != null && vampInterstitial.isReady())
						{
							vampInterstitial.show();
						}
					}
				}
			}
			else if (msg.what == 7 &&  msg.arg1 == 1)
			{
				// arg1 1 closes an ADG interstitial that is still open.
				if (adgInterstitial != null && adgInterstitial.isShow())
				{
					adgInterstitial.dismiss();
				}
			}
		}
	};
}
