/*
 * Stand-in for the leaderboard service's SDK, which can no longer be had (the service is gone).
 */
package com.scoreloop.client.android.ui;

/** Told when a score handed to onGamePlayEnded has been submitted. */
public interface OnScoreSubmitObserver {
    void onScoreSubmit(int status, Exception error);
}
