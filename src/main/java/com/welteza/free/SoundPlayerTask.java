/*
 * While Service_Pack is running with nonzero featureFlags and connectPhase zero, each run compares
 * every selected gauge's rawValue with its alarmValue and may start that gauge's alarmPlayer. The
 * player slot is guarded by this object's lock; startPlayback fills it, and the completion
 * callback empties it and readies the player for reuse. In modes 1 and 2 a gauge's alarmState
 * holds it silent until the value moves back past the limit, while modes 3 and 4 keep trying to
 * play.
 */
package com.welteza.free;

import android.media.MediaPlayer;

import java.util.TimerTask;

/**
 * Timer task that plays each selected gauge's alarm when its rawValue crosses alarmValue. Only
 * one sound plays at a time.
 */
class SoundPlayerTask extends TimerTask implements MediaPlayer.OnCompletionListener {
    /**
     * The MediaPlayer that currently holds the slot, or null when none does; while it is non-null
     * every startPlayback call returns false.
     */
    private MediaPlayer player;

    public SoundPlayerTask() {
        super();
        player = null;
    }

    /**
     * Returns true only when the slot was free, the given player is non-null and start did not
     * throw. On failure the slot is left empty, so a later run can try again; on success this task
     * becomes the completion listener that frees the slot.
     */
    private synchronized boolean startPlayback(final MediaPlayer mediaPlayer) {
        boolean result = false;
        if (player == null) {
            try {
                player = mediaPlayer;
                if (player != null) {
                    player.seekTo(0);
                    player.start();
                    player.setOnCompletionListener(this);
                    result = true;
                }
            } catch (final Exception e) {
                player = null;
            }
        }
        return result;
    }

    /**
     * Synchronized with startPlayback because the completion callback can arrive on a different
     * thread from the Timer's. prepare after stop returns the player to the prepared state, so a
     * later seekTo(0) and start can replay it; the slot is cleared even if either call throws.
     */
    private synchronized void stopPlayback() {
        if (player != null) {
            try {
                player.stop();
                player.setOnCompletionListener(null);
                player.prepare();
                player = null;
            } catch (final Exception e) {
                player = null;
            }
        }
    }

    public void onCompletion(final MediaPlayer mediaPlayer) {
        stopPlayback();
    }

    public void run() {
        if (Service_Pack.running) {
            if ((Service_Pack.featureFlags != 0x00000000) && (Service_Pack.connectPhase == 0)) {
                // A -1 entry marks an unused slot in selectedPids; every other entry indexes
                // GaugeTable.gauges.
                for (int i = 0; i < Service_Pack.selectedPids.length; i++) {
                    final int j = Service_Pack.selectedPids[i];
                    if (j != -1) {
                        // alarmSound 1 and 3 trigger at or above alarmValue, and 2 and 4 at or
                        // below; any other value plays nothing.
                        switch (GaugeTable.gauges[j].alarmSound) {
                            case 1:
                                // at or above the limit, play once
                                switch (GaugeTable.gauges[j].alarmState) {
                                    case 0:
                                        if (GaugeTable.gauges[j].rawValue >= GaugeTable.gauges[j].alarmValue) {
                                            startPlayback(GaugeTable.gauges[j].alarmPlayer);
                                            // alarmState is set whether or not playback started. If
                                            // another sound was playing, this crossing stays
                                            // silent.
                                            GaugeTable.gauges[j].alarmState = 1;
                                        }
                                        break;
                                    // Re-arms only when the value is strictly back below the
                                    // limit. Example with alarmValue 100: rawValue 105 plays and
                                    // sets state 1, 103 and 100 stay silent, 99 resets to 0, and a
                                    // later 101 plays again.
                                    case 1:
                                        if (GaugeTable.gauges[j].rawValue < GaugeTable.gauges[j].alarmValue) {
                                            GaugeTable.gauges[j].alarmState = 0;
                                        }
                                        break;
                                }
                                break;
                            case 2:
                                // at or below the limit, play once
                                switch (GaugeTable.gauges[j].alarmState) {
                                    case 0:
                                        if (GaugeTable.gauges[j].rawValue <= GaugeTable.gauges[j].alarmValue) {
                                            startPlayback(GaugeTable.gauges[j].alarmPlayer);
                                            GaugeTable.gauges[j].alarmState = 1;
                                        }
                                        break;
                                    // Re-arms only when rawValue is strictly above the limit; a
                                    // value equal to alarmValue keeps the alarm silent.
                                    case 1:
                                        if (GaugeTable.gauges[j].rawValue > GaugeTable.gauges[j].alarmValue) {
                                            GaugeTable.gauges[j].alarmState = 0;
                                        }
                                        break;
                                }
                                break;
                            // In the repeating modes, state 2 retries playback on every run while
                            // the condition holds; startPlayback succeeds only after the previous
                            // sound has completed, so the alarm repeats back to back without
                            // overlapping.
                            case 4:
                                // at or below the limit, repeat while it lasts
                                switch (GaugeTable.gauges[j].alarmState) {
                                    case 0:
                                        if (GaugeTable.gauges[j].rawValue <= GaugeTable.gauges[j].alarmValue) {
                                            startPlayback(GaugeTable.gauges[j].alarmPlayer);
                                            GaugeTable.gauges[j].alarmState = 2;
                                        }
                                        break;
                                    // Only a value strictly above the limit clears the alarm; a
                                    // value equal to the limit counts as still triggered and tries
                                    // to play again.
                                    case 2:
                                        if (GaugeTable.gauges[j].rawValue > GaugeTable.gauges[j].alarmValue) {
                                            GaugeTable.gauges[j].alarmState = 0;
                                        } else {
                                            startPlayback(GaugeTable.gauges[j].alarmPlayer);
                                        }
                                        break;
                                }
                                break;
                            case 3:
                                // at or above the limit, repeat while it lasts
                                switch (GaugeTable.gauges[j].alarmState) {
                                    case 0:
                                        if (GaugeTable.gauges[j].rawValue >= GaugeTable.gauges[j].alarmValue) {
                                            startPlayback(GaugeTable.gauges[j].alarmPlayer);
                                            GaugeTable.gauges[j].alarmState = 2;
                                        }
                                        break;
                                    // Only a value strictly below the limit clears the alarm;
                                    // otherwise playback is retried on this run.
                                    case 2:
                                        if (GaugeTable.gauges[j].rawValue < GaugeTable.gauges[j].alarmValue) {
                                            GaugeTable.gauges[j].alarmState = 0;
                                        } else {
                                            startPlayback(GaugeTable.gauges[j].alarmPlayer);
                                        }
                                        break;
                                }
                                break;
                        }
                    }
                }
            }
        }
    }
}
