/*
 * Shows the current log in a text view and reloads it each time the screen becomes visible. The
 * user can clear the log from the options menu or leave with the action bar's up arrow.
 */
package com.draberel.antiradarbasemodule.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.LogPresenter;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;

import java.util.Timer;

public class LogActivity extends AppCompatActivity {

    private TextView logTextView;
    private Timer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        // Enables the up arrow, which onSupportNavigateUp handles by finishing this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        logTextView = (TextView) findViewById(R.id.logTextView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The log is reloaded on every start, so coming back to the screen shows lines written in
        // the meantime.
        LogPresenter.displayCurrentLog(logTextView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.log_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_clear) {
            // Clears the stored log first and then empties the view. Every item, clear included,
            // still goes on to the default handling.
            LogWriter.getInstance().clearCurrentLog();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logTextView.setText(null);
                }
            });
        }
		return super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

}
