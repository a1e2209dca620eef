/*
 * Opens follow-on steps one at a time through an Opener and moves to the next only when the
 * current step's finish callback runs, then runs whenOver once after the last. position and over
 * hold the progress, and an empty list ends as soon as start is called.
 */
package org.zendazo.hds.explorer.forms.followon;

import java.util.ArrayList;
import java.util.List;

public final class FollowOnSequence {

    public interface Opener {
        void open(FollowOns.Step step, Runnable onFinished);
    }

    private final List<FollowOns.Step> steps;
    private final Opener opener;
    private final Runnable whenOver;
    private int position;
    private boolean over;

    public FollowOnSequence(List<FollowOns.Step> steps, Opener opener, Runnable whenOver) {
        this.steps = steps == null ? new ArrayList<FollowOns.Step>() : new ArrayList<FollowOns.Step>(steps);
        this.opener = opener;
        this.whenOver = whenOver;
    }

    public void start() {
        advance(0);
    }

    private void advance(int index) {
        if (over || index != position) {
            return;
        }

        if (index >= steps.size()) {
            over = true;

            if (whenOver != null) {
                whenOver.run();
            }

            return;
        }

        opener.open(steps.get(index), new Runnable() {
            @Override
            public void run() {
                // only the callback of the current step may move the sequence on
                if (index != position) {
                    return;
                }

                position = index + 1;
                advance(index + 1);
            }
        });
    }
}
