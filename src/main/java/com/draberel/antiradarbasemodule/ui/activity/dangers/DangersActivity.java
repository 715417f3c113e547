/*
 * An abstract list screen that shows Danger objects in a ListView through a DangersAdapter, with a
 * progress bar shown until the first list arrives. Subclasses supply data by calling
 * setDangerList. A tap selects a danger: it posts "MyDangerDidSelect" with the danger and then
 * closes the screen. A long press opens a menu to select or delete. Deletion asks for confirmation
 * and deletes the object in the background. The row is removed from the adapter on the UI thread
 * only if that delete reports no error. Subclasses override the select, delete and menu hooks to
 * change this.
 */
package com.draberel.antiradarbasemodule.ui.activity.dangers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.database.online_db.ParseActionHandler;
import com.draberel.antiradarbasemodule.ui.activity.base.BaseAppCompatActivity;
import com.draberel.antiradarbasemodule.ui.adapter.DangersAdapter;
import com.draberel.antiradarbasemodule.ui.dialog.Dialogs;
import com.parse.ParseException;

import java.util.List;

public abstract class DangersActivity extends BaseAppCompatActivity {

    private ListView listView;
    private ProgressBar progressBarDangersLoading;

    /**
     * Created by the first non-null setDangerList and null until then, which is why the helper
     * methods below check it.
     */
    private DangersAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dangers);
        initActionBar();
        initUI();
    }

    /**
     * A null list is ignored and leaves the progress bar visible. The first non-null list creates
     * the adapter; later lists replace its contents instead.
     */
    public void setDangerList(List<Danger> dangerList) {
        if (dangerList == null) {
            return;
        }
        progressBarDangersLoading.setVisibility(View.GONE);
        if (adapter == null) {
            adapter = new DangersAdapter(this, dangerList);
            listView.setAdapter(adapter);
        } else {
            adapter.setDangerList(dangerList);
        }
    }

    /**
     * Returns null until a list has been set, so callers must handle that case.
     */
    public List<Danger> getDangerList() {
        if (adapter == null) {
            return null;
        }
        return adapter.getDangerList();
    }

    public void deleteDanger(final Danger danger) {
        Dialogs.showConfirmDialog(this, getString(R.string.DeleteWarning), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                danger.deleteInBackground(new ParseActionHandler() {
                    @Override
                    public void onParseAction(final ParseException error) {
                        // The result is handed to runOnUiThread so the dialog and adapter changes
                        // run on the UI thread, whatever thread reports the delete.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (error != null) {
                                    Dialogs.showErrorDialog(DangersActivity.this, error.getLocalizedMessage());
                                } else {
                                    deleteDangerFromList(danger);
                                }
                            }
                        });
                    }
                });
            }
        }, null);
    }

    public void didSelectDanger(Danger danger) {
        // The notification is posted before finish() so observers receive the chosen danger while
        // this screen is closing.
        NotificationCenter.getInstance().postNotification("MyDangerDidSelect", danger);
        finish();
    }

    public void didTapMenuForDanger(final Danger danger) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        // The menu index maps to an action: 0 selects and 1 deletes. Any other index is ignored,
        // so the string array's order must match these cases.
        builder.setItems(R.array.DangerDidSelectFromListMenu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        didSelectDanger(danger);
                        break;
                    case 1:
                        deleteDanger(danger);
                        break;
                }
            }
        });
        builder.show();
    }

    public void updateTable() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void deleteDangerFromList(Danger danger) {
        if (adapter != null) {
            adapter.deleteDanger(danger);
        }
    }

    protected void deleteAllDangersFromList() {
        if (adapter != null) {
            adapter.deleteAllDangers();
        }
    }

    private void initUI() {
        progressBarDangersLoading = (ProgressBar) findViewById(R.id.progressBarDangersLoading);
        listView = (ListView) findViewById(R.id.listViewDangers);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClicked(position);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                itemLongClicked(position);
                // Returning true consumes the long press, so the ordinary item click does not also
                // fire.
                return true;
            }
        });
    }

    private void itemClicked(int position) {
        // Rows exist only after setDangerList has created the adapter, so the adapter is non-null
        // whenever a row can be clicked.
        Danger danger = (Danger) adapter.getItem(position);
        didSelectDanger(danger);
    }

    private void itemLongClicked(int position) {
        Danger danger = (Danger) adapter.getItem(position);
        didTapMenuForDanger(danger);
    }
}
