/*
 * Lets the user pick a corrected speed limit for a Danger passed in the intent from twelve
 * road-sign images, then submits it. The intent supplies the danger, a flag for also filing an
 * error message, and the tag that message uses. speedLimitSignIndex is the single selection state:
 * it starts from the danger's current limit and changes when an image is tapped. That index drives
 * both the redrawing of all twelve signs and the value sent. Sending reports the correction
 * through the account speed limit manager, optionally claims an error on the danger, thanks the
 * user and closes; without a danger it only closes.
 */
package com.draberel.antiradarbasemodule.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.ui.activity.base.BaseAppCompatActivity;
import com.draberel.antiradarbasemodule.ui.views.RoadSignView;
import com.draberel.antiradarbasemodule.ui.views.tools.ViewTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Activity выбора скорости лимита
 */
public class EditSpeedLimitActivity extends BaseAppCompatActivity {

    /**
     * Keys of the intent extras read in onCreate; the Danger travels as a Serializable under
     * DangerObjectKey.
     */
    public static final String DangerObjectKey = "dangerObject";
    public static final String ShouldSendErrorMessageKey = "shouldSendErrorMessageKey";
    public static final String ErrorTag = "dangerErrorTag";

    private Danger danger;
    private ImageButton imageButtonCloseEditSpeedlimitDialog;
    private ArrayList<ImageView> imageViewEditSpeedlimitSignList;
    private Button buttonSendEditedSpeedlimit;

    private boolean shouldSendErrorMessage;
    private String dangerErrorTag;

    /**
     * Index i holds the value drawn on the i-th sign image and the value sent when that sign is
     * selected.
     */
    private static final Integer[] SPEEDLIMIT_LIST =
    { 0, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130};

