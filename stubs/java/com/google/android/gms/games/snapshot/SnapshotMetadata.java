package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play games' saved game metadata: when it was last changed.
 */
public interface SnapshotMetadata {
    long getLastModifiedTimestamp();
}
