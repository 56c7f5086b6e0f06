package com.welteza.free;

import android.content.res.Resources;
import android.os.Handler;
import android.widget.Toast;

/**
 * Singleton that runs the connection sequence on a daemon thread: init commands, version checks,
 * PID support discovery in blocks, then validation and licence check, with progress and results
 * sent to the UI handler.
 */
class PollingController {

	//==========================
	// Constants
	//==========================
	
	private static final int STATE_SEND_INIT_CMD     =  0;
	private static final int STATE_WAIT_INIT_CMD     =  1;
	private static final int STATE_SEND_CHECK_OBD_VER=  2;
	private static final int STATE_WAIT_CHECK_OBD_VER=  3;
	private static final int STATE_SEND_CHECK_ELM_VER=  4;
	private static final int STATE_WAIT_CHECK_ELM_VER=  5;
	private static final int STATE_SEND_PID_01_20    =  6;
	private static final int STATE_WAIT_PID_01_20    =  7;
	private static final int STATE_SEND_PID_21_40    =  8;
	private static final int STATE_WAIT_PID_21_40    =  9;
	private static final int STATE_SEND_PID_41_60    = 10;
	private static final int STATE_WAIT_PID_41_60    = 11;
	private static final int STATE_SEND_PID_61_80    = 12;
	private static final int STATE_WAIT_PID_61_80    = 13;
	private static final int STATE_EXECUTE_VALIDATION= 14;
	private static final int STATE_EXECUTE_AUTHENT   = 15;
	private static final int STATE_FINAL             = 16;
	
	//=======================
	// Attributes
	//=======================
	
	private int state = STATE_SEND_INIT_CMD;                // current polling state
	private Object lock = new Object();                     // the synchronizing lock between threads
	private Handler handler = null;                         // handler address for communication with UI
	private Resources resources = null;                     // the current application resources
	private volatile boolean running = false;               // polling controller run flag
	private Thread thread = null;                           // the polling thread
	private int result = 0;                                 // result flags of the polling sequence
	
	/**
	 * Created eagerly; obtain() only rebuilds it if it is null.
	 */
	private static PollingController instance = new PollingController();   // the singleton instance
	
	//=======================
	// Constructor
	//=======================
	private PollingController() {
		// initialize attributes
		state = STATE_SEND_INIT_CMD;
		lock = new Object();
		handler = null;
		resources = null;
		running = false;
		thread = null;
		result = 0;
	}
	
	//=================================
	// obtain (generation method)
	//=================================
	static PollingController obtain(Resources _resources, Handler _handler) {
		if ( instance == null ) {
			instance = new PollingController();
		}
		// initialize session data
		instance.handler = _handler;
		// reset polling running flag
		instance.running = false;
		instance.resources = _resources;
		// All poll masks and shared session state are cleared on every obtain, so no support flags
		// from an earlier session carry into the new sequence.
		Service_Pack.mask1 = Service_Pack.mask2 = Service_Pack.mask3 = Service_Pack.activeMask = 0;
		Service_Pack.resetPollState();
		Service_Pack.resetConnectionState();               // reset COM state data
		Service_Pack.resetCommandState();                  // reset ELM data
		Service_Pack.clearResponses();                     // reset polling response data
		Service_Pack.featureFlags = 0;                     // reset polling status data
		// 10 seconds in nanoseconds.
		Service_Pack.timeoutNanos = 10000000000L;
		instance.result = 0;
		return instance;
	}
	
	//================================
	// start
	//================================
	void start() {
		// set sequencing parameters and run flag
		state = STATE_SEND_INIT_CMD;
		// Set before the thread starts so its loop does not exit on the first check.
		running = true;
		// start polling thread
		thread = new PollingThread();
		thread.setDaemon(true);
		thread.start();
	}
	
	//================================
	// stop
	//================================
	void stop() {
		// clear the running flag
		running = false;
		// signal the polling thread (avoids waiting up to 100 milliseconds guard)
		synchronized (lock) {
			// Wakes the thread out of its 100 ms wait so it sees the cleared flag at once.
			lock.notify();
		}
		// wait stopping
		while ( true ) {
			// Busy-waits in 10 ms steps until the thread has ended; returns at once if start() was
			// never called.
			if ( thread == null || !thread.isAlive() ) {
				break;
			}
			try {
				Thread.sleep(10);
			}
			catch (Exception e) {
			}
		}
	}
	
	//=======================================
	// PollingThread
	//=======================================
	private class PollingThread extends Thread {
      
