/*
 * Builds the action menu for one danger and hands it to DialogWithActions. The first entry is an
 * edit action when a handler is supplied, otherwise an error report. The second entry toggles the
 * danger's place in the vote stoplist. The remaining entries depend on whether a vote is already
 * recorded. All actions act on the VotingManager from AntiRadarSystem and find the danger by its
 * object identifier.
 */
package com.draberel.antiradar.ui.common.dialog.DangerReport;

import android.content.Context;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.info.DangerInfo;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.voting_manager.VoteStoplist;
import com.draberel.antiradar.logic.voting_manager.VotingManager;
import com.draberel.antiradar.logic.voting_manager.likes.LikesSynchronizer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DangerMapActionsDialog
{
    /**
     * Callback for the edit entry; supplying one replaces the report-error entry with an edit
     * entry.
     */
    public interface OnEditHandler
    {
        void onEdit(Danger danger);
    }
    public static void showDialog(Context context, Danger danger, OnEditHandler editHandler)
    {
        // A null danger shows no dialog, since every action below reads its identifier.
        if (danger == null)
            return;

        VotingManager votingManager = AntiRadarSystem.getInstance().getVotingManager();
        VoteStoplist stoplist = AntiRadarSystem.getInstance().getVotingManager().getVoteStoplist();
        LikesSynchronizer likesSynchronizer = AntiRadarSystem.getInstance().getVotingManager().getLikeSynchronizer();

        List<DialogAction> actions = new ArrayList<>();

        if (editHandler != null)
        {
            actions.add(new DialogAction(context.getString(R.string.Edit), () -> editHandler.onEdit(danger)));
        }
        else
        {
            actions.add(new DialogAction(context.getString(R.string.ReportError), () -> {
                // Static cameras get their own error dialog; every other danger type goes through
                // a report action that prompts first.
                if (DangerInfo.isStaticCamera(danger.getType()))
                {
                    DangerErrorDialog.showForDanger(danger, context);
                }
                else
                {
                    new ReportErrorDangerMenuAction(context).reportForDangerWithPrompt(danger);
                }
            }));
        }

        // Only one of the two stoplist entries is added: remove if the identifier is already
        // listed, add otherwise.
        if (stoplist.hasEntryForDangerWithIdentifier(danger.getObjectIdentifier()))
            actions.add(new DialogAction(context.getString(R.string.RemoveFromStoplist), () -> votingManager.removeDangerFromStoplist(danger)));
        else
            actions.add(new DialogAction(context.getString(R.string.AddToStoplist), () -> votingManager.addToStoplist(danger)));

        // Null means no vote is recorded, which offers both vote choices; a non-null value is
        // treated as a Boolean, true for an up vote and false for a down vote.
        Serializable likeValue = likesSynchronizer.likeValueForDangerWithIdentifier(danger.getObjectIdentifier());

        if (likeValue != null)
        {
            String string = context.getString(R.string.VotesUp);

            // The cast requires the stored value to be a Boolean; any other type throws
            // ClassCastException here.
            boolean boolValue = (boolean) likeValue;

            if (!boolValue)
                string = context.getString(R.string.VotesDown);

            // For a recorded up vote the title is the Vote_Undo text followed by the VotesUp text
            // in single quotes.
            String title = String.format("%s '%s'", context.getString(R.string.Vote_Undo), string);
            // boolValue tells cancelMarkForDanger which of the two votes to withdraw.
            actions.add(new DialogAction(title, () -> votingManager.cancelMarkForDanger(danger, boolValue)));
        }
        else
        {
            String markDangerVotedUpTitle = context.getString(R.string.DangerExists);
            String markDangerDownVotedTitle = context.getString(R.string.DangerNotExists);

            actions.add(new DialogAction(markDangerVotedUpTitle, () -> votingManager.markDangerVotedUp(danger)));
            actions.add(new DialogAction(markDangerDownVotedTitle, () -> votingManager.markDangerDownVoted(danger)));
        }

        // No title is passed; the dialog is built from the collected actions only.
        DialogWithActions.showDialogWithActions(context, null, actions);
    }
}
