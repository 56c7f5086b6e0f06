package com.welteza.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Reacts to charger connect and disconnect using the flags saved by Menu_Set_AppAutoStart. At most
 * one pending stop is kept, in Service_Pack.timer.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// get last settings
		SharedPreferences sp = context.getSharedPreferences("nenpi", Context.MODE_PRIVATE);
		
		if (intent != null) {
			String stringAction = intent.getAction();
			
			if ((stringAction != null) && (stringAction.equals(Intent.ACTION_POWER_CONNECTED))) {
				// if timer is scheduled, cancel it
				// "if timer is scheduled" means that power was disconnected 
				// and reconnected before the scheduled stop ran
				if (Service_Pack.timer != null) {
					Service_Pack.timer.cancel();
					// A cancelled Timer cannot schedule again, so it is cleared and the next
					// disconnect creates a new one.
					Service_Pack.timer = null;
				}
				
				// power connected
				if (sp.getBoolean("APP_AUTO_START", false) == true) {
					// start only if no session is active
					if (Service_Pack.session == null) {
						Intent startIntent = new Intent(context, Screen_0.class);
						// starting an activity from a receiver context needs a new task
						startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(startIntent);
					}
				}
				
			} else if ((stringAction != null) && (stringAction.equals(Intent.ACTION_POWER_DISCONNECTED))) {
				// if timer is already scheduled, cancel it (timer is already scheduled due to previous disconnection in the current power off)
				if (Service_Pack.timer != null) {
					Service_Pack.timer.cancel();
					Service_Pack.timer = null;
				}
				
				// power disconnected
				if (sp.getBoolean("APP_AUTO_STOP", false) == true) {
					// A daemon timer, so a pending stop does not keep the process alive. The delay
					// is the cranking seconds times 1000 plus 500 ms: the default 3 gives 3500 ms,
					// and 0 gives 500 ms.
					Service_Pack.timer = new Timer(true);
					// stop after the cranking period plus 500 ms
					Service_Pack.timer.schedule(new PowerStopTask(), sp.getInt("APP_AUTO_CRANKING_SEC", 3) * 1000 + 500);
				}				
			}

		}
	}


	/**
	 * Runs on the timer thread and hands the work to uiHandler. If no handler exists, nothing is
	 * stopped.
	 */
	private class PowerStopTask extends TimerTask {

		@Override
		public void run() {			
			if (Service_Pack.uiHandler != null) {
				Service_Pack.uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// The state is read on the UI thread at the moment the stop fires, not
						// when power was lost.
						if (Service_Pack.running) {
							// act only in the states listed here
							if (((Service_Pack.currentScreenId >= 100) ||
								 (Service_Pack.currentScreenId == 0) ||
								 (Service_Pack.currentScreenId == 1) || 
								 (Service_Pack.currentScreenId == 3) ||
								 (Service_Pack.currentScreenId == 4) ||
								 (Service_Pack.currentScreenId == 2)) && 
								 (Service_Pack.appContext != null)) {
								// The message is sent before the service is stopped below.
								Service_Pack.uiHandler.obtainMessage(0, 0, -1).sendToTarget();
								// if trial mode, pop up ads
								if ((Service_Pack.session != null) && 
									(!Service_Pack.session.isGenuine)){
									Intent intent = new Intent(Service_Pack.appContext, AdInterstitial.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									Service_Pack.appContext.startActivity(intent);
								}			
								Intent intent = new Intent(Service_Pack.appContext, Service_Pack.class);
								Service_Pack.appContext.stopService(intent);
							}
						}
					}
				});
			}
		}
	}
}
