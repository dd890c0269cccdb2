/*
 * Callback that, when an account is present, hands it with zzce's a and b fields to the object
 * zzo.zzd returns, then sets a GoogleSignInResult holding the account and status on zzce.
 */
package com.google.android.gms.auth.api.signin.internal;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

final class zzi extends zzd {
    private final zzj zzce;

    zzi(zzj pendingResult) {
        zzce = pendingResult;
    }

    @Override
    public final void zzc(GoogleSignInAccount account, Status status) {
        if (account != null) {
            zzo.zzd(zzce.a).zzc(zzce.b, account);
        }
        zzce.setResult(new GoogleSignInResult(account, status));
    }
}
