/*
 * Lets CordovaActivity run its own setup first, which fills launchUrl, then loads that page.
 */
package com.valrovo.android;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's main activity: Cordova reads config.xml and loads the launch URL that it gives.
 */
public class Valrovo extends CordovaActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    loadUrl(launchUrl);
  }
}
