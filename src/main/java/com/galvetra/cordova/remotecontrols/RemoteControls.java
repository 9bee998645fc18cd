/*
 * Connects a Cordova page to a bound PlayerService in both directions: media buttons, headset
 * unplugging and service control intents reach the page, and the page's now-playing info reaches
 * the service. The page first registers a long-lived callback with setCallback. doCallback later
 * turns each incoming intent into a command string and delivers it through that callback, keeping
 * the callback open for more. setAudioInfo starts and binds the service on its first call, then
 * forwards album, song, artwork, position and playing state only when they differ from what was
 * last forwarded. cancelAudioInfo, which also runs on destroy, unbinds and stops the service and
 * clears that remembered state.
 */
package com.galvetra.cordova.remotecontrols;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class RemoteControls extends CordovaPlugin {

  /**
   * Holds the most recently constructed plugin; each new construction replaces it, and nothing
   * here clears it.
   */
  public static RemoteControls instance = null;
  /**
   * The page callback kept from setCallback; while it is null, doCallback sends nothing.
   */
  private CallbackContext callbackContext;

  private PlayerService playerService;
  /**
   * Set as soon as binding is requested, before the connection exists, so playerService can still
   * be null while this is true.
   */
  private boolean isBound = false;

  /**
   * The values last forwarded to the service, which setAudioInfo uses to skip repeated updates.
   * They are written only after both updates have succeeded or been skipped.
   */
  private String lastAlbum = null;
  private String lastAlbumArtist = null;
  private String lastSong = null;
  private String lastArtworkPath = null;
  private Boolean lastPlaying = null;
  private Long lastSongPosition = null;
  private Long lastSongDuration = null;

  public RemoteControls() {
    instance = this;
  }

  @Override
  public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    if(action.equals("setCallback")) {
      setCallback(callbackContext);
    } else if(action.equals("setAudioInfo")) {
      setAudioInfo(callbackContext, args);
    } else if(action.equals("cancelAudioInfo")) {
        cancelAudioInfo();
    } else {
      return false;
    }

    // A recognised action is reported as handled, and no result is sent from here. Cordova reports
    // an unrecognised one to the page as an invalid action.
    return true;
  }

  /**
   * Each call sends one OK result with keep-callback set, or none when no callback is registered,
   * a key press is being ignored, or an exception is thrown and logged. The command starts as
   * UNKNOWN and stays so for unmapped key codes.
   */
  public void doCallback(final Intent intent) {
    try {
      if (callbackContext != null) {
        Log.i("RemoteControls", "do callback");
        String command = "UNKNOWN";
        // An intent with no action throws here; the catch below logs it and no result is sent.
        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
          Log.i("RemoteControls", "becoming noisy");
          Log.i("RemoteControls", "headset off");
          command = "HEADPHONESOFF";
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
          final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
          final int action = event.getAction();
          // Only the release is reported, so one press yields one command; any key action other
          // than down or up also falls through to the key mapping.
          switch (action) {
            case KeyEvent.ACTION_DOWN:
              Log.d("RemoteControls", "ACTION_DOWN");
              // only the key release is reported
              return;
            case KeyEvent.ACTION_UP:
              Log.d("RemoteControls", "ACTION_UP");
              break;
          }

          final int keyCode = event.getKeyCode();
          // For example, releasing a headset hook button gives KEYCODE_HEADSETHOOK, so the page
          // receives TOGGLE.
          switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
              command = "NEXT";
              break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
              command = "PREV";
              break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
              command = "PAUSE";
              break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
              command = "PLAY";
              break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
              command = "TOGGLE";
              break;
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
              command = "UNDO";
              break;
          }
        }  else if (intent.getAction().startsWith("com.valrovo.android.control")) {
          Log.i("RemoteControls", "control received");

          final Bundle bundle = intent.getExtras();
          if (bundle != null) {
            command = bundle.getString("action");
            Log.i("RemoteControls", command);

            // If the action extra is missing, command is null and this call throws, so nothing is
            // sent. Unlike the media-button branch, only the key press is mapped here; on release
            // the page receives MEDIA itself.
            if (command.equals("MEDIA")) {
              final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
              final int action = event.getAction();
              if (action == KeyEvent.ACTION_DOWN) {
                final int keyCode = event.getKeyCode();
                switch (keyCode) {
                  case KeyEvent.KEYCODE_MEDIA_NEXT:
                    command = "NEXT";
                    break;
                  case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    command = "PREV";
                    break;
                  case KeyEvent.KEYCODE_MEDIA_PAUSE:
                  case KeyEvent.KEYCODE_MEDIA_STOP:
                    command = "PAUSE";
                    break;
                  case KeyEvent.KEYCODE_MEDIA_PLAY:
                    command = "PLAY";
                    break;
                  case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                  case KeyEvent.KEYCODE_HEADSETHOOK:
                    command = "TOGGLE";
                    break;
                  case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                    command = "UNDO";
                    break;
                }
              }
            }
          }
        } else {
          Log.i("RemoteControls", "not headset");
          // Any other intent forwards its state extra; with no extras at all the command stays
          // UNKNOWN.
          final Bundle bundle = intent.getExtras();
          if (bundle != null) {
            command = bundle.getString("state");
          }
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, command);
        // Without keep-callback, Cordova drops the callback after the first result and later
        // commands would not reach the page.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
      }
    } catch (final Exception e) {
      Log.e("RemoteControls", e.toString());
    }
  }

  private void setCallback(final CallbackContext callbackContext) {
    Log.d("RemoteControls", "setting callback on service");
    this.callbackContext = callbackContext;
  }

  /**
   * Expects a positional array; a missing index throws JSONException, which the outer catch logs
   * before anything is forwarded or remembered.
   */
  private void setAudioInfo(final CallbackContext callbackContext, final JSONArray args) {
    if(!isBound) {
      Activity activity = cordova.getActivity();
      Intent playerServiceIntent = new Intent(cordova.getActivity(), PlayerService.class);

      activity.startService(playerServiceIntent);
      // Binding completes asynchronously, so on the first call playerService is usually still null
      // and the method returns below. Because nothing is remembered on that path, a later call
      // forwards the full info.
      activity.bindService(playerServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

      isBound = true;
    }

    try {
      final String album = args.getString(0);
      final String albumArtist = args.getString(1);
      final String song = args.getString(2);
      final String artworkPath = args.getString(3);
      final Long songPosition = args.getLong(4);
      final Long songDuration = args.getLong(5);
      final Boolean playing = args.getBoolean(7);
      final String undoLabel = args.getString(8);
      final String pauseLabel = args.getString(9);
      final String playLabel = args.getString(10);
      final String stopLabel = args.getString(11);
      final Double playbackRate = args.getDouble(12);

      if(playerService == null) {
        Log.e("RemoteControls", "player service not available");
        return;
      }

      // media session info
      try {
        AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Registered again on every call that reaches here, naming the receiver component in this
        // app's package.
        audioManager.registerMediaButtonEventReceiver(new ComponentName(cordova.getActivity().getPackageName(), RemoteControlsReceiver.class.getName()));

        // The media session check ignores position and duration, while the bluetooth check below
        // ignores artwork. If only the position moves from 30 to 31, the session update is skipped
        // and updateBluetoothInfo still runs. A null in any compared field always counts as a
        // change.
        if(album != null &&
           album.equals(lastAlbum) &&
           albumArtist != null &&
           albumArtist.equals(lastAlbumArtist) &&
           song != null &&
           song.equals(lastSong) &&
           artworkPath != null &&
           artworkPath.equals(lastArtworkPath) &&
           playing != null &&
           playing.equals(lastPlaying)) {
          // info the same, don't update
        } else {
          Log.i("RemoteControls", "updating info on player service");

          playerService.updateInfo(album, song, artworkPath, playing, undoLabel, pauseLabel, playLabel, stopLabel);
        }
      } catch(Exception e) {
        Log.e("RemoteControls", e.toString());
        // Returning here skips the bluetooth update and leaves the remembered values unchanged, so
        // the next call retries both updates.
        return;
      }

      // bluetooth info
      try {
        if (!(album != null &&
              album.equals(lastAlbum) &&
              albumArtist != null &&
              albumArtist.equals(lastAlbumArtist) &&
              song != null &&
              song.equals(lastSong) &&
              songPosition != null &&
              songPosition.equals(lastSongPosition) &&
              songDuration != null &&
              songDuration.equals(lastSongDuration) &&
              playing != null &&
              playing.equals(lastPlaying))) {

          Log.i("RemoteControls", "updating bluetooth info on player service");

          playerService.updateBluetoothInfo(album, albumArtist, song, songPosition, songDuration, playing, playbackRate, undoLabel, stopLabel);

        }
      } catch(Exception e) {
        Log.e("RemoteControls", e.toString());
        return;
      }

      // Reached only when both updates succeeded or were skipped as unchanged.
      lastAlbum = album;
      lastAlbumArtist = albumArtist;
      lastSong = song;
      lastArtworkPath = artworkPath;
      lastPlaying = playing;
      lastSongPosition = songPosition;
      lastSongDuration = songDuration;
    } catch(Exception e) {
      Log.e("RemoteControls", e.toString());
    }
  }

  private boolean isDimmed() {
    PowerManager pm = (PowerManager) cordova.getActivity().getSystemService(Context.POWER_SERVICE);
    return !pm.isInteractive();
  }

  /**
   * Does nothing when the service is not bound, so a second call, such as onDestroy after the page
   * has already cancelled, has no effect.
   */
  private void cancelAudioInfo() {
    try {
      // The service is unbound before it is stopped. Resetting isBound lets a later setAudioInfo
      // start and bind it again; the service and the info last sent to it are forgotten, so that
      // the new service gets the full info once it has connected.
      if(isBound) {
        Activity activity = cordova.getActivity();
        Intent playerServiceIntent = new Intent(cordova.getActivity(), PlayerService.class);

        activity.unbindService(serviceConnection);
        activity.stopService(playerServiceIntent);

        isBound = false;
        playerService = null;
        lastAlbum = lastAlbumArtist = lastSong = lastArtworkPath = null;
        lastPlaying = null;
        lastSongPosition = lastSongDuration = null;
      }
    } catch(Exception e) {
      Log.e("RemoteControls", e.toString());
    }
  }

  @Override
  public void onDestroy(){
    Log.e("RemoteControls", "ON DESTROY");
    // Releases and stops the service when the plugin is destroyed, so the service is not left
    // running with no plugin to update it.
    cancelAudioInfo();
    super.onDestroy();
  }

  @Override
  public void onPause(boolean multitasking) {
    super.onPause(multitasking);
  }

  @Override
  public void onResume(boolean multitasking) {
    super.onResume(multitasking);
  }

  /**
   * Fills playerService once binding completes and registers the service's callback. A disconnect
   * clears only playerService and leaves isBound true, so setAudioInfo neither rebinds nor
   * forwards anything until onServiceConnected runs again or cancelAudioInfo resets isBound.
   */
  public ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      Log.i("RemoteControls", "service connected");
      // The cast requires the service to return its LocalBinder from onBind.
      PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
      playerService = binder.getService();
      playerService.setCallback();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      Log.i("RemoteControls", "service disconnected");
      playerService = null;
    }
  };

}
