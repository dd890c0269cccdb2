package com.kontagent;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Kontagent analytics SDK: each custom event is written with its parameters,
 * sorted by name, to the log (tag "Kontagent") instead of being sent.
 */
public final class Kontagent {
    private static final String TAG = "Kontagent";

    public static void customEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "customEvent " + eventName + " " + new TreeMap<String, String>(parameters));
    }
}
