/*
 * Lists the dangers whose identifiers are in the vote stoplist and keeps that list in step with
 * the stoplist. On create it collects the stoplist's danger identifiers and loads the matching
 * dangers with a DangersQueryWithIdList. While started it also listens for
 * "VoteStoplistDidChange". Removing one entry or all entries asks for confirmation and changes
 * only the stoplist. The visible rows change later, when the change handler reloads the list,
 * drops one row, or clears every row. Tapping a row does nothing, and a long press goes straight
 * to deletion.
 */
package com.draberel.antiradarbasemodule.ui.activity.dangers;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.database.online_db.DangersQueryWithIdList;
import com.draberel.antiradarbasemodule.logic.voting_manager.VoteStoplist;
import com.draberel.antiradarbasemodule.logic.voting_manager.VoteStoplistEntry;
import com.draberel.antiradarbasemodule.ui.dialog.Dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class StoplistDangersActivity extends DangersActivity implements Observer {

    private VoteStoplist voteStoplist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        voteStoplist = AntiRadarSystem.getInstance().getVoteStoplist();
        loadDangers();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The base onStart has already subscribed to "settings_did_change"; this adds a second
        // name, and update tells the two apart.
        NotificationCenter.getInstance().addObserver("VoteStoplistDidChange", this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        NotificationCenter.getInstance().removeObserver("VoteStoplistDidChange", this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stoplist_dangers_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete_all) {
            deleteAllClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void update(Observable observable, Object data) {
        // super keeps the settings handling; the stoplist branch is checked separately afterwards.
        super.update(observable, data);
        if (NotificationCenter.getInstance().getNotificationNameFromObservable(observable).equals("VoteStoplistDidChange")) {
            // A null payload stands for the whole stoplist being cleared, which the handler turns
            // into removing every row.
            handleVoteStopListDidChange(data == null? null: (String) data);
        }
    }

    /**
     * Left empty so a tap neither posts a selection nor closes the screen, as the base class
     * would.
     */
    @Override
    public void didSelectDanger(Danger danger) {

    }

    @Override
    public void deleteDanger(final Danger danger) {
        Dialogs.showConfirmDialog(this, getString(R.string.DeleteWarning), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This does not touch the adapter; the row is removed only when a
                // VoteStoplistDidChange notification reaches handleVoteStopListDidChange.
                AntiRadarSystem.getInstance().getVotingManager().removeDangerFromStoplist(danger);
            }
        }, null);
    }

    @Override
    public void didTapMenuForDanger(Danger danger) {
        deleteDanger(danger);
    }

    private void loadDangers() {
        ArrayList<String> identifiers = new ArrayList<String>();
        // The query is rebuilt from the current stoplist each time, so the loaded list always
        // reflects the entries present now.
        for (VoteStoplistEntry entry: voteStoplist.getEntries()) {
            identifiers.add(entry.getDangerIdentifier());
        }
        final DangersQueryWithIdList query = new DangersQueryWithIdList(identifiers);
        query.load(new OnCompletion() {
            @Override
            public void onCompletion(boolean success) {
                // If the load fails nothing changes, so on the first load the progress bar stays
                // visible.
                if (success) {
                    setDangerList(query.getDangers());
                }
            }
        });
    }

    private void deleteAllClicked() {
        Dialogs.showConfirmDialog(this, getString(R.string.DeleteAllConfirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                voteStoplist.removeAllEntries();
            }
        }, null);
    }

    /**
     * A linear search of the shown rows that skips dangers without a valid object identifier; it
     * returns null when there are no rows or no match.
     */
    private Danger getDanger(String objectIdentifier) {
        List<Danger> dangerList = getDangerList();
        if (dangerList == null) {
            return null;
        }
        for (Danger danger: dangerList) {
            if (danger.isValidObjectIdentifier() && danger.getObjectIdentifier().equals(objectIdentifier)) {
                return danger;
            }
        }
        return null;
    }

    private void handleVoteStopListDidChange(final String objectIdentifer) {
        // There are three cases. A non-null identifier that is still in the stoplist means an
        // entry was added, so the whole list is loaded again. A null identifier clears every row.
        // A non-null identifier no longer in the stoplist removes just that danger's row, if it is
        // shown.
        if (objectIdentifer != null && voteStoplist.hasEntryForDangerWithIdentifier(objectIdentifer)) {
            loadDangers();
        } else {
            // The adapter changes are posted to the UI thread because the thread that delivers
            // this notification is not fixed here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (objectIdentifer == null) {
                        deleteAllDangersFromList();
                    } else {
                        Danger danger = getDanger(objectIdentifer);
                        if (danger != null) {
                            deleteDangerFromList(danger);
                        }
                    }
                }
            });
        }
    }
}
