/*
 * Starts the app as the launcher would and checks that Cordova's web view loads the bundled index
 * page and that the RemoteControls plugin is available from its plugin manager.
 */
package com.valrovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.galvetra.cordova.remotecontrols.RemoteControls;

import org.apache.cordova.CordovaWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValrovoTest {

  // The launcher starts Valrovo, Cordova reads config.xml, loads its launch page and
  // registers the RemoteControls feature.
  @Test
  public void startsWithTheLaunchPageAndRemoteControlsRegistered() throws Exception {
    // Resolved from the installed package, so the test follows whatever activity the manifest
    // marks as the launcher.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.valrovo.android");
    // The class comes from the launch intent rather than from Valrovo.class, so the instanceof
    // check below proves the launcher entry points at Valrovo.
    Activity activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    assertTrue(activity instanceof Valrovo);
    WebView webView = activity.findViewById(100);

    // The launch URL must resolve to the packaged index page.
    assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
    assertTrue(((CordovaWebViewEngine.EngineView) webView).getCordovaWebView().getPluginManager()
        .getPlugin("RemoteControls") instanceof RemoteControls);
  }
}
