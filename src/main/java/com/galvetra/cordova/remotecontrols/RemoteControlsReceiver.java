/*
 * Passes each broadcast it receives to the RemoteControls plugin's doCallback, and only logs an
 * error when no plugin instance exists yet.
 */
package com.galvetra.cordova.remotecontrols;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The media button receiver that RemoteControls registers with the audio manager. Each intent is
 * handed to the plugin, as PlayerService's own receiver does.
 */
public class RemoteControlsReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // The instance is read from a static field, so a press that arrives before the plugin is
    // created is dropped here.
    if (RemoteControls.instance != null) {
      RemoteControls.instance.doCallback(intent);
    } else {
      Log.e("RemoteControls", "Unknown RemoteControls (media button receiver)");
    }
  }
}
