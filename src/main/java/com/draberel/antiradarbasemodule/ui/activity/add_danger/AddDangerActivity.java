/*
 * Lets the user pick a danger type from a paged grid, set a direction and speed limit, and add a
 * comment, then builds a Danger at the location passed in the launching intent. All choices live
 * in an AddDangerInfo. It is created from the intent on first launch, rebuilt from saved state
 * after recreation, and written back in onSaveInstanceState. The page fragments ask this activity
 * for the selected type index and report changes back; each change re-attaches every live page
 * fragment and refreshes the speed input. Confirming returns the Danger as the activity result
 * and, if the intent named one, also posts it through NotificationCenter.
 */
package com.draberel.antiradarbasemodule.ui.activity.add_danger;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.common.tools.Functions;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerDirectionType;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.danger_info.DangerInfo;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.draberel.antiradarbasemodule.ui.activity.base.BaseFragmentActivity;
import com.draberel.antiradarbasemodule.ui.adapter.AddDangerFragmentPagerAdapter;
import com.draberel.antiradarbasemodule.ui.dialog.EditTextDialog;
import com.draberel.antiradarbasemodule.ui.fragment.AddDangerPageFragment;
import com.draberel.antiradarbasemodule.ui.views.CustomMultiStateToggleButton;
import com.draberel.antiradarbasemodule.ui.views.SpeedInputView;
import com.viewpagerindicator.CirclePageIndicator;

import org.honorato.multistatetogglebutton.ToggleButton;

public class AddDangerActivity extends BaseFragmentActivity implements AddDangerPageFragment.OnAddDangerPageFragmentListener {

    /**
     * Shared by all instances and created lazily by getAddDangerItems; getCurDanger indexes its
     * danger list with the selected type index.
     */
    private static AddDangerItems addDangerItems;

    /**
     * Intent extra holding the serializable Location where the danger is placed.
     */
    public static final String LOCATION_KEY = "location_key";
    /**
     * Result-intent extra carrying the created Danger when the activity finishes with RESULT_OK.
     */
    public static final String CREATED_DANGER_KEY = "created_danger_key";
    /**
     * Optional intent extra; when present, the created danger is also posted under this
     * notification name.
     */
    public static final String RESULT_NOTIFICATION_NAME_KEY = "AddDangerResultNotificationName";

    private String dangerCreateNotificationName;

    private CustomMultiStateToggleButton multiStateToggleButton;
    private SpeedInputView speedInputView;

    private AddDangerInfo addDangerInfo;
    private AddDangerFragmentPagerAdapter pagerAdapter;

