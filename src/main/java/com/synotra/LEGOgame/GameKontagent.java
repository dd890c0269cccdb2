/*
 * Sends custom events to Kontagent with a parameter map built from the call's arguments.
 * setActivity should be called first, because it stores the device ID that every event carries
 * under "json_data"; until then the empty string is sent. The subtype keys st1 to st3 form a
 * chain, and the level and value entries are added only when their flags are set.
 */
package com.synotra.LEGOgame;

import android.app.Activity;
import android.util.Log;

import com.kontagent.Kontagent;

import java.util.HashMap;
import java.util.Map;

public class GameKontagent {

  static private String TAG = "TTF-Kontagent"; 
  static private Activity mActivity = null;
  static private String mDevice_ID = "";
  static boolean mforceDebug = false;
  
  public GameKontagent() {
    if (mforceDebug) Log.d(TAG, "Create, mActivity=" + mActivity);
  }
  
  public static void init() {
    if (mforceDebug) Log.d(TAG, "init(), mActivity=" + mActivity);    
  }

  public static void exit() {
  }

  public static void setActivity(Activity activity, String dev_id) {
    mActivity = activity;
    mDevice_ID = dev_id;
    if (mforceDebug) Log.d(TAG, "setActivity() = " + mActivity + ", Device ID = " + mDevice_ID);
    }
  
  // The device ID is sent in the "json_data" field of the event
  static public void Kontagent_LogEvent(String event,String param, String sub, String sub2,boolean user_level,String level_value,boolean checkValue,String value) {
    try {
      if (mforceDebug) {
        Log.d(TAG, "LogEvent Event = " + event + " Param = " + param + " key = " + sub + " key2 = " + sub2);
        if (user_level) {Log.d(TAG, "Level = " + level_value); }        
        if (checkValue) {Log.d(TAG, "Value = " + value); }
      }
    }
    catch (Exception e) {
      Log.d(TAG, "exception has occured :- " + e.getMessage());
    }

    Map<String, String> myDict = new HashMap<String, String>();
    // Each subtype key is added only if every earlier one is non-empty: param "a", sub "" and sub2
    // "c" give only st1=a. A null param, or a null sub after a non-empty param, throws
    // NullPointerException here.
    if (param.length() >0) 
    {      
      myDict.put("st1", param);
      if (sub.length() > 0)
      {
        myDict.put("st2", sub);
        if (sub2.length() > 0)
        {
          myDict.put("st3", sub2);          
        }
      }      
    }
    
    // level_value is stored exactly as given, even when empty, whenever user_level is true.
    if (user_level) {
      myDict.put("l", level_value);
    }                 
    if (checkValue) {
      myDict.put("v", value);         
    }           

    myDict.put("json_data", mDevice_ID);       
    
    Kontagent.customEvent(event, myDict);
  }
}
