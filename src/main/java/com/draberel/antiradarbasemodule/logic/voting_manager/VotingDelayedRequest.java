/*
 * Serializable value holding a danger identifier, a date and a boolean vote flag, each set once in
 * the constructor and exposed only through getters.
 */
package com.draberel.antiradarbasemodule.logic.voting_manager;

import java.io.Serializable;
import java.util.Date;

public class VotingDelayedRequest implements Serializable {
    private String dangerId;
    private Date date;
    private boolean vote;

    public VotingDelayedRequest(String dangerId, Date date, boolean vote) {
        this.dangerId = dangerId;
        this.date = date;
        this.vote = vote;
    }

    public String getDangerId() {
        return dangerId;
    }

    public Date getDate() {
        return date;
    }

    public boolean isVote() {
        return vote;
    }
}
