/*
 * Static wrappers forward game analytics events to FlurryAgent, either with no parameters or with
 * a single key/value pair. setActivity stores an Activity that the shown code uses only in debug
 * log messages, and init and exit do no work beyond optional logging.
 */
package com.synotra.LEGOgame;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class GameFlurry {

  static private String TAG = "TTF-Flurry"; 
  static private Activity mActivity = null;
  /**
   * False by default, so every Log.d call below is skipped unless this is set to true.
   */
  static boolean mforceDebug = false;
  
  public GameFlurry() {
    if (mforceDebug) Log.d(TAG, "Create, mActivity=" + mActivity);
  }
  
  public static void init() {
    if (mforceDebug) Log.d(TAG, "init(), mActivity=" + mActivity);    
  }

  public static void exit() {
  }

  public static void setActivity(Activity activity) {
    mActivity = activity;
    if (mforceDebug) Log.d(TAG, "setActivity() = " + mActivity);
    }

  ///////////////////////////////////////////////////////////////////  
  // Flurry functions
  
  static public void Flurry_LogEvent(String event) {
    if (mforceDebug) Log.d(TAG, "LogEvent " + event);
    FlurryAgent.logEvent(event);
  }
  
  public static void Flurry_LogEventParam1(String event, String param1, String value) {
    if (mforceDebug) Log.d(TAG, "LogEventParam1 " + event + " " + param1 + " " + value);
    Map<String, String> myDict = new HashMap<String, String>();
    myDict.put(param1, value);
    FlurryAgent.logEvent(event, myDict);
  }

}
