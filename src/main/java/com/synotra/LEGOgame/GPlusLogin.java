/*
 * Connects the game to Google Play Games sign-in and achievements, keeping all state in static
 * fields that every instance and caller shares. The constructor builds the sign-in client and
 * stores the activity that the other methods use. onStart launches interactive sign-in;
 * onActivityResult records the outcome in mConnectionResultReady and mConnectionWasCancelled, and
 * FromNative_GetConnectionState turns those into a small integer state. onResume retries silently.
 * A successful sign-in reaches onConnected, which builds the achievements and games clients that
 * onShow and onUnlock use, and onDisconnected drops them. Signed-in status is read each time from
 * GoogleSignIn's cached last account.
 */
package com.synotra.LEGOgame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.wb.goog.lnjgo.GameActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class GPlusLogin
{
    /**
     * Built in onConnected when achievements are enabled, or lazily in onUnlock, and set to null
     * by onDisconnected. onShow shows nothing while it is null.
     */
    static AchievementsClient    achievementsClient = null;
    /**
     * Stored by the constructor through setActivity. Most methods dereference it, so the
     * constructor must run before them.
     */
    private static GameActivity mActivity = null;
    /**
     * Built only when Config.GOOGLEBUILD is true. signInSilently calls it without a null check,
     * and onStop does once an account is cached, so both need a Google build.
     */
    static GoogleSignInClient signInClient = null;
    /**
     * Built in onConnected whether or not achievements are enabled, and cleared by onDisconnected.
     */
    static GamesClient gamesClient = null;

    private static boolean mConnectionWasCancelled = false;     // Set to true if the user canceled the google signin
    private static boolean mConnectionResultReady = false;      // callback will set this to true when result is ready to go

    @SuppressWarnings("unused")
    private static final boolean DEBUG_SAVEFILE_CONTENTS = true;
    private static String TAG = "TTF-GameGPS";
    private static View mPopupView = null;

    // Connection states reported to native code
    private static final int FNCONNECTIONSTATE_AWAITINGRESULT = 0;
    private static final int FNCONNECTIONSTATE_CANCELED = 1;
    private static final int FNCONNECTIONSTATE_CONNECTED = 2;
    private static final int FNCONNECTIONSTATE_NOTCONNECTED = 3;

    // Cloud save results reported to native code
    private static final int FNCLOUDSAVERESULT_OK = 0;
    private static final int FNCLOUDSAVERESULT_GPSNOTAVAILABLE = 1;
    private static final int FNCLOUDSAVERESULT_CORRUPT = 2;
    private static final int FNCLOUDSAVERESULT_NOTFOUND = 3;
    private static final int FNCLOUDSAVERESULT_NEEDS_RESOLVING = 4;

    private static final int RC_SIGN_IN = 9001;     // request code to intercept when calling startActivityForResult(), GameActivity in our case
    private static final int RC_UNUSED = 9002;      // request code for the achievements screen, its result is ignored

    private static SnapshotMetadata mCurrentSnapshotMetaData = null;

    /**
     * Every field it sets is static, so a second instance replaces the client, activity and popup
     * view for all callers. The client asks for the default games sign-in options.
     */
    public GPlusLogin(Context applicationContext, @NonNull GameActivity gameActivity, View popupView)
    {
        if (Config.GOOGLEBUILD)
        {
            signInClient = GoogleSignIn.getClient(gameActivity,
                    new GoogleSignInOptions.Builder(
                            GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
        }
        else
        {
            Log.d(TAG,"GPlusLogin constructor with googlebuild BYPASSED");
        }
        setActivity(gameActivity);
        setPopUpView(popupView);
    }

    private static void DumpData(byte[] data, int linelen, boolean display_ascii_translation)
    {
        for (int i = 0; i < data.length; i += linelen)
        {
            String output = String.format("0x%05x ", i);
            {
                // Show data in hex form
                int lineend;
                if ((data.length - i) > linelen)
                    lineend = linelen;
                else
                    lineend = data.length - i;

                for (int j = 0; j < lineend; j++)
                    output += String.format("0x%02x ", data[i + j]);
            }
            if (display_ascii_translation)
            {
                // Add in raw ascii translation
                for (int j = 0; j < linelen; j++)
                {
                    if (i + j >= data.length)
                        break;
                    else
                        if ((data[i + j] > 32) && (data[i + j] < 127))
                            output += (char) data[i + j];
                        else
                            output += ".";
                }
            }
            Log.d(TAG, String.format("%s\n", output));
        }
    }

    /**
     * The checks run in a fixed order. After onStart clears the flags the result is 0 (awaiting).
     * A cancelled sign-in sets both flags and gives 1. Any other finished attempt gives 2 or 3,
     * depending on whether an account is cached.
     */
    public static int FromNative_GetConnectionState()
    {
        if (! mConnectionResultReady)
        {
            return FNCONNECTIONSTATE_AWAITINGRESULT;
        }
        else
            if (mConnectionWasCancelled)
            {
                return FNCONNECTIONSTATE_CANCELED;
            }
            else
                if (GoogleSignIn.getLastSignedInAccount(mActivity) != null)
                {
                    return FNCONNECTIONSTATE_CONNECTED;
                }
                else
                {
                    return FNCONNECTIONSTATE_NOTCONNECTED;
                }
    }

    /**
     * Looks only at the cached account and ignores mConnectionResultReady, so it can return true
     * while GetConnectionState still reports awaiting.
     */
    public static boolean FromNative_IsGPlusConnected()
    {
        if (GoogleSignIn.getLastSignedInAccount(mActivity) != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static void FromNative_OnShow()
    {
        onShow();
    }

    public static void FromNative_OnStart()
    {
        onStart();
    }

    public static void FromNative_OnStop()
    {
        onStop();
    }

    /**
     * Passes the index unchanged; onUnlock does the range and placeholder checks.
     */
    public static void FromNative_OnUnlock(int Achievement)
    {
        onUnlock(Achievement);
    }

    public static int FromNative_SaveGame_Check(String snapshotname)
    {
        return FNCLOUDSAVERESULT_GPSNOTAVAILABLE;
    }

    /**
     * Returns "?" when no snapshot metadata is held and "????" when reading or formatting it
     * throws, so the caller can tell the two cases apart.
     */
    public static String FromNative_SaveGame_GetTimeStamp()
    {
        Log.d(TAG, "FromNative_SaveGame_GetTimeStamp entry :- ");
        try
        {
            if (mCurrentSnapshotMetaData != null)
            {
                return getTimestampAsString(mCurrentSnapshotMetaData.getLastModifiedTimestamp());
            }
            else
                return "?";
        }
        catch (Exception e)
        {
            return "????";
        }
    }

    public static int FromNative_SaveGame_Read(String strSavegame, byte[] result, int size)
    {
        return FNCLOUDSAVERESULT_GPSNOTAVAILABLE;
    }

    public static int FromNative_SaveGame_Write(String strSavegame, byte[] stuffToSave, int size)
    {
        return FNCLOUDSAVERESULT_GPSNOTAVAILABLE;
    }

    /**
     * Returns whatever the activity reports about network access.
     */
    public static boolean FromNative_hasNetworkConnection()
    {
        boolean bStatus = true;
        if (!mActivity.hasNetworkConnection())
        {
            bStatus = false;
        }
        return bStatus;
    }

    private static int SaveGame_Check(String snapshotname)
    {
        return FNCLOUDSAVERESULT_GPSNOTAVAILABLE;
    }

    private static int SaveGame_Read(String strSavegame, byte[] result, int size)
    {
        return FNCLOUDSAVERESULT_GPSNOTAVAILABLE;
    }

    private static int SaveGame_Write(String snapshotname, byte[] stuffToSave)
    {
        return FNCLOUDSAVERESULT_GPSNOTAVAILABLE;
    }

    /**
     * Logs at error level. Any exception from the logging call is swallowed, so this never throws.
     */
    static void logError(String s)
    {
        // A null message is logged as an empty line; any other message gets a trailing newline.
        if (s == null)
            s = ""; // To prevent the following adding a null string
        else
            s = s + "\n";

        try
        {
            Log.e(TAG, s);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Takes milliseconds since the epoch and formats them in the calendar's default time zone.
     * HOUR is the 12-hour field and nothing is zero padded, so 14:05:09 gives "2:5:9PM" and
     * 12:30:00 gives "0:30:0PM". A month index of 0 prints as 1.
     */
    private static String getTimestampAsString(long lastModifiedTime)
    {
        Date lastModifiedDate = new Date(lastModifiedTime);
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(lastModifiedDate);

        // Calendar.MONTH is zero based
        return calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) +
                "/" + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.HOUR) + ":" +
                calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) +
                (calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
    }

    private String makeSnapshotName(int index)
    {
        return "TestAppName-" + String.valueOf(index);
    }

    // Returns true if the result belonged to the sign in request
    public static boolean onActivityResult(
            int requestCode, int resultCode, Intent intent)
    {
        Log.d(TAG, "GPlusLogin onActivityResult() resultCode = " + resultCode + " requestCode " + requestCode + "\n");
        // Cleared first so that only the RESULT_CANCELED branch below can leave it set.
        mConnectionWasCancelled = false;
        showGPSstatus();

        // All three sign-in branches set mConnectionResultReady and return true. Any other request
        // code, including the one onShow uses, falls through and returns false so the caller can
        // handle it.
        if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK)
        {
            Log.d(TAG, "Signed in google client");

            // The signed in account is stored in the task's result.
            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(intent);

            try
            {
                GoogleSignInAccount account;
                // getResult throws ApiException when the intent holds no account, and that sends
                // control to onDisconnected.
                account = task.getResult(ApiException.class);
                onConnected(account);
            }
            catch (ApiException apiException)
            {
                Log.d(TAG, "Google login exception has occured :- " + apiException.getMessage());
                onDisconnected();
            }
            // Set after either outcome, so GetConnectionState stops reporting awaiting and reports
            // connected or not connected from the cached account.
            mConnectionResultReady = true;
            return true;
        }
        else
            if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_CANCELED)
            {
                Log.d(TAG, "User has CANCELED connection to GPS!\n");
                mConnectionResultReady = true;
                mConnectionWasCancelled = true;     // Can be used to stop popups coming
                return true;
            }
            else
                    if (requestCode == RC_SIGN_IN)
                    {
                        // Any other result code leaves mConnectionWasCancelled false, so the state
                        // reported next depends only on whether an account is cached.
                        Log.d(TAG, "Connection Resolve has FAILED with resultCode = " + resultCode + " nothing more we can do, so finalize and set result");
                        mConnectionResultReady = true;
                        return true;
                    }
        // Returning false tells the caller this result was not for the sign-in request.
        return false;
    }

    /**
     * Called after an interactive or silent sign-in succeeds. It builds the clients for the
     * account, anchors Play Games popups at the top centre of the activity's content view, and
     * marks the result as ready and not cancelled.
     */
    public static void onConnected(GoogleSignInAccount googleSignInAccount)
    {
        Log.d(TAG, "onConnected callback");

        if (Config.ENABLEACHIEVEMENTS)
        {
            achievementsClient = Games.getAchievementsClient(mActivity, googleSignInAccount);
        }
        else
        {
            Log.e(TAG,"Achievements disabled in config");
        }

        // Built even when achievements are disabled, so popup placement is always set up after a
        // sign-in.
        gamesClient = Games.getGamesClient(mActivity, googleSignInAccount);

        gamesClient.setViewForPopups(mActivity.findViewById(android.R.id.content));
        gamesClient.setGravityForPopups(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

        mConnectionResultReady = true;
        mConnectionWasCancelled = false;

        showGPSstatus();
    }   // End onConnected

    /**
     * Drops only the clients. It leaves the connection flags and the cached account as they are
     * and does not sign out.
     */
    public static void onDisconnected()
    {
        Log.d(TAG, "onDisconnected()");
        achievementsClient = null;
        gamesClient = null;
        return;
    } // end of onDisconnected method

    /**
     * Relies on signInSilently, so it needs signInClient to exist.
     */
    public static void onResume()
    {
        Log.d(TAG, "onResume()");

        // Since the state of the signed in user can change when the activity is not active
        // it is recommended to try and sign in silently on resume.
        signInSilently();
    }

    // Shows the achievements screen when a player is signed in
    public static void onShow()
    {
        Log.d(TAG, "onShow");

        if (null != GoogleSignIn.getLastSignedInAccount(mActivity))
        {

            if (null != achievementsClient)
            {
                Log.d(TAG, "onShow()...");
                // The intent arrives asynchronously; the listeners run after this method has
                // returned.
                achievementsClient.getAchievementsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() // Launch achievement activity
                        {
                            @Override
                            public void onSuccess(Intent intent)
                            {
                        mActivity.startActivityForResult(intent, RC_UNUSED);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener()
                        {
                            @Override
                            public void onFailure(@NonNull Exception e)
                            {
                                // There is an issue communicating with the service.  Catch the error here.
                                logError("There was an issue communicating with achievements: " + e.getMessage());
                            }
                        });

            } // mAchievementsClient
            else
            {
                Log.d(TAG, "onShow()> no achievement client!");
            }
        }
    }

    /**
     * Clears both flags before launching the sign-in screen, so GetConnectionState reports
     * awaiting until onActivityResult or a successful silent sign-in sets mConnectionResultReady.
     * Without a Google build no screen is launched and the state stays awaiting.
     */
    public static void onStart()
    {

        Log.d(TAG, "onStart() - entry");

        showGPSstatus();

        mConnectionWasCancelled = false;
        mConnectionResultReady = false;     // will be set to true when the result comes back in onActivityResult()
        Log.d(TAG, "onStart() - attempting to connect to GPS");

        if (Config.GOOGLEBUILD)
        {
            mActivity.startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
        }
        showGPSstatus();
    }   // END onStart()

    /**
     * Signs out only when an account is cached. The clients are left in place; onDisconnected is
     * what clears them.
     */
    public static void onStop()
    {
        Log.d(TAG, "onStop()");

        if (GoogleSignIn.getLastSignedInAccount(mActivity) != null)
        {
            signInClient.signOut();
        }
    }

    public static void onUnlock(int nIndex)
    {
        // Guard against values outside legal range
        if (nIndex >= 35)
        {
            Log.e(TAG, "Achievement out of range " + nIndex);
            return;
        }

        // Entry 0 fails the startsWith check below, so the indexes that unlock anything are 1 to
        // 34.
        String strValues[] =
                { "xxxxxxxxxxxxxxxxxx", // 18 Character 'x' string
                        "CgkIkrmdvOUWEAIQAA",
                        "CgkIkrmdvOUWEAIQAQ",
                        "CgkIkrmdvOUWEAIQAg",
                        "CgkIkrmdvOUWEAIQAw",
                        "CgkIkrmdvOUWEAIQBA",
                        "CgkIkrmdvOUWEAIQBQ",
                        "CgkIkrmdvOUWEAIQBg",
                        "CgkIkrmdvOUWEAIQBw",
                        "CgkIkrmdvOUWEAIQCA",
                        "CgkIkrmdvOUWEAIQCQ",
                        "CgkIkrmdvOUWEAIQCg",
                        "CgkIkrmdvOUWEAIQCw",
                        "CgkIkrmdvOUWEAIQDA",
                        "CgkIkrmdvOUWEAIQDQ",
                        "CgkIkrmdvOUWEAIQDg",
                        "CgkIkrmdvOUWEAIQDw",
                        "CgkIkrmdvOUWEAIQEA",
                        "CgkIkrmdvOUWEAIQEQ",
                        "CgkIkrmdvOUWEAIQEg",
                        "CgkIkrmdvOUWEAIQEw",
                        "CgkIkrmdvOUWEAIQFA",
                        "CgkIkrmdvOUWEAIQFQ",
                        "CgkIkrmdvOUWEAIQFg",
                        "CgkIkrmdvOUWEAIQFw",
                        "CgkIkrmdvOUWEAIQGA",
                        "CgkIkrmdvOUWEAIQGQ",
                        "CgkIkrmdvOUWEAIQGg",
                        "CgkIkrmdvOUWEAIQGw",
                        "CgkIkrmdvOUWEAIQHA",
                        "CgkIkrmdvOUWEAIQHQ",
                        "CgkIkrmdvOUWEAIQHg",
                        "CgkIkrmdvOUWEAIQHw",
                        "CgkIkrmdvOUWEAIQIA",
                        "CgkIkrmdvOUWEAIQIQ" };

        String strID = strValues[nIndex];
        // Any entry starting with "xxx" is treated as having no achievement and is skipped with a
        // warning.
        if (strID.startsWith("xxx"))
        {
            Log.w(TAG, "Can't unlock Invalid achievement: id = " + nIndex);
            return;
        }

        Log.d(TAG, "unlockAchievement index=" + nIndex + ",ID=" + strID);

        // Connection is judged from the cached account, not from the clients, so an unlock can
        // happen before onConnected has run.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (account != null)
        {
            try
            {
                Log.d(TAG, "onUnlock()...unlocking achievement.." + strID);

                if (Config.ENABLEACHIEVEMENTS)
                {
                    // A remembered account may be signed in before onConnected has built the client.
                    if (achievementsClient == null)
                    {
                        achievementsClient = Games.getAchievementsClient(mActivity, account);
                    }
                    // The returned Task is not observed. Only exceptions thrown while the call is
                    // being made reach the catch below.
                    achievementsClient.unlock(strID);
                }

            }
            catch (Exception e)
            {
                Log.d(TAG, "onUnlock() setViewForPopups() exception has occured :- " + e.getMessage());
            }
        }
        else
        {
            Log.w(TAG, "Can't unlock achievement: " + nIndex + " , not connected");
        }
    } // end onUnlock method

    /**
     * Static, so the new activity replaces the previous one for every method that uses it.
     */
    public static void setActivity(GameActivity activity)
    {
        mActivity = activity;
    }

    /**
     * Stores the view in shared static state that a later call replaces.
     */
    public static void setPopUpView(View CurrentPopupView)
    {
        mPopupView = CurrentPopupView;
    }

    /**
     * Only logs, and only once a sign-in client exists, so it is a no-op when GOOGLEBUILD is
     * false.
     */
    public static void showGPSstatus()
    {
        if (signInClient != null)
        {
            Log.d(TAG, "mGoogleSignInClient.isSignedIn() " + (GoogleSignIn.getLastSignedInAccount(mActivity) != null));
            Log.d(TAG, "mAchievementsClient exists " + (achievementsClient != null));
        }
    }

    /**
     * Asynchronous. Passing the activity scopes the listener to it, so the result handling runs
     * later on that activity's callbacks. On success it follows the same path as an interactive
     * sign-in. On failure onDisconnected drops the clients but leaves the connection flags
     * untouched.
     */
    public static void signInSilently()
    {
        Log.d(TAG, "signInSilently()");

        signInClient.silentSignIn().addOnCompleteListener(mActivity,
                new OnCompleteListener<GoogleSignInAccount>()
                {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task)
                    {
                        if (task.isSuccessful())
                        {
                            Log.d(TAG, "signInSilently(): success");
                            onConnected(task.getResult());
                            mConnectionResultReady = true;
                        }
                        else
                        {
                            Log.d(TAG, "signInSilently(): failure", task.getException());
                            onDisconnected();
                        }
                    }
                });
    }

    /**
     * Blocks the calling thread for the given time. An interruption ends the wait early and is
     * swallowed, so this never throws.
     */
    static public void waitMS(int delay_in_milliseconds)
    {
        try
        {
            Thread.sleep(delay_in_milliseconds);
        }
        catch (Exception e)
        {
        }
    }

    private static class MySnapshotResult
    {
        int status;
        Snapshot snapshot;

        private MySnapshotResult(int status)
        {
            this.status = status;
            this.snapshot = null;
        }
    }

} // end of GPlusLogin class
