/*
 * Serializable pair of a danger identifier and the date of the downvote that put it on the
 * stoplist; VoteStoplist matches entries by identifier alone.
 */
package com.draberel.antiradarbasemodule.logic.voting_manager;

import java.io.Serializable;
import java.util.Date;

public class VoteStoplistEntry implements Serializable {
    private String dangerIdentifier;
    private Date voteDate;

    public VoteStoplistEntry(String dangerIdentifier, Date voteDate) {
        this.dangerIdentifier = dangerIdentifier;
        this.voteDate = voteDate;
    }

    public String getDangerIdentifier() {
        return dangerIdentifier;
    }

    public Date getVoteDate() {
        return voteDate;
    }
}
