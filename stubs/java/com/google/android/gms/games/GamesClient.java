package com.google.android.gms.games;

import android.view.View;

/**
 * Stand-in for Play games' client: keeps the view and gravity that game popups are shown with.
 */
public class GamesClient {
    private View mViewForPopups;
    private int mGravityForPopups;

    public void setViewForPopups(View view) {
        mViewForPopups = view;
    }

    public void setGravityForPopups(int gravity) {
        mGravityForPopups = gravity;
    }

    public View getViewForPopups() {
        return mViewForPopups;
    }

    public int getGravityForPopups() {
        return mGravityForPopups;
    }
}
