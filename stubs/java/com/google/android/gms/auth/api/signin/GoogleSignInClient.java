/*
 * Unlike Play services, silentSignIn only returns the account remembered in SharedPreferences, and
 * signOut completes at once.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play services' sign-in client: the sign-in screen's Intent, silent sign-in with the
 * remembered account, and sign-out.
 */
public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context mContext;

    GoogleSignInClient(Context context) {
        mContext = context;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);
        return account != null ? Tasks.forResult(account) : GoogleSignIn.<GoogleSignInAccount>signInRequired();
    }

    public Task<Void> signOut() {
        GoogleSignIn.forget(mContext);
        return Tasks.forResult(null);
    }
}
