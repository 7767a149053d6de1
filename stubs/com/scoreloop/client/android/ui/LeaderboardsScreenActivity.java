/*
 * Stand-in for the leaderboard service's SDK, which can no longer be had (the service is gone).
 * Lists the scores recorded on the in-memory board, best first.
 */
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class LeaderboardsScreenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StringBuilder text = new StringBuilder("Leaderboard\n");
        ScoreloopManagerSingleton manager = ScoreloopManagerSingleton.get();
        if (manager != null) {
            int rank = 1;
            for (Double score : manager.getScores()) {
                text.append(rank++).append(". ").append(score.longValue()).append('\n');
            }
        }

        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
