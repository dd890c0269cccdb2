package com.pdalife.modmenu;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the mod menu's service, which GameActivity.Start() starts: it does nothing.
 */
public class ServicePDALIFE extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
