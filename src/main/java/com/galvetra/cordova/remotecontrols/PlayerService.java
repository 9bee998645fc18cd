/*
 * Runs a foreground service that keeps playback controls alive while the app plays audio. onCreate
 * builds broadcast intents for play, pause, stop, undo and redo, then opens a media session whose
 * callbacks forward those intents (or raw media-button intents) to
 * RemoteControls.instance.doCallback, takes a partial wake lock and posts the foreground
 * notification. Callers then reach the static instance to call setCallback, which registers a
 * receiver for the same control broadcasts, and updateInfo or updateBluetoothInfo to refresh
 * notification actions, session metadata and playback state. One notification builder and one
 * media session are shared by all of these paths, and onDestroy tears them down.
 */
package com.galvetra.cordova.remotecontrols;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.valrovo.android.Valrovo;
import com.valrovo.android.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class PlayerService extends Service {
    /**
     * Shared by registerNotificationChannel and the builder. An existing channel with this id is
     * returned early and never reconfigured, so changing its settings needs a new id.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "notification_channel_playback";
    private static final String NOTIFICATION_CHANNEL_NAME = "Player";
    private static final String NOTIFICATION_CHANNEL_DESCRIPTION = "Player notifications";
    private final IBinder mBinder = new LocalBinder();
    /**
     * The same id is used for startForeground, for each notify in updateInfo and for the cancel in
     * onDestroy, so every update replaces the foreground notification instead of adding another.
     */
    private final int notificationId = 1;

    /**
     * Public static handle to the running service, assigned in onCreate.
     */
    public static PlayerService instance;

    private PendingIntent pendingIntent;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private PendingIntent playPendingIntent;
    private PendingIntent pausePendingIntent;
    private PendingIntent stopPendingIntent;
    private PendingIntent undoPendingIntent;
    private Intent playIntent;
    private Intent pauseIntent;
    private Intent stopIntent;
    private Intent undoIntent;
    private Intent redoIntent;
    private PowerManager.WakeLock wakeLock;

    private AudioManager audioManager;
    private PendingIntent mediaPendingIntent;
    /**
     * Cleared only when fetching the AudioManager throws; it guards the legacy media-button
     * register and unregister calls.
     */
    private boolean mediaButtonAccess = true;
    private RemoteControlClient remoteControlClient;
    private MediaSessionCompat mediaSession;

    public PlayerService() {}

    /**
     * Returned by onBind so a client in the same process can reach the service object through
     * getService.
     */
    public class LocalBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Does nothing below Android 8. If the channel already exists it only logs its lock-screen
     * visibility and returns, so the settings below apply only when the channel is first created.
     */
    public static void registerNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);

            if (notificationChannel != null) {
                Log.i("PlayerService", "Channel " + notificationChannel.getLockscreenVisibility());
                return;
            }

            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableLights(true);
            channel.enableVibration(true);

            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * instance and every control intent are set before startForegroundWithNotification, because
     * the session callbacks created there read these intent fields.
     */
    @Override
    public void onCreate() {
        Log.i("PlayerService", "create");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, Valrovo.class);
        // The content intent reopens the app's activity. FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and newer, and FLAG_UPDATE_CURRENT refreshes the extras of
        // the existing PendingIntent with request code 0.
        pendingIntent = PendingIntent.getActivity( this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        instance = this;

        playIntent = getIntentFor("PLAY");
        pauseIntent = getIntentFor("PAUSE");
        stopIntent = getIntentFor("STOP");
        undoIntent = getIntentFor("UNDO");
        redoIntent = getIntentFor("REDO");

        // All four share request code 0, but each intent carries a different action, so
        // PendingIntent matching keeps them distinct. The redo intent gets no PendingIntent
        // because it is only passed directly to doCallback from onCustomAction.
        playPendingIntent = getPendingIntentFor(playIntent);
        pausePendingIntent = getPendingIntentFor(pauseIntent);
        undoPendingIntent = getPendingIntentFor(undoIntent);
        stopPendingIntent = getPendingIntentFor(stopIntent);

        // If this throws, audioManager stays null and media-button registration is disabled;
        // updateBluetoothInfo also returns early on a null audioManager.
        try {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        } catch (Exception e) {
            mediaButtonAccess = false;
        }

        startForegroundWithNotification();
    }

    public void registerMediaButtonEvent() {
        if (mediaButtonAccess) {
            audioManager.registerMediaButtonEventReceiver(mediaPendingIntent);
        }
    }

    public void unregisterMediaButtonEvent() {
        if (mediaButtonAccess) {
            audioManager.unregisterMediaButtonEventReceiver(mediaPendingIntent);
        }
    }

    /**
     * Immutable broadcast PendingIntent. The receiver identifies the button through the "action"
     * extra set by getIntentFor.
     */
    private PendingIntent getPendingIntentFor(Intent intent) {
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * Appends the name to the control prefix; for example "PLAY" gives the action
     * com.valrovo.android.control.PLAY with extra action=PLAY. The filter in setCallback lists
     * these same strings for Android 12L and older.
     */
    private Intent getIntentFor(String name) {
        Intent broadcastIntent = new Intent("com.valrovo.android.control." + name);
        broadcastIntent.putExtra("action", name);
        return broadcastIntent;
    }

    public BroadcastReceiver broadcastReceiver;

    /**
     * The receiver object is created only on the first call, while the filter and registration run
     * on each call. The receiver forwards every intent it gets to
     * RemoteControls.instance.doCallback, including noisy-audio and phone-state broadcasts.
     */
    public void setCallback() {
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i("PlayerService", "Broadcast receiver callback");
                    // On Android 12L and older, control broadcasts are first logged with their
                    // action extra; every intent then goes on to doCallback below.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 && intent.getAction().startsWith("com.valrovo.android.control")) {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            String action = extras.getString("action");
                            Log.i("PlayerService", action);
                            switch(action) {
                                case "STOP":
                                    break;
                            }
                        }
                    }
                    if (RemoteControls.instance != null) {
                        RemoteControls.instance.doCallback(intent);
                    } else {
                        Log.e("RemoteControls", "Unknown RemoteControls (broadcast receiver)");
                    }
                }
            };
        }

        // Noisy-audio and phone-state actions are always included. The app's own control actions
        // are added only up to Android 12L, which matches the versions where updateInfo adds
        // notification buttons.
        IntentFilter iF = new IntentFilter();

        iF.addAction("android.media.AUDIO_BECOMING_NOISY");
        iF.addAction("android.intent.action.PHONE_STATE");
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            iF.addAction("com.valrovo.android.control.UNDO");
            iF.addAction("com.valrovo.android.control.REDO");
            iF.addAction("com.valrovo.android.control.PAUSE");
            iF.addAction("com.valrovo.android.control.PLAY");
            iF.addAction("com.valrovo.android.control.STOP");
            iF.addAction("com.valrovo.android.control.MEDIA");
        }

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app and the system.
        // Android 13 and newer require an exported state to be declared when registering.
        ContextCompat.registerReceiver(this, broadcastReceiver, iF, ContextCompat.RECEIVER_NOT_EXPORTED);

        registerMediaButtonEvent();
    }

    /**
     * Lazily creates the single builder, registering the channel first, then replaces the style,
     * title, text and flags on every call. Actions added earlier stay on the builder, which is why
     * updateInfo clears them. compact is false for the initial foreground notification and true
     * from updateInfo.
     */
    private NotificationCompat.Builder ensureBuilder(String title, String text, Boolean compact) {
        if (builder == null) {
            registerNotificationChannel(this);
            builder = new NotificationCompat.Builder(this.getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        }

        // Compact view actions are only set on Android 12L and older.
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
        if (mediaSession != null) {
            Log.i("PlayerService", "Setting session on the media style");
            style.setMediaSession(this.mediaSession.getSessionToken());
            // Indices 0, 1 and 2 refer to the three actions updateInfo adds in order: undo, play
            // or pause, then stop. The token is attached only once the session exists.
            if (compact && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                style.setShowActionsInCompactView(0, 1, 2);
            }
        }
        builder.setStyle(style);

        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(pendingIntent);

        // Ongoing stops the user from swiping the notification away. setOnlyAlertOnce keeps
        // repeated notify calls from sounding or vibrating again on a channel that has vibration
        // enabled.
        builder.setWhen(0);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // This makes notification visible on the lock screen.
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setSmallIcon(R.drawable.ic_stat_notify_headphones_book);
        builder.setOnlyAlertOnce(true);

        return builder;
    }

    /**
     * Returns silently if onCreate has not yet set notificationManager. The undo, pause, play and
     * stop strings become button titles, and any exception is logged while the posted notification
     * stays as it was.
     */
    public void updateInfo(String title, String text, String iconPath, Boolean playing, String undo, String pause, String play, String stop) {
        if (notificationManager == null) return;

        try {
            NotificationCompat.Builder builderInstance = ensureBuilder(title, text, true);

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                try {
                    // NotificationCompat.Builder has no public way to remove actions, so the
                    // private mActions list is replaced through reflection. If the field is
                    // missing the error is swallowed, and the new actions are appended after the
                    // old ones.
                    Field actionsField = builderInstance.getClass().getDeclaredField("mActions");
                    actionsField.setAccessible(true);
                    actionsField.set(builderInstance, new ArrayList<NotificationCompat.Action>());
                } catch (NoSuchFieldException | IllegalAccessException e) {}

                builderInstance.addAction(R.drawable.ic_action_fa_history, undo, undoPendingIntent);

                // Exactly one of play or pause takes the middle slot, so compact index 1 always
                // toggles playback.
                if (playing) {
                    builderInstance.addAction(R.drawable.ic_action_fa_pause, pause, pausePendingIntent);
                } else {
                    builderInstance.addAction(R.drawable.ic_action_fa_play, play, playPendingIntent);
                }

                builderInstance.addAction(R.drawable.ic_action_fa_stop, stop, stopPendingIntent);
            }

            if (iconPath != null) {
                Bitmap largeIcon = BitmapFactory.decodeFile(iconPath.replace("file://", ""));

                builderInstance.setLargeIcon(largeIcon);
            }

            notificationManager.notify(notificationId, builderInstance.build());
        } catch (Exception e) {
            Log.e("RemoteControls", e.toString());
        }
    }

    /**
     * Times arrive in seconds and are scaled to milliseconds for the session; for example,
     * elapsedTime 90 and duration 3600 become 90000 and 3600000. Both branches publish the same
     * custom actions, and only the allowed action, the state and the speed differ.
     */
    public void updateBluetoothInfo(String album, String artist, String title, Long elapsedTime, Long duration, Boolean playing, Double playbackRate, String undo, String stop) {
        if (notificationManager == null || audioManager == null) return;

        try {
            MediaMetadataCompat currentMetadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration * 1000l)
                    .build();
            mediaSession.setMetadata(currentMetadata);

            if (playing) {
                PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PAUSE)
                        .addCustomAction("UNDO", undo, R.drawable.ic_action_undo)
                        .addCustomAction("REDO", undo, R.drawable.ic_action_redo)
                        .addCustomAction("STOP", stop, R.drawable.ic_action_playback_stop)
                        .setState(PlaybackStateCompat.STATE_PLAYING, elapsedTime * 1000l, playbackRate.floatValue(), SystemClock.elapsedRealtime())
                        .build();
                mediaSession.setPlaybackState(state);
            } else {
                PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY)
                        .addCustomAction("UNDO", undo, R.drawable.ic_action_undo)
                        .addCustomAction("REDO", undo, R.drawable.ic_action_redo)
                        .addCustomAction("STOP", stop, R.drawable.ic_action_playback_stop)
                        .setState(PlaybackStateCompat.STATE_PAUSED, elapsedTime * 1000l, 0f, SystemClock.elapsedRealtime())
                        .build();
                mediaSession.setPlaybackState(state);
            }

            // Legacy track metadata broadcast
            Intent i = new Intent("com.android.music.metachanged");
            // Sent in addition to the session update, with playing passed as the string "true" or
            // "false".
            i.putExtra("id", 1);
            i.putExtra("track", title);
            i.putExtra("artist", artist);
            i.putExtra("album", album);
            i.putExtra("playing", playing.toString());
            sendBroadcast(i);
        } catch (Exception e) {
            Log.e("RemoteControls", e.toString());
        }
    }


    /**
     * Creates the media session only once, acquires the wake lock, builds the non-compact
     * notification and enters the foreground. Any failure is only logged, which leaves the service
     * running without foreground status.
     */
    private void startForegroundWithNotification() {
        try {
            Log.i("PlayerService", "Starting foreground with notification");

            if (mediaSession == null) {
                Log.i("PlayerService", "API " + Build.VERSION.SDK_INT + " greater or equals 21");
                Log.i("PlayerService", "Using MediaSession API.");
                mediaSession = new MediaSessionCompat(this, "PlayerServiceMediaSession");
                mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                // Each callback routes to RemoteControls.instance.doCallback with the matching
                // prebuilt intent, so the receiving side sees the same intents as notification
                // button presses.
                mediaSession.setCallback(new MediaSessionCompat.Callback() {
                    @Override
                    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                        Log.d("MEDIA CALLBACK", "onMediaButtonEvent called: " + mediaButtonEvent);
                        KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            Log.d("MEDIA CALLBACK", "ACTION_DOWN");
                        }
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            Log.d("MEDIA CALLBACK", "ACTION_UP");
                        }
                        if (RemoteControls.instance != null) {
                            Log.d("PlayerService", "Remote Controls are not null");
                            // The whole key intent is forwarded, once for key down and once for
                            // key up. Returning true marks the event handled, so the default
                            // mapping of keys to onPlay and onPause does not run for it.
                            RemoteControls.instance.doCallback(mediaButtonEvent);
                        } else {
                            Log.e("PlayerService", "Unknown Remote Controls " + mediaButtonEvent);
                        }
                        return true;
                    }

                    @Override
                    public void onCustomAction(String action, Bundle extras) {
                        Log.d("MEDIA CALLBACK", "onCustomAction called (media button pressed)");
                        if (RemoteControls.instance != null) {
                            switch (action) {
                                case "STOP":
                                    RemoteControls.instance.doCallback(stopIntent);
                                    break;
                                case "UNDO":
                                    RemoteControls.instance.doCallback(undoIntent);
                                    break;
                                case "REDO":
                                    RemoteControls.instance.doCallback(redoIntent);
                                    break;
                            }
                        } else {
                            Log.e("RemoteControls", "Unknown RemoteControls (onCustomAction called)");
                        }
                    }

                    @Override
                    public void onSkipToNext() {
                        Log.d("MEDIA CALLBACK", "onSkipToNext called (media button pressed)");
                        // Only logs and defers to the base callback, so no intent reaches
                        // RemoteControls for skip-to-next.
                        super.onSkipToNext();
                    }

                    @Override
                    public void onPause() {
                        Log.d("MEDIA CALLBACK", "onPause called (media button pressed)");
                        if (RemoteControls.instance != null) {
                            RemoteControls.instance.doCallback(pauseIntent);
                        } else {
                            Log.e("RemoteControls", "Unknown RemoteControls (onPause called)");
                        }
                    }

                    @Override
                    public void onPlay() {
                        Log.d("MEDIA CALLBACK", "onPlay called (media button pressed)");
                        if (RemoteControls.instance != null) {
                            RemoteControls.instance.doCallback(playIntent);
                        } else {
                            Log.e("RemoteControls", "Unknown RemoteControls (onPlay called)");
                        }
                    }

                    @Override
                    public void onStop() {
                        Log.d("MEDIA CALLBACK", "onStop called (media button pressed)");
                        // As with skip-to-next, stop only logs and defers to the base callback.
                        super.onStop();
                    }
                });
                // An active session is what the system routes media buttons and transport controls
                // to.
                mediaSession.setActive(true);
            }

            PowerManager powerMgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

            // A partial wake lock keeps the CPU running with the screen off. It is acquired
            // without a timeout and released only in onDestroy.
            wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alx:BackgroundMode");
            wakeLock.acquire();

            // Fixed initial title and text, shown until the first updateInfo call replaces them.
            builder = ensureBuilder("Audiokniha", "Valrovo", false);

            Log.i("PlayerService", "Starting foreground");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14 and newer need the foreground service type passed here to match the
                // declared media-playback type.
                startForeground(notificationId, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(notificationId, builder.build());
            }

            Log.i("PlayerService", "Started foreground");
        } catch (Exception e) {
            Log.e("PlayerService", e.toString());
        }
    }

    /**
     * START_STICKY lets the system recreate the service after killing it, redelivering a null
     * intent. onCreate then runs again and posts the foreground notification once more.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("PlayerService", "Received start id " + startId + ": " + intent);

        // Keep running until stopped.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i("PlayerService", "destroy");

        // The receiver is unregistered only if setCallback created it.
        if (broadcastReceiver != null) unregisterReceiver(broadcastReceiver);
        unregisterMediaButtonEvent();
        mediaSession.release();
        // stopForeground(true) removes the foreground notification, and the explicit cancel clears
        // anything posted under the same id by updateInfo.
        stopForeground(true);
        notificationManager.cancel(notificationId);

        // The null check skips release when startForegroundWithNotification failed before
        // acquiring the lock; clearing the field prevents a second release.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder instance.
        return mBinder;
    }
}