    public static AddDangerItems getAddDangerItems() {
        if (addDangerItems == null) {
            addDangerItems = new AddDangerItems();
        }
        return addDangerItems;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh launch reads the location from the intent; after recreation the whole state,
        // location included, comes from the bundle, so the choices survive a configuration change.
        if (savedInstanceState == null) {
            Location location = (Location) getIntent().getSerializableExtra(LOCATION_KEY);
            addDangerInfo = new AddDangerInfo(location);
        } else {
            addDangerInfo = new AddDangerInfo(savedInstanceState);
        }

        setContentView(R.layout.activity_add_danger);

        dangerCreateNotificationName = getIntent().getStringExtra(RESULT_NOTIFICATION_NAME_KEY);

        // init needs both the inflated layout and addDangerInfo, so it runs after both are set.
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the choices in the bundle before the superclass saves its own state.
        addDangerInfo.initBundle(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public int onAddDangerPageFragmentGetCurTypeIndex() {
        return addDangerInfo.getSelectedDangerIndex();
    }

    @Override
    public void onAddDangerPageFragmentTypeChanged(int curTypeIndex) {
        // Records the new index, then rebuilds every page so the selection mark moves to the new
        // type on whichever page it appears.
        addDangerInfo.setSelectedDangerIndex(curTypeIndex);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // Pages are looked up by the tag built in getFragmentTag; pages not yet created return
            // null and are skipped.
            AddDangerPageFragment dangerPageFragment = (AddDangerPageFragment) getSupportFragmentManager().findFragmentByTag(
                    getFragmentTag(R.id.viewPagerAddDangers, i));
            if (dangerPageFragment != null) {
                try {
                    // Detaching and then attaching in one transaction recreates the fragment's
                    // view without removing the fragment; a failure is only logged, so the
                    // remaining pages are still processed.
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.detach(dangerPageFragment);
                    ft.attach(dangerPageFragment);
                    ft.commit();
                } catch (Exception e) {
                    LogWriter.logException(e);
                }
            }
        }

        // The new type may allow or forbid a speed limit, so the speed input is refreshed.
        updateSpeedInputView();
    }

    /**
     * Builds tags of the form android:switcher:<pager id>:<position>; for example, position 2 ends
     * in :2.
     */
    private String getFragmentTag(int viewPagerId, int fragmentPosition) {
        return "android:switcher:" + viewPagerId + ":" + fragmentPosition;
    }

    private void init() {
        // Six danger types per page
        int itemCount = getAddDangerItems().getDangerList().size();
        // Ceiling division: 13 items give 13 / 6 = 2, plus one page for the single leftover item,
        // so 3 pages; 12 items give exactly 2.
        int pageCount = itemCount / 6;
        if (itemCount % 6 != 0) {
            pageCount++;
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPagerAddDangers);
        pagerAdapter = new AddDangerFragmentPagerAdapter(getSupportFragmentManager(), pageCount);
        viewPager.setAdapter(pagerAdapter);

        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicatorAddDanger);
        circlePageIndicator.setViewPager(viewPager);

        multiStateToggleButton = (CustomMultiStateToggleButton) findViewById(R.id.multiStateToggleButtonAddDangerDirection);
        multiStateToggleButton.setTextColor(Color.WHITE);
        // Restores the saved direction into the toggle; later changes are written straight back
        // into addDangerInfo.
        multiStateToggleButton.setValue(addDangerInfo.getDirectionType());
        multiStateToggleButton.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                addDangerInfo.setDirectionType(value);
            }
        });

        speedInputView = (SpeedInputView) findViewById(R.id.speedInputViewAddDanger);
        // Restores the value, sets the start value to the current speed rounded down to a multiple
        // of ten, and forbids negative values.
        speedInputView.setValue(addDangerInfo.getSpeedLimit());
        speedInputView.setInitialValue(addDangerInfo.getSpeedLimitStart());
        speedInputView.setLowerLimit(0);
        speedInputView.setListener(new SpeedInputView.OnSpeedInputViewListener() {
            @Override
            public void onSpeedInputViewValueChanged(int value) {
                // Marks the value as user-chosen so that updateSpeedInputView stops resetting it
                // to 0.
                addDangerInfo.setSpeedLimitChanged(true);
                addDangerInfo.setSpeedLimit(value);
            }
        });

        // Applies the enabled state for the initially selected type.
        updateSpeedInputView();

        findViewById(R.id.buttonAddDangerComment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddDangerActivity.this.commentClicked();
            }
        });

        findViewById(R.id.imageButtonAddDangerOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddDangerActivity.this.okClicked();
            }
        });

        findViewById(R.id.imageButtonAddDangerClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddDangerActivity.this.cancelClicked();
            }
        });
    }

    private Danger getCurDanger() {
        // The selected index must lie within the shared danger list.
        return (Danger) getAddDangerItems().getDangerList().get(addDangerInfo.getSelectedDangerIndex());
    }

    private void updateSpeedInputView() {
        // Without danger info nothing changes, and the view keeps its current enabled state and
        // value.
        DangerInfo dangerInfo = AntiRadarSystem.getInstance().getDangerInfo();
        if (dangerInfo != null) {
            DangerType dangerType = getCurDanger().getType();
            // Speed entry is enabled only for types that DangerInfo marks as taking a speed limit.
            speedInputView.setEnabled(dangerInfo.shouldEnableSpeedLimitForDangerType(dangerType));

            // Until the user edits the speed, every type change clears it to 0, which also
            // overrides the value restored in init.
            if (!addDangerInfo.isSpeedLimitChanged()) {
                speedInputView.setValue(0);
            }
        }
    }

    private void commentClicked() {
        // Prefills the dialog with the current comment; OK stores the text, cancel leaves the
        // comment unchanged, and every text is accepted.
        EditTextDialog dialog = new EditTextDialog(this, getString(R.string.AddDangerComment), null);
        dialog.setText(addDangerInfo.getComment());
        dialog.setHandler(new EditTextDialog.Handler() {
            @Override
            public void onOkClicked(String text) {
                addDangerInfo.setComment(text);
            }

            @Override
            public void onCancelClicked() {

            }

            @Override
            public boolean isValidText(String text) {
                return true;
            }
        });

        dialog.show(true);
    }


    private void cancelClicked() {
        finish();
    }

    private void okClicked() {
        // Without a location or coordinate the screen closes with no result set, so the caller
        // receives no danger.
        Location location = addDangerInfo.getLocation();
        if (location == null || location.getCoordinate() == null) {
            finish();
            return;
        }

        Danger curDanger = getCurDanger();

        // Stays 0 unless DangerInfo exists and enables a speed limit for this type, whatever the
        // input view shows.
        int speedLimit = 0;
        DangerInfo dangerInfo = AntiRadarSystem.getInstance().getDangerInfo();
        if (dangerInfo != null && dangerInfo.shouldEnableSpeedLimitForDangerType(curDanger.getType())) {
            speedLimit = speedInputView.getValue();
        }
        DangerDirectionType arrowType;
        int direction;
        // Toggle value 1 keeps the travel course, value 2 marks both directions along the course,
        // and any other value, including 0, uses the course passed through Functions.reverseAngle.
        switch (multiStateToggleButton.getValue()) {
            case 1:
                arrowType = DangerDirectionType.Defined;
                // The course is truncated to an int, so 123.9 becomes 123.
                direction = (int) location.getCourse();
                break;
            case 2:
                arrowType = DangerDirectionType.TwoDirections;
                direction = (int) location.getCourse();
                break;
            default:
                arrowType = DangerDirectionType.Defined;
                direction = (int) Functions.reverseAngle(location.getCourse());
                break;
        }
        Danger danger = new Danger(curDanger.getType(), location.getCoordinate(), arrowType, direction);
        danger.setSpeedLimit(speedLimit);
        // Tags the danger with the current account's uuid.
        danger.setUuid(Account.getInstance().getUuid());
        danger.setFlags(curDanger.getFlags());
        danger.setDescription(addDangerInfo.getComment());
        danger.setSpeedWhenAdded(location.getSpeed());

        Intent intent = new Intent();
        intent.putExtra(CREATED_DANGER_KEY, danger);
        // The result is set before finish so the caller receives it when this activity closes.
        setResult(RESULT_OK, intent);

        // Posts only when the launching intent supplied a notification name.
        if (dangerCreateNotificationName != null) {
            NotificationCenter.getInstance().postNotification(dangerCreateNotificationName, danger);
        }

        finish();
    }
}
