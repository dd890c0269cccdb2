/*
 * Restarts the expansion-file download when the downloader's alarm fires, by handing the intent to
 * DownloaderClientMarshaller together with SampleDownloaderService as the service to start.
 */
package com.synotra.LEGOgame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Started by the downloader's alarm: asks for SampleDownloaderService again if it is required.
 */
public class SampleAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, SampleDownloaderService.class);
        } catch (NameNotFoundException e) {
            // A package-name lookup failure is only printed, and the receiver returns normally.
            e.printStackTrace();
        }
    }
}
