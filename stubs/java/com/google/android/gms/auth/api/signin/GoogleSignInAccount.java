package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Play services' signed-in account: the account's name.
 */
public class GoogleSignInAccount {
    private final String mName;

    GoogleSignInAccount(String name) {
        mName = name;
    }

    public String getEmail() {
        return mName;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount(" + mName + ")";
    }
}
