package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Play services' sign-in options: the games sign-in options and their builder.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        private final GoogleSignInOptions mOptions;

        public Builder(GoogleSignInOptions options) {
            mOptions = options;
        }

        public GoogleSignInOptions build() {
            return mOptions;
        }
    }
}
