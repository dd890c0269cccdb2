package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Stand-in for the expansion downloader's service. No download server can be had, so nothing is
 * downloaded: each start, and each request to continue, runs the licence check first, and the
 * licence server's stand-in always refuses, so the client is told STATE_FAILED_UNLICENSED. A
 * request to pause is reported as STATE_PAUSED_BY_REQUEST. Download flags are taken and change
 * nothing, as nothing is downloaded.
 */
public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClientMessenger;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    checkLicense();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    mClientMessenger = data.getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
                    reportState();
                    break;
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicense();
        return START_NOT_STICKY;
    }

    private void checkLicense() {
        setState(IDownloaderClient.STATE_CONNECTING);
        if (!licenseServerAllows(getPublicKey(), getSALT())) {
            Log.w(TAG, "licence check refused: nothing is downloaded");
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
    }

    /** Stand-in for the licence server: it can't be had here and always refuses. */
    private boolean licenseServerAllows(String publicKey, byte[] salt) {
        return false;
    }

    private void setState(int state) {
        mState = state;
        reportState();
    }

    private void reportState() {
        if (mClientMessenger == null) {
            return;
        }
        Message m = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
        Bundle params = new Bundle();
        params.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, mState);
        m.setData(params);
        try {
            mClientMessenger.send(m);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
