/*
 * Lets the user set dash-camera recording options and saves each change to the shared Settings
 * object as it is made. The options are video quality, part duration, storage limit and whether
 * date, speed and coordinates are overlaid. onCreate builds the quality buttons from the camera
 * profiles the device supports, restores every control from Settings, and attaches listeners only
 * after the saved values are applied. After a quality or duration change, checkMinStorageSize
 * raises the storage limit so at least one part fits. It also recomputes how many parts the limit
 * holds from the estimated part size. onCreate must find the views before any listener or check
 * runs.
 */
package com.draberel.antiradarbasemodule.ui.activity.dvr;

import android.media.CamcorderProfile;
import android.os.Build;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.settings.Settings;
import com.draberel.antiradarbasemodule.logic.recorder.RecorderStorage;
import com.draberel.antiradarbasemodule.ui.activity.base.BaseAppCompatActivity;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DVRSettingsActivity extends BaseAppCompatActivity
{	
	private Settings settings;
	private TextView spaceAvailableText;
	private TextView expectedPartsCount;
	private int[] qualities;
	private Switch overlayDate, overlaySpeed, overlayCoord;

	/**
	 * Smallest storage limit in MB: the seek bar minimum on Android O and later, and the floor
	 * applied both when showing and when saving a value.
	 */
	private final int MIN_STORAGE_SIZE = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dvr_settings);
		
		settings = AntiRadarSystem.getInstance().getSettings();
		initQualityGroup();
		initDurationGroup();
		initStorageBar();
		initActionBar();
		initExpectedCount();
		initOverlaySettings();
		// Runs after initStorageBar and initExpectedCount because it may move the seek bar, whose
		// listener writes to spaceAvailableText, and always writes to expectedPartsCount.
		checkMinStorageSize();
	}

	private void initStorageBar()
	{
		SeekBar seekBar = (SeekBar) findViewById(R.id.dvr_settings_space_bar);
		spaceAvailableText = (TextView) findViewById(R.id.dvr_settings_space_size);
		
		int maxValue;
		// SeekBar.setMin exists only from Android O. Older versions start at 0 and rely on the
		// clamping in updateSpaceAvailable and setMaxSpace, so the range is 0–20000 there and
		// 100–20100 from O on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			maxValue = 20000;
		}
		else
		{
			seekBar.setMin(MIN_STORAGE_SIZE);
			maxValue = 20100;
		}
		seekBar.setMax(maxValue);

		int storageSize = settings.getDVRStorageSize();
		updateSpaceAvailable(storageSize);
		
		// setProgress fires onProgressChanged, so spaceAvailableText must be assigned before this
		// line.
		seekBar.setProgress(storageSize);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{		
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
                // The value is stored only when the thumb is released, while onProgressChanged
                // updates the label on every step.
                setMaxSpace(seekBar.getProgress());
                updatePartsCount();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				updateSpaceAvailable(progress);
			}
		});
	}
	
	private void initQualityGroup()
	{
		RadioGroup qualityGroup = (RadioGroup) findViewById(R.id.dvr_settings_quality_group);
		int qualitySetting = settings.getDVRQuality();
		int qualities[] = { 
				CamcorderProfile.QUALITY_480P,
				CamcorderProfile.QUALITY_720P,
				CamcorderProfile.QUALITY_1080P
		};
		// This line copies only the array reference into the field, so the local array and the
		// field are the same array.
		this.qualities = qualities;
		for (int i = 0; i < qualities.length; ++i)
		{
			int qualityCode = qualities[i];
			// Qualities the device has no profile for get no button, so the saved quality might
			// match none of the buttons.
			if (CamcorderProfile.hasProfile(qualityCode))
			{
				RadioButton rb = new RadioButton(this);
				rb.setId(qualityCode * 1000);
				switch (qualityCode)
				{
					case CamcorderProfile.QUALITY_480P:
						rb.setText(R.string.dvr_settings_quality_480);
						break;
					case CamcorderProfile.QUALITY_720P:
						rb.setText(R.string.dvr_settings_quality_720);
						break;
					case CamcorderProfile.QUALITY_1080P:
						rb.setText(R.string.dvr_settings_quality_1080);
						break;
					default:
						rb.setText(R.string.dvr_settings_quality_2160);
						break;
				}
				qualityGroup.addView(rb);
				// The saved quality is checked before the listener is attached at the end, so
				// restoring it neither writes Settings nor triggers the storage check.
				if (qualityCode == qualitySetting)
				{
                    rb.toggle();
				}
			}
		}
        qualityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // button ids are quality code * 1000; unsupported profiles have no button
                settings.setDvrSettingQuality(checkedId / 1000);
                checkMinStorageSize();
            }
        });
	}

	private void initDurationGroup()
	{
		RadioGroup durationGroup = (RadioGroup) findViewById(R.id.dvr_settings_duration_group);
		// The saved duration is a child position, so the order of buttons in the layout defines
		// the meaning of each stored index; the listener stores indexOfChild for the same reason.
		RadioButton selectedButton = (RadioButton) durationGroup.getChildAt(settings.getDVRDurationIndex());
		// Toggled before the listener is set, so restoring the saved choice does not call
		// setDVRDuration or checkMinStorageSize.
		selectedButton.toggle();
        durationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton checkedButton = group.findViewById(checkedId);
				int ix = group.indexOfChild(checkedButton);
				settings.setDVRDuration(ix);
				checkMinStorageSize();
			}
		});
	}

	private void initExpectedCount()
    {
        expectedPartsCount = (TextView) findViewById(R.id.dvr_settings_expected_parts_text);
        updatePartsCount();
    }

	private void initOverlaySettings() {
        overlayDate = (Switch) findViewById(R.id.dvr_settings_export_overlay_date_switch);
		overlayDate.setChecked(settings.getDVROverlayDateEnabled());
		overlayDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.setDVROverlayDateEnabled(isChecked);
			}
		});
        overlaySpeed = (Switch) findViewById(R.id.dvr_settings_export_overlay_speed_switch);
        overlaySpeed.setChecked(settings.getDVROverlaySpeedEnabled());
        overlaySpeed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setDVROverlaySpeedEnabled(isChecked);
            }
        });
        overlayCoord = (Switch) findViewById(R.id.dvr_settings_export_overlay_coords_switch);
        overlayCoord.setChecked(settings.getDVROverlayCoordEnabled());
        overlayCoord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setDVROverlayCoordEnabled(isChecked);
            }
        });
    }

	/**
	 * Values below 1000 show as whole MB; larger ones are divided by 1000 and shown with two
	 * decimals. For example, 1500 gives 1.50 followed by the GB unit, and 50 is raised to 100
	 * before display.
	 */
	private void updateSpaceAvailable(int progress)
    {
        if (progress < MIN_STORAGE_SIZE)
        {
            progress = MIN_STORAGE_SIZE;
        }
        String text;
		if (progress < 1000)
		{
			text = progress + " " + getString(R.string.dvr_settings_space_unit_mb);
		}
		else
        {
			double size = (float) progress;
			text = String.format("%.2f %s", size / 1000, getString(R.string.dvr_settings_space_unit_gb));
		}
			
		spaceAvailableText.setText(text);
    }

	private void setMaxSpace(int progress)
    {
        // The label shows the clamped value because updateSpaceAvailable applies the same floor.
        updateSpaceAvailable(progress);

        if (progress < MIN_STORAGE_SIZE)
        {
            progress = MIN_STORAGE_SIZE;
        }
        settings.setDVRStorageSize(progress);// MB
    }

    /**
     * This raises the storage limit so that at least one part of the current quality and duration
     * fits. The MB value is rounded up, e.g. a 350.7 MB part gives 351.
     */
    private void checkMinStorageSize()
    {
        // The limit is stored in MB, so it is converted to bytes to compare it with the estimated
        // part size.
        long setting = settings.getDVRStorageSize() * 1024L * 1024L;
        long expected = getCurrentExpectedSize();
        // Rounds the byte count up to whole MiB; a part of 300 MiB plus one byte gives 301.
        int progress = (int) ((expected + 1024L * 1024L - 1) / 1024 / 1024);
        // Only raises the limit. A limit that is already large enough is left as is, but the part
        // count is refreshed either way.
        if (setting < expected)
        {
            setMaxSpace(progress);
            ((SeekBar) findViewById(R.id.dvr_settings_space_bar)).setProgress(progress);
        }
        updatePartsCount();
    }

    private long getCurrentExpectedSize()
    {
        CamcorderProfile profile = CamcorderProfile.get(settings.getDVRQuality());
        // The estimate uses the profile's video bit rate and the duration value, not the duration
        // index that the radio group stores.
        long expectedSize = RecorderStorage.getEstimatedPartSize(profile.videoBitRate, settings.getDVRDuration());
        return expectedSize;
    }

    private void updatePartsCount()
    {
        // Both divisions truncate. A 2000 MB limit with a 350.7 MB part gives 2000 / 350 = 5
        // parts.
        int size = (int) (settings.getDVRStorageSize() / (getCurrentExpectedSize() / 1024 / 1024));
        String s = getString(R.string.dvr_settings_expected_parts_count) + " " + size;
        expectedPartsCount.setText(s);
    }
}
