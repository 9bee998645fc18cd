/*
 * Runs the real Valrovo activity under Robolectric and drives the RemoteControls plugin the way
 * the page does, through PluginManager.exec. What the plugin sends back is read as the last script
 * the web view evaluated, which is what sent returns. The tests play the system's part by hand:
 * bind registers PlayerService's binder and starts the service, and the system helper reaches into
 * the platform session's callback stub. Commands reach the page only after setCallback, and
 * publish shows the order the tests rely on: setCallback, then a first setAudioInfo that binds the
 * service, then a second one that is shown.
 */
package com.galvetra.cordova.remotecontrols;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.valrovo.android.R;
import com.valrovo.android.Valrovo;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The page's cordova.exec calls go through Cordova's PluginManager, and what the plug-in sends back
 * is read where Cordova hands it to the web view. The system's part is played as the system does it.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlsTest {

  /**
   * The %s is the artwork URL, %d the position in seconds and %b whether it plays. The tests show
   * that 12 becomes a position of 12000 ms, 300 a duration of 300000 ms and 1.5 the playback
   * speed.
   */
  private static final String INFO = "[\"Book\",\"Author\",\"Chapter 1\",\"%s\",%d,300,\"x\",%b,\"Undo\",\"Pause\",\"Play\",\"Stop\",1.5]";

  /**
   * Holds the artwork file that setAudioInfo loads, and removes it after each test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private Application app;
  private WebView webView;
  private PluginManager pluginManager;
  private NotificationManager notificationManager;

  /**
   * Lets the lambdas passed to sent throw checked exceptions.
   */
  private interface Action { void run() throws Exception; }

  @Before
  public void startAppAndPage() {
    app = RuntimeEnvironment.getApplication();
    notificationManager = app.getSystemService(NotificationManager.class);
    // The activity's web view, cast below to Cordova's EngineView to reach the plugin manager the
    // page's calls go through.
    webView = Robolectric.buildActivity(Valrovo.class).setup().get().findViewById(100);
    pluginManager = ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView().getPluginManager();
    // The page's cordova.js enables the bridge.
    webView.getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:3", new JsPromptResult(r -> {}));
  }

  /**
   * Passes the bare word null for the artwork, so the JSON array holds a JSON null rather than a
   * string; info(12, true) publishes position 12 while playing.
   */
  private static String info(int position, boolean playing) {
    return String.format(INFO, "null", position, playing);
  }

  private void exec(String action, String args) {
    // The callback id is the action name itself, which is why callback() expects 'setCallback' as
    // the id; idling then runs whatever the plugin posted to the main looper.
    pluginManager.exec("RemoteControls", action, action, args);
    shadowOf(getMainLooper()).idle();
  }

  /** What reaches the page while the action runs, or "" when nothing does. */
  private String sent(Action action) throws Exception {
    // Resets the recorded script to "", so an action that sends nothing returns "" instead of an
    // earlier message.
    webView.evaluateJavascript("", null);
    action.run();
    shadowOf(getMainLooper()).idle();
    // If the action causes several messages, only the last one is compared.
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  private static String callback(String command) {
    // The message the page gets for one string on the kept setCallback callback, e.g.
    // callback("NEXT") carries ["NEXT"].
    return "cordova.callbackFromNative('setCallback',true,1,[\"" + command + "\"],true);";
  }

  private static Intent mediaButton(int action, int keyCode) {
    return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
  }

  private void pressToReceiver(int action, int keyCode) {
    // The explicit component delivers the intent straight to RemoteControlsReceiver, as the system
    // does for the registered media button receiver.
    app.sendBroadcast(mediaButton(action, keyCode).setComponent(new ComponentName(app, RemoteControlsReceiver.class)));
  }

  /** The first setAudioInfo starts and binds the service: the system creates it and connects it. */
  private ServiceController<PlayerService> bind(String info) {
    ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class);
    // Registered before exec, so the plugin's bindService is connected to this service's binder.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.get().onBind(null));
    // Not idled yet: the service must be created and started before the connection is delivered.
    pluginManager.exec("RemoteControls", "setAudioInfo", "setAudioInfo", info);
    // Plays the system creating and starting the service; startId 1 belongs to the first start.
    service.create().startCommand(0, 1);
    shadowOf(getMainLooper()).idle();
    return service;
  }

  /** The page sets its callback and publishes a playing book, with the service bound. */
  private ServiceController<PlayerService> publish() {
    exec("setCallback", "[]");
    ServiceController<PlayerService> service = bind(info(12, true));
    // Sent again once the service is connected, because after bind alone the foreground
    // notification still shows the service's own title, not the book.
    exec("setAudioInfo", info(12, true));
    return service;
  }

  private static Object field(Object object, String name) throws Exception {
    // getDeclaredField only sees fields declared in that exact class, so the loop climbs the
    // superclasses and rethrows only after the top of the hierarchy also lacks the field.
    for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
      } catch (NoSuchFieldException e) {
        if (type.getSuperclass() == null) throw e;
      }
    }
  }

  private static MediaSessionCompat session(ServiceController<PlayerService> service) throws Exception {
    return (MediaSessionCompat) field(service.get(), "mediaSession");
  }

  /** The platform session's callback stub, which the system calls for controllers and keys. */
  private static MediaSession.CallbackStub system(ServiceController<PlayerService> service) throws Exception {
    // The platform MediaSession inside the compat session keeps its callback stub in a private
    // field, so it is reached by reflection.
    return (MediaSession.CallbackStub) field(session(service).getMediaSession(), "mCbStub");
  }

  private Notification notification() {
    // Returns null once the notification has been cancelled, as cancelAudioInfo checks.
    return shadowOf(notificationManager).getNotification(1);
  }

  private int metaChangedBroadcasts() {
    // Counts every metachanged broadcast sent since the test began, so the tests compare running
    // totals.
    return (int) shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.android.music.metachanged".equals(i.getAction())).count();
  }

  @Test
  public void setCallbackReceivesEveryLaterCommandAndIsKept() throws Exception {
    publish();

    assertEquals(callback("NEXT"), sent(() -> pressToReceiver(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
    assertEquals(callback("HEADPHONESOFF"), sent(() -> app.sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY"))));
  }

  @Test
  public void setAudioInfoStartsTheServiceThenPublishesTheInfo() throws Exception {
    exec("setCallback", "[]");
    ServiceController<PlayerService> service = bind(info(12, true));
    assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    // Before the connected service gets any info, the foreground notification carries a fixed
    // title instead of the book's.
    assertEquals("Audiokniha", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

    File artwork = folder.newFile("cover.png");
    try (FileOutputStream out = new FileOutputStream(artwork)) {
      // A 7 by 5 image, so a large icon of width 7 proves this file was loaded.
      Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    exec("setAudioInfo", String.format(INFO, "file://" + artwork, 12, true));

    Notification notification = notification();
    assertEquals("Book", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Chapter 1", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(7, notification.getLargeIcon().getBitmap().getWidth());
    assertEquals(R.drawable.ic_stat_notify_headphones_book, notification.getSmallIcon().getResId());

    MediaMetadataCompat metadata = (MediaMetadataCompat) field(field(session(service), "mImpl"), "mMetadata");
    assertEquals("Chapter 1", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    assertEquals("Author", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
    assertEquals("Book", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
    assertEquals(300000, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));

    PlaybackStateCompat state = session(service).getController().getPlaybackState();
    assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
    assertEquals(12000, state.getPosition());
    assertEquals(1.5f, state.getPlaybackSpeed(), 0f);
    // While playing, pause is the only standard action, and the custom actions follow in the order
    // UNDO, REDO, STOP.
    assertEquals(PlaybackStateCompat.ACTION_PAUSE, state.getActions());
    assertEquals("UNDO", state.getCustomActions().get(0).getAction());
    assertEquals("REDO", state.getCustomActions().get(1).getAction());
    assertEquals("STOP", state.getCustomActions().get(2).getAction());

    // One broadcast across both setAudioInfo calls with equal info.
    assertEquals(1, metaChangedBroadcasts());
  }

  @Test
  public void cancelAudioInfoStopsTheServiceAndAResumeShowsTheInfoAgain() throws Exception {
    ServiceController<PlayerService> service = publish();
    MediaSession.CallbackStub system = system(service);
    // As on a device, unbinding does not report the service as disconnected.
    shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);

    exec("cancelAudioInfo", "[]");
    // Stopping the service is only requested here; destroy plays the system acting on that
    // request.
    assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    assertNull(notification());
    // The wake lock taken while playing is released with the service.
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    // After cancelAudioInfo neither the old session nor the noisy broadcast reaches the page.
    assertEquals("", sent(() -> system.onPlay("android", 0, 1000)));
    assertEquals("", sent(() -> app.sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY"))));

    // Binding and publishing again brings the book back into the notification.
    bind(info(12, true));
    for (int position = 12; position <= 15; position++) exec("setAudioInfo", info(position, true));
    assertEquals("Book", notification().extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void headsetAndPhoneEventsReachThePage() throws Exception {
    publish();

    assertEquals(callback("HEADPHONESOFF"), sent(() -> app.sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY"))));
    assertEquals(callback("RINGING"), sent(() -> app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", "RINGING"))));
  }

  @Test
  public void mediaSessionControlsReachThePage() throws Exception {
    ServiceController<PlayerService> service = publish();
    MediaSession.CallbackStub system = system(service);

    assertEquals(callback("PLAY"), sent(() -> system.onPlay("android", 0, 1000)));
    assertEquals(callback("PAUSE"), sent(() -> system.onPause("android", 0, 1000)));
    for (String action : new String[] {"STOP", "UNDO", "REDO"}) {
      assertEquals(callback(action), sent(() -> system.onCustomAction("android", 0, 1000, action, null)));
    }
    assertEquals(callback("NEXT"), sent(() -> system.onMediaButton("android", 0, 1000, mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT), 0, null)));
  }

  // One headset press is reported once, and the session's default key handling adds nothing.
  @Test
  public void oneHeadsetPressWhilePlayingGivesOnlyToggle() throws Exception {
    ServiceController<PlayerService> service = publish();
    MediaSession.CallbackStub system = system(service);

    assertEquals(callback("TOGGLE"), sent(() -> {
      // The down and up events of one press, sent as two separate calls.
      system.onMediaButton("android", 0, 1000, mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK), 0, null);
      system.onMediaButton("android", 0, 1000, mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK), 1, null);
    }));
    assertEquals("", sent(() -> {
      exec("setAudioInfo", info(12, false));
      // Advances the clock a second so that any delayed key handling would have fired; the page
      // must get nothing more.
      shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }));
  }

  // The system sends a legacy media button to the receiver component that is registered.
  @Test
  public void legacyMediaButtonReachesThePage() throws Exception {
    exec("setCallback", "[]");

    assertEquals(callback("PREV"), sent(() -> pressToReceiver(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
  }

  @Test
  public void tappingTheNotificationOpensTheApp() throws Exception {
    publish();

    notification().contentIntent.send();
    assertEquals(Valrovo.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void mediaKeysMapToCommandsOnKeyUp() throws Exception {
    exec("setCallback", "[]");
    int[] keys = {KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PAUSE,
        KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD, KeyEvent.KEYCODE_VOLUME_UP};
    // Several keys share a command: STOP maps to PAUSE, PLAY_PAUSE and HEADSETHOOK both to TOGGLE,
    // STEP_BACKWARD to UNDO, and an unrecognised key such as VOLUME_UP to UNKNOWN.
    String[] commands = {"NEXT", "PREV", "PAUSE", "PAUSE", "PLAY", "TOGGLE", "TOGGLE", "UNDO", "UNKNOWN"};
    for (int i = 0; i < keys.length; i++) {
      Intent press = mediaButton(KeyEvent.ACTION_UP, keys[i]);
      // Calls doCallback directly, so the mapping is tested without the receiver or the session.
      assertEquals(callback(commands[i]), sent(() -> RemoteControls.instance.doCallback(press)));
    }
    // A plain media button is reported on key up only; its key down sends nothing.
    assertEquals("", sent(() -> RemoteControls.instance.doCallback(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))));

    // The MEDIA control maps the key press instead, and any other key action stays "MEDIA".
    Intent media = new Intent("com.valrovo.android.control.MEDIA").putExtra("action", "MEDIA");
    assertEquals(callback("NEXT"), sent(() -> RemoteControls.instance.doCallback(
        new Intent(media).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)))));
    assertEquals(callback("MEDIA"), sent(() -> RemoteControls.instance.doCallback(
        new Intent(media).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)))));
  }

  @Test
  public void setAudioInfoSendsOnlyWhatChanged() throws Exception {
    ServiceController<PlayerService> service = publish();
    Notification shown = notification();

    exec("setAudioInfo", info(12, true));
    // Equal info does not repost the notification or broadcast again.
    assertSame(shown, notification());
    assertEquals(1, metaChangedBroadcasts());

    // A new position updates the session and broadcasts again but keeps the same notification.
    exec("setAudioInfo", info(20, true));
    assertSame(shown, notification());
    assertEquals(20000, session(service).getController().getPlaybackState().getPosition());
    assertEquals(2, metaChangedBroadcasts());

    exec("setAudioInfo", info(20, false));
    // A change in playing state posts a new notification.
    assertNotSame(shown, notification());
    PlaybackStateCompat paused = session(service).getController().getPlaybackState();
    assertEquals(PlaybackStateCompat.STATE_PAUSED, paused.getState());
    // While paused, play is the only standard action offered.
    assertEquals(PlaybackStateCompat.ACTION_PLAY, paused.getActions());
  }

  @Test
  public void broadcastsBeforeSetCallbackAreDropped() throws Exception {
    // Creates the plugin, so the receiver finds an instance, but without any callback set.
    pluginManager.getPlugin("RemoteControls");

    assertEquals("", sent(() -> pressToReceiver(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
  }
}
