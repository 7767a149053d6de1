/*
 * Stand-in for the leaderboard service's SDK, which can no longer be had (the service is gone).
 * The board lives in memory: submitted scores are kept for LeaderboardsScreenActivity, and
 * nothing goes over the network.
 */
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.content.Context;

import com.scoreloop.client.android.core.model.Continuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScoreloopManagerSingleton {
    private static final int STATUS_SUCCESS_SCORE = 1;

    private static ScoreloopManagerSingleton s_Manager;

    private final List<Double> m_Scores = new ArrayList<Double>();
    private OnScoreSubmitObserver m_Observer;

    public static void init(Context context, String gameSecret) {
        s_Manager = new ScoreloopManagerSingleton();
    }

    public static ScoreloopManagerSingleton get() {
        return s_Manager;
    }

    public static void destroy() {
        s_Manager = null;
    }

    public void setOnScoreSubmitObserver(OnScoreSubmitObserver observer) {
        m_Observer = observer;
    }

    /** The stand-in's terms are always accepted. */
    public void askUserToAcceptTermsOfService(Activity activity, Continuation<Boolean> continuation) {
        continuation.withValue(Boolean.TRUE, null);
    }

    /** Records the score on the board, then tells the observer it was submitted. */
    public void onGamePlayEnded(Double score, Integer mode) {
        m_Scores.add(score);
        if (m_Observer != null) {
            m_Observer.onScoreSubmit(STATUS_SUCCESS_SCORE, null);
        }
    }

    /** The recorded scores, best first. */
    List<Double> getScores() {
        List<Double> scores = new ArrayList<Double>(m_Scores);
        Collections.sort(scores, Collections.reverseOrder());
        return scores;
    }
}
