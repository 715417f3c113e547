/*
 * Shows an untitled action menu for one danger on the map, and picks the rows from the danger's
 * current state in the shared VotingManager. The first row is Edit when the caller supplies an
 * edit handler. Otherwise it is Report error, which for static cameras opens the category submenu
 * in DangerErrorDialog. The second row adds the danger to the stoplist or removes it, depending on
 * whether it already has an entry. The remaining rows either undo an earlier vote or vote that the
 * danger exists or does not.
 */
package com.draberel.antiradarbasemodule.ui.dialog.DangerReport;

import android.content.Context;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger_info.DangerInfo;
import com.draberel.antiradarbasemodule.logic.voting_manager.VoteStoplist;
import com.draberel.antiradarbasemodule.logic.voting_manager.VotingManager;
import com.draberel.antiradarbasemodule.logic.voting_manager.likes.LikesSynchronizer;
import com.draberel.antiradarbasemodule.ui.danger_menu.ReportErrorDangerMenuAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DangerMapActionsDialog {

    public static void showDialog(final Context context, final Danger danger, final OnEditHandler handler) {
        // A null danger shows nothing.
        if (danger == null) {
            return;
        }

        final VotingManager votingManager = AntiRadarSystem.getInstance().getVotingManager();

        VoteStoplist voteStoplist = AntiRadarSystem.getInstance().getVotingManager().getVoteStoplist();
        LikesSynchronizer likeSynchronizer = AntiRadarSystem.getInstance().getVotingManager().getLikeSynchronizer();

        List<DialogAction> actions = new ArrayList<>();

        // A handler swaps Report error for Edit, so the two rows never appear together.
        if (handler != null) {
            actions.add(new DialogAction(context.getString(R.string.Edit),
                    new DialogAction.DialogActionHandler() {
                        @Override
                        public void execute() {
                            handler.onEdit(danger);
                        }
                    }));
        } else {
            actions.add(new DialogAction(context.getString(R.string.ReportError),
                    new DialogAction.DialogActionHandler() {
                        @Override
                        public void execute() {
                            if (DangerInfo.isStaticCamera(danger.getType())) {
                                DangerErrorDialog.showForDanger(danger, context);
                            } else {
                                new ReportErrorDangerMenuAction(context).reportForDangerWithPrompt(danger);
                            }
                        }
                    }));
        }


        // State is read once, when the menu is built. If the stoplist changes before the user
        // taps, the row still reflects the old state.
        if (voteStoplist.hasEntryForDangerWithIdentifier( danger.getObjectIdentifier() )){
            actions.add(new DialogAction(context.getString(R.string.RemoveFromStoplist),
                    new DialogAction.DialogActionHandler() {
                        @Override
                        public void execute() {
                            votingManager.removeDangerFromStoplist(danger);
                        }
                    }));
        } else {
            actions.add(new DialogAction(context.getString(R.string.AddToStoplist),
                    new DialogAction.DialogActionHandler() {
                        @Override
                        public void execute() {
                            votingManager.addToStoplist(danger);
                        }
                    }));
        }

        // A non-null value means a vote was already recorded for this danger. It must be a
        // Boolean, with true shown as an up vote, or the cast below throws ClassCastException.
        final Serializable likeValue = likeSynchronizer.likeValueForDangerWithIdentifier(danger.getObjectIdentifier());
        if (likeValue != null) {
            String votesUpTitle = context.getString(R.string.VotesUp);
            final boolean previousLike = (Boolean) likeValue;
            String txt = previousLike ? votesUpTitle: context.getString(R.string.VotesDown);
            String what = context.getString(R.string.Vote_Undo);
            // If Vote_Undo resolves to U and VotesDown to D, a previous down vote gives the title
            // U 'D'.
            String title = String.format("%s '%s'", what, txt);
            actions.add(new DialogAction(title,
                    new DialogAction.DialogActionHandler() {
                        @Override
                        public void execute() {
                            // The earlier vote's direction is captured at build time and passed
                            // along with the danger.
                            votingManager.cancelMarkForDanger(danger, previousLike);
                        }
                    }));
        } else {
            // Without a prior vote two rows appear instead of one, so the menu has four rows
            // rather than three.
            actions.add(new DialogAction(context.getString(R.string.DangerExists),
                    new DialogAction.DialogActionHandler() {
                        @Override
                        public void execute() {
                            votingManager.markDangerVotedUp (danger);
                        }
                    }));

            actions.add(new DialogAction(context.getString(R.string.DangerNotExists),
                    new DialogAction.DialogActionHandler() {
                        @Override
                        public void execute() {
                            votingManager.markDangerDownVoted(danger);
                        }
                    }));
        }


        // A null title leaves the dialog untitled.
        DialogWithActions.showDialogWithActions(context, null, actions);
    }

    /**
     * Implemented by callers that can edit a danger; onEdit receives the same danger the menu was
     * opened for.
     */
    public interface OnEditHandler {
        void onEdit(Danger danger);
    }
}
