package com.evlarex.widget.vote;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * A horizontal bar whose filled part is the share of likes among all votes.
 */
public class VoteBar extends ProgressBar {

    public VoteBar(Context context) {
        // The horizontal style attribute makes this a bar instead of the default spinner.
        super(context, null, android.R.attr.progressBarStyleHorizontal);
    }

    /**
     * For example, 30 likes and 10 dislikes fill three quarters of the bar. With no votes at all
     * the max is 1, so nothing shows as filled.
     */
    public void setVotes(int likes, int dislikes) {
        int total = likes + dislikes;
        setMax(total > 0 ? total : 1);
        setProgress(likes);
    }
}
