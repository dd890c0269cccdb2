package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play games' saved game: nothing here reads or writes one.
 */
public interface Snapshot {
}
