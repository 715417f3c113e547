/*
 * Tracker condition that suppresses events for dangers whose identifier is on the vote stoplist,
 * but only while the hide-downvoted-dangers setting is on.
 */
package com.draberel.antiradarbasemodule.logic.voting_manager;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.tracking.danger_tracker_condition.DangerTrackerCondition;

public class VoteStoplistDangerTrackerCondition implements DangerTrackerCondition {

    public VoteStoplistDangerTrackerCondition(VoteStoplist voteStoplist) {
        this.voteStoplist = voteStoplist;
    }

    private VoteStoplist voteStoplist;

    public VoteStoplist getVoteStoplist() {
        return voteStoplist;
    }

    @Override
    public boolean allowsEventForDanger(Danger danger, Location location) {
        boolean hideVoteStoplistDangers = AntiRadarSystem.getInstance().getSettings().isHideDownvotedDangers();
        if (!hideVoteStoplistDangers) return (true);

        if (!danger.isValidObjectIdentifier()) return (true);

        return (!voteStoplist.hasEntryForDangerWithIdentifier(danger.getObjectIdentifier()));
    }
}
