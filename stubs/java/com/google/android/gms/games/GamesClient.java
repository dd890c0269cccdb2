package com.google.android.gms.games;

import android.view.View;

/**
 * Stand-in for Play games' client. It shows no game popups, so the view and gravity they would be
 * shown with are taken and not kept.
 */
public class GamesClient {
    public void setViewForPopups(View view) {
    }

    public void setGravityForPopups(int gravity) {
    }
}
