/*
 * Keeps the application context and the Wi-Fi system service in static fields, set once when the
 * process starts, so other code can reach them without holding its own Context.
 */
package com.norvivel.android.mdm.settings;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

public class ApplicationContext extends Application
{
  private static Context appContext;
  public static WifiManager wifiManager;

  public static Context getAppContext() {
    return appContext;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    appContext =  getApplicationContext();
    wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
  }
}