    /**
     * Index into SPEEDLIMIT_LIST; it stays 0, the first sign, when the danger's limit is not in
     * the list.
     */
    private int speedLimitSignIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_speedlimit);

        Intent intent = getIntent();
        shouldSendErrorMessage = intent.getBooleanExtra(ShouldSendErrorMessageKey, false);
        dangerErrorTag = intent.getStringExtra(ErrorTag);
        // If the extra is missing, danger is null; the first sign is then selected, and send only
        // closes the screen.
        danger = (Danger) intent.getSerializableExtra(DangerObjectKey);

        initUI();
    }

    // Init
    private void initUI() {
        initSpeedLimitSignIndex();

        imageViewEditSpeedlimitSignList = new ArrayList<>();

        // Each tag is the view's position in SPEEDLIMIT_LIST, so views must be added in the same
        // order as the twelve values.
        addImageView((ImageView) findViewById(R.id.imageViewEditSpeedlimitSign_1), 0);
        addImageView((ImageView) findViewById(R.id.imageViewEditSpeedlimitSign_2), 1);
        addImageView((ImageView) findViewById(R.id.imageViewEditSpeedlimitSign_3), 2);
        addImageView((ImageView) findViewById(R.id.imageViewEditSpeedlimitSign_4), 3);
        addImageView((ImageView) findViewById(R.id.imageViewEditSpeedlimitSign_5), 4);
        addImageView((ImageView) findViewById(R.id.imageViewEditSpeedlimitSign_6), 5);
        addImageView((ImageView) findViewById(R.id.imageViewEditSpeedlimitSign_7), 6);
        addImageView((ImageView) findViewById(R.id.imageViewEditSpeedlimitSign_8), 7);
        addImageView((ImageView) findViewById(R.id.imageViewEditSpeedlimitSign_9), 8);
        addImageView((ImageView) findViewById(R.id.imageViewEditSpeedlimitSign_10), 9);
        addImageView((ImageView) findViewById(R.id.imageViewEditSpeedlimitSign_11), 10);
        addImageView((ImageView) findViewById(R.id.imageViewEditSpeedlimitSign_12), 11);

        // The first render runs only after all twelve views are added, because updateImageViewList
        // reads indexes 0 to 11 from the list.
        updateImageViewList();


        imageButtonCloseEditSpeedlimitDialog = (ImageButton) findViewById(R.id.imageButtonCloseEditSpeedlimitDialog);
        imageButtonCloseEditSpeedlimitDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        buttonSendEditedSpeedlimit = (Button) findViewById(R.id.buttonSendEditedSpeedlimit);
        buttonSendEditedSpeedlimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
    }

    private void initSpeedLimitSignIndex() {
        if (danger != null) {
            List<Integer> speedLimitList = Arrays.asList(SPEEDLIMIT_LIST);
            // indexOf compares the danger's limit with the Integer entries by equals. For example,
            // 60 gives index 4, while 55 gives -1 and leaves the index unchanged.
            int modelValue = speedLimitList.indexOf(danger.getSpeedLimit());
            if (modelValue != -1) {
                speedLimitSignIndex = modelValue;
            }
        } else {
            speedLimitSignIndex = 0;
        }
    }

    private void addImageView(ImageView imageView, int index) {
        imageViewEditSpeedlimitSignList.add(imageView);

        imageView.setTag(index);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag set in addImageView is read back and unboxed, then every sign is redrawn
                // to move the check mark.
                speedLimitSignIndex = (int) view.getTag();
                updateImageViewList();
            }
        });
    }

    private void updateImageViewList() {
        // The bound 12 equals both the length of SPEEDLIMIT_LIST and the number of views added in
        // initUI.
        for (int index = 0; index < 12; index++) {
            setImageWithSpeedlimit(imageViewEditSpeedlimitSignList.get(index), SPEEDLIMIT_LIST[index], speedLimitSignIndex == index);
        }
    }

    private void setImageWithSpeedlimit(ImageView imageView, int speedlimit, boolean selected) {
        // Each call builds a fresh RoadSignView sized from a dimension resource and renders it to
        // a bitmap. The selected sign gets a green check drawn at its top right, so a single tap
        // rebuilds all twelve bitmaps.
        int size = (int)this.getResources().getDimension(R.dimen.edit_speedlimit_sign_size);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);

        RoadSignView roadSignView = new RoadSignView(this);
        roadSignView.setLayoutParams(layoutParams);
        roadSignView.setValue(speedlimit);

        Bitmap bitmap = ViewTools.convertViewToBitmap(roadSignView, size, size);
        if (selected) {
            Bitmap checkBitmap = ViewTools.bitmapFromDrawableResource(this, R.drawable.checked_green);
            ViewTools.drawSmallImageOnTopRight(bitmap, checkBitmap);
        }
        imageView.setImageBitmap(bitmap);
    }

    // Actions
    private void send() {
        if (danger != null) {
            // Отправляем корректировку и закрываем окно на корректировку
            int speedLimit = SPEEDLIMIT_LIST[speedLimitSignIndex];
            this.sendCorrection(speedLimit);
            // The correction is always sent first; the error message follows only when the intent
            // asked for it.
            if (shouldSendErrorMessage) {
                this.sendErrorMessage(speedLimit);
            }
            AntiRadarSystem.showToast(R.string.ThanksForHelp);
        }
        // finish runs whether or not a danger was present, so the button always closes the screen.
        finish();
    }

    private void sendErrorMessage(int speedLimit) {
        String incorrectSpeedText = getString(R.string.camera_correction_text_incorrect_speed);
        String speedLimitNeededText = getString(R.string.speed_limit_needed);
        // The two localized strings and the number are joined with spaces, for example "<incorrect
        // speed text> <needed text> 60".
        String message = String.format(Locale.getDefault(), "%s %s %d", incorrectSpeedText, speedLimitNeededText, speedLimit);
        danger.claimWithDescription(message, dangerErrorTag, null);
    }

    private void sendCorrection(int speedLimit) {
        AntiRadarSystem.getInstance().getAccountDangerSpeedLimitManager().correctDanger(danger, speedLimit);
    }
}