		//=========================
		// run 
		//=========================
		@Override
		public void run() {
			int t, t2;
			// Start of the 60 second guard that aborts the whole sequence unless STATE_FINAL has
			// been reached.
			long pollStart = 0;
			// build the command buffers according to channel configuration
			Service_Pack.rebuildChannelMasks();
			// set up time mark (for 60 seconds guard time)
			pollStart = System.currentTimeMillis();
			// set up initial command index
			t = 0;
			// loop while running flag is true
			while ( running ) {
				switch ( state ) {
					
					// sending init sequence
					case STATE_SEND_INIT_CMD:
						// make sure that we are not done with the init sequence
						if (t >= ObdConfig.protocolCommands[Service_Pack.vehicleType].command.length()) {
							state = STATE_SEND_CHECK_OBD_VER;     // initialization sequence has been sent
						} else {
							// retrieve next init command from the sequence
							t2 = ObdConfig.protocolCommands[Service_Pack.vehicleType].command.indexOf('\r', t) + 1;
							Service_Pack.queueCommand(new String(ObdConfig.protocolCommands[Service_Pack.vehicleType].command.substring(t, t2)));
							state = STATE_WAIT_INIT_CMD; // now pending init command
							t = t2;                    // update command index
						}
						break;
							
					// init sequence ongoing
					case STATE_WAIT_INIT_CMD:
						// The reply counts only when the response code matches the sequence number
						// of the pending command; -1 marks a timeout.
						if (Service_Pack.responseCode == Service_Pack.pendingSeq) {
							// retrieve reply
							t2 = Service_Pack.findTerminator(Service_Pack.responseBuffer);
							String reply = new String(Service_Pack.responseBuffer, 0, t2);
							// A reply without OK (such as a reset banner) also completes the
							// command, so the sequence moves on to the next init command.
							if (reply.contains("OK")) {
								Service_Pack.resetCommandState();
								state = STATE_SEND_INIT_CMD;
							} else {
								Service_Pack.resetCommandState();
								state = STATE_SEND_INIT_CMD;
							}
						} else if (Service_Pack.responseCode == -1) {
							// timeout error
							t2 = Service_Pack.findTerminator(Service_Pack.pendingCommand);
							// The length t2 - 2 drops the trailing two characters of the stored
							// command before it is shown.
							Service_Pack.showToast(new String(Service_Pack.pendingCommand, 0, t2 - 2) + 
									resources.getString(R.string.toast_elm327_command_not_supported), 
									Toast.LENGTH_SHORT);
							Service_Pack.resetCommandState();
							state = STATE_SEND_INIT_CMD;
						}
						break;
							
					// sending request for OBD version
					case STATE_SEND_CHECK_OBD_VER:
						// send command RV to check OBD version
						Service_Pack.queueCommand("AT RV\r");
						state = STATE_WAIT_CHECK_OBD_VER;
						break;
						
					// checking OBD version ongoing
					case STATE_WAIT_CHECK_OBD_VER:
						if (Service_Pack.responseCode == Service_Pack.pendingSeq) {
							// retrieve reply
							t2 = Service_Pack.findTerminator(Service_Pack.responseBuffer);
							String reply = new String(Service_Pack.responseBuffer, 0, t2);
							if (!reply.contains("OK") && Service_Pack.parseVersion(reply)) {
								Service_Pack.resetCommandState();
								state = STATE_SEND_CHECK_ELM_VER;
								// Assignment, not OR: a valid version sets result to exactly this
								// flag.
								result = 0x40000000;
							} else {
								Service_Pack.resetCommandState();
								state = STATE_SEND_CHECK_ELM_VER;
							}
						} else if (Service_Pack.responseCode == -1) {
							// timeout error
							t2 = Service_Pack.findTerminator(Service_Pack.pendingCommand);
							Service_Pack.showToast(new String(Service_Pack.pendingCommand, 0, t2 - 2) + 
									resources.getString(R.string.toast_elm327_command_not_supported), 
									Toast.LENGTH_SHORT);
							Service_Pack.resetCommandState();
							state = STATE_SEND_CHECK_ELM_VER;
						}
						break;
							
					// sending request for ELM version
					case STATE_SEND_CHECK_ELM_VER:
						// send command I to check ELM version
						Service_Pack.queueCommand("AT I\r");
						state = STATE_WAIT_CHECK_ELM_VER;
						// build the command table
						Service_Pack.buildCommandTable(false);
						break;
							
					// checking ELM version ongoing
					case STATE_WAIT_CHECK_ELM_VER:
						if (Service_Pack.responseCode == Service_Pack.pendingSeq) {
							// retrieve reply
							t2 = Service_Pack.findTerminator(Service_Pack.responseBuffer);
							String reply = new String(Service_Pack.responseBuffer, 0, t2);
							if (reply.contains("OK")) {  
								Service_Pack.resetCommandState();
								state = STATE_SEND_PID_01_20;
							} else if ((reply.contains("ELM")) && (reply.length() >= 11)) {
								Service_Pack.resetCommandState();
								state = STATE_SEND_PID_01_20;
								// ELM version 1.3 or higher
								try {
									t2 = reply.indexOf('.');
									// Needs one digit before and two characters after the dot; the
									// parse is of text such as "1.3", and any parse failure is
									// ignored.
									if ((t2 >= 1) && (t2 < reply.length() - 1)) {
										float version = Float.valueOf(reply.substring(t2 - 1, t2 + 2));
										if (version >= 1.3f) {
											// build the command table for the newer ELM version
											Service_Pack.buildCommandTable(true);
										}
									}
								} catch (Exception e) {
								}
							} else {
								Service_Pack.resetCommandState();
								state = STATE_SEND_PID_01_20;
							}
						} else if (Service_Pack.responseCode == -1) {
							// timeout error
							// no response is UNSUPPORTED (do not inform user)
							Service_Pack.resetCommandState();
							state = STATE_SEND_PID_01_20;
						}
						break;
							
					// send request for PIDs (base)
					case STATE_SEND_PID_01_20:
						Service_Pack.applyMaskFlags(1);
						// pollCyclesSnapshot records the poll cycle count now; the wait states treat the
						// block as done once pollCycles has moved more than one past it.
						Service_Pack.pollCyclesSnapshot = Service_Pack.pollCycles;
						// reset feature flags
						Service_Pack.featureFlags = 0;
						state = STATE_WAIT_PID_01_20;
						break;
							
					// querying for base PIDs
					case STATE_WAIT_PID_01_20:
						// check if polling for base PIDs is done
						t2 = Service_Pack.pollCyclesSnapshot;
						// Still the same cycle or one later: keep waiting.
						if ((Service_Pack.pollCycles == t2) || (Service_Pack.pollCycles == t2 + 1)) {
						} else {
							switch (Service_Pack.vehicleType) {
							case 32:
							case 33:
							case 34:
							case 35:
							case 36:
							case 37:
							case 38:
							case 39:
							case 40:
								// these vehicle types go straight to validation
								result = Service_Pack.applyFilterMask(result);
								state = STATE_EXECUTE_VALIDATION;
								break;
							default:
								// move to next step
								state = STATE_SEND_PID_21_40;
								break;
							}
						}
						break;
							
					// checking for second block of 20 Pids
					case STATE_SEND_PID_21_40:
						// A zero mask means no second block to query, so that wait is skipped.
						t2 = Service_Pack.computeSupportMask();
						if (t2 != 0) {
							Service_Pack.applyMaskFlags(t2);
							Service_Pack.pollCyclesSnapshot = Service_Pack.pollCycles;
							state = STATE_WAIT_PID_21_40;
						} else {
							state = STATE_SEND_PID_41_60;
						}
						break;
							
					// querying for second block of 20 Pids 
					case STATE_WAIT_PID_21_40:
						// check if polling is done
						t2 = Service_Pack.pollCyclesSnapshot;
						if ((Service_Pack.pollCycles == t2) || (Service_Pack.pollCycles == t2 + 1)) {
						} else {
							state = STATE_SEND_PID_41_60;
						}
						break;
						
					// send request for third block of Pids
					case STATE_SEND_PID_41_60:
						// If any bit of the parsed mask under 0xff00000 is set the fourth-block
						// queries are skipped and validation follows at once.
						if ((Service_Pack.parseSupportMask(Service_Pack.readPidSupportBits()) & 0xff00000) != 0) {
							result = Service_Pack.applyFilterMask(result);
							state = STATE_EXECUTE_VALIDATION;
						} else {
							Service_Pack.applyMaskFlags(524288);
							Service_Pack.pollCyclesSnapshot = Service_Pack.pollCycles;
							state = STATE_WAIT_PID_41_60;
						}
						break;
							
					// querying for third block of Pids 
					case STATE_WAIT_PID_41_60:
						// check if polling is done
						t2 = Service_Pack.pollCyclesSnapshot;
						if ((Service_Pack.pollCycles == t2) || (Service_Pack.pollCycles == t2 + 1)) {
						} else {
							// move to next step
							state = STATE_SEND_PID_61_80;
						}
						break;
							
					// send request for fourth block of Pids
					case STATE_SEND_PID_61_80:
						// Zero means no extended support is reported, so result is filtered and
						// validation follows.
						t2 = Service_Pack.readExtendedSupport();
						if (t2 == 0) {
							result = Service_Pack.applyFilterMask(result);
							state = STATE_EXECUTE_VALIDATION;
						} else {
							// map each reported bit onto the mask flags from 0x100000 upwards
							int mask;
							if ((t2 & 0x01) != 0) {
								mask = 0x100000;
							} else {
								mask = 0;
							}
							if ((t2 & 0x02) != 0) {
								mask |= 0x200000;
							}
							if ((t2 & 0x04) != 0) {
								mask |= 0x400000;
							}
							if ((t2 & 0x08) != 0) {
								mask |= 0x800000;
							}
							if ((t2 & 0x10) != 0) {
								mask |= 0x1000000;
							}
							if ((t2 & 0x20) != 0) {
								mask |= 0x2000000;
							}
							if ((t2 & 0x40) != 0) {
								mask |= 0x4000000;
							}
							if ((t2 & 0x80) != 0) {
								mask |= 0x8000000;
							}
							Service_Pack.applyMaskFlags(mask);
							Service_Pack.pollCyclesSnapshot = Service_Pack.pollCycles;
							state = STATE_WAIT_PID_61_80;
						}
						break;
							
					// querying for fourth block of Pids 
					case STATE_WAIT_PID_61_80:
						// check if polling is done
						t2 = Service_Pack.pollCyclesSnapshot;
						if ((Service_Pack.pollCycles == t2) || (Service_Pack.pollCycles == t2 + 1)) {
						} else {
							// move to next step
							result = Service_Pack.applyFilterMask(result);
							state = STATE_EXECUTE_VALIDATION;
						}
						break;
							
					// validation
					case STATE_EXECUTE_VALIDATION:
						// A status of NO_DATA is replaced by a timestamp only when some support
						// was found.
						if ( result != 0 ) {
							if ( Service_Pack.driveStartTime.equals("NO_DATA")) {
								Service_Pack.driveStartTime = Service_Pack.formatTimestamp();
							}
						}
						// initialize the time out guard
						Service_Pack.pollCyclesSnapshot = Service_Pack.pollCycles;
						// move to next state
						state = STATE_EXECUTE_AUTHENT;
						break;
							
					// executing authentication
					case STATE_EXECUTE_AUTHENT:
						if (Service_Pack.pollCyclesSnapshot != Service_Pack.pollCycles) {
							if (result != 0) {
								if (Service_Pack.session == null) {
									Service_Pack.featureFlags = 0;
								} else {
									if ( Service_Pack.session.getObdType().equals("OBD1") ) {
										// Licence states 0, 2 and 4 accept the session and keep
										// the flags; 1 and 3 clear them and report with arg 0 or
										// 1; any other state only finishes.
										switch (Service_Pack.session.getLicenseState()) {
											case 0:
											case 2:
											case 4:
												// record flags
												Service_Pack.featureFlags = result;
												// reset COM state data
												Service_Pack.resetCommandState();
												// Logging starts only once, when not yet bound and
												// logAutoStart is set, and only if state is 2;
												// otherwise a log error toast is shown.
												if (!Service_Pack.boundEnabled  &&  Service_Pack.logAutoStart) {
													if (Service_Pack.workspaceState == 2) {
														Service_Pack.loadPidPreset();
														Service_Pack.boundEnabled = true;
														Service_Pack.restartPolling();
														Service_Pack.startLogging();
													} else {
														Service_Pack.showToast(resources.getString(R.string.toast_log_error), Toast.LENGTH_SHORT);
													}
												}
												// OK
												handler.obtainMessage(0, 1, -1).sendToTarget();
												break;
											case 1:
												Service_Pack.featureFlags = 0;
												handler.obtainMessage(3, 0, -1).sendToTarget();
												break;
											case 3:
												Service_Pack.featureFlags = 0;
												handler.obtainMessage(3, 1, -1).sendToTarget();
												break;
											default:
												break;
										}
									} else {
										// not OBD1
										Service_Pack.featureFlags = 0;
										handler.obtainMessage(3, 0, -1).sendToTarget();
									}
								}
							} else {
								// no support at all
								Service_Pack.featureFlags = 0;
								handler.obtainMessage(0, 2, -1, Screen_ERR_PID.class).sendToTarget();
							}
							state = STATE_FINAL;
						}
						break;
							
					// polling done
					case STATE_FINAL:
						running = false;
						break;
				}
				// The guard is checked after each step; on expiry the masks and connection state
				// are cleared, a COM error screen is requested and the loop is left without the
				// progress message.
				if ((state < STATE_FINAL) && (System.currentTimeMillis() > pollStart + 60000)) {
					// guard time elapsed
					Service_Pack.mask1 = Service_Pack.mask2 = Service_Pack.mask3 = Service_Pack.activeMask = 0;
					Service_Pack.resetPollState();
					Service_Pack.resetConnectionState();
					Service_Pack.resetCommandState();
					handler.obtainMessage(0, 2, -1, Screen_ERR_COM.class).sendToTarget();
					running = false;
					break;
				}
				// notify UI for progress
				handler.obtainMessage(6, state, STATE_FINAL).sendToTarget();
				// At most a 100 ms pause between steps; stop() can cut it short with notify.
				if (running) {
					synchronized (lock) {
						try {
							lock.wait(100);
						} catch (Exception e) {
						}
					}
				}
			}
		}
		
	}
	
}

/*end of file*/
