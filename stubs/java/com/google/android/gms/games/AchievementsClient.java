/*
 * Unlike Play games, unlocks are kept only in this device's SharedPreferences under the account
 * name, and never reach a server.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.TreeSet;

/**
 * Stand-in for Play games' achievements client: unlocked ids are recorded per account in the
 * app's SharedPreferences, and the achievements screen's Intent lists them (extra "unlocked").
 */
public class AchievementsClient {
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    private final SharedPreferences mPrefs;
    private final String mKey;

    AchievementsClient(Context context, GoogleSignInAccount account) {
        mPrefs = context.getSharedPreferences("gms_achievements", Context.MODE_PRIVATE);
        mKey = account.getEmail();
    }

    public void unlock(String id) {
        TreeSet<String> ids = new TreeSet<String>(mPrefs.getStringSet(mKey, new TreeSet<String>()));
        ids.add(id);
        mPrefs.edit().putStringSet(mKey, ids).apply();
    }

    public Task<Intent> getAchievementsIntent() {
        TreeSet<String> ids = new TreeSet<String>(mPrefs.getStringSet(mKey, new TreeSet<String>()));
        return Tasks.forResult(new Intent(ACTION_VIEW_ACHIEVEMENTS).putExtra("unlocked", ids.toArray(new String[0])));
    }
}
