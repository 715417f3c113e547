/*
 * Drives the dash-camera screen end to end. It covers recording one-minute parts, pruning them to
 * fit the storage limit while a locked part stays, exporting with and without overlays, playback,
 * and adding a danger. The first test shares the host, the recorder and the list of parts already
 * seen; part() and nextPart() update these as each new part appears. The main looper is advanced
 * 61 seconds to close a part without real waiting. The second test follows the add-danger flow
 * from the DVR screen's own button.
 */
package com.draberel.antiradarbasemodule.ui.activity.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.RadioGroup;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.recorder.RecordStorageItem;
import com.draberel.antiradarbasemodule.logic.recorder.Recorder;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Drive;
import com.draberel.antiradarbasemodule.testing.Host;
import com.draberel.antiradarbasemodule.testing.ParseServer;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(ProcessPerTestRunner.class)
public class DVRActivityTest {
    /**
     * Files already returned by part(), so the next wait holds out for a file not in this list.
     */
    private final List<File> parts = new ArrayList<>();
    private Drive drive;
    private Host host;
    private Recorder recorder;
    private File clip;

    @After
    public void tearDown() {
        drive.exit();
    }

    @Test
    public void partsArePrunedButTheLockedOneThenExportedAndPlayed() throws Exception {
        // The clip is taken before the start; its bytes later tell a copied export from a
        // re-encoded one.
        clip = Host.clip();
        drive = Drive.start(false);
        host = drive.host;
        host.gps(55.75, 37.62, 60, 90);
        host.tap("imageButtonDVR");
        host.allow();
        recorder = AntiRadarSystem.getInstance().getRecorder();
        // Settings are touched only once the preview is attached to a view.
        AppStart.until(host, () -> recorder.getPreview() != null && recorder.getPreview().getParent() != null);

        // Parts of one minute in 100 MB, the bar's least: with 90 MB for the next part, one clip fits beside it, two don't.
        host.tap("dvr_settings_button");
        ((RadioGroup) host.find("dvr_settings_duration_group")).getChildAt(0).performClick();
        View bar = host.find("dvr_settings_space_bar");
        long time = SystemClock.uptimeMillis();
        // Down at x 0, the bar's left edge, half-way up; the up event follows 50 ms later at the
        // same point.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 0, bar.getHeight() / 2f, 0));
        host.back();

        host.tap("dvr_toggle_record_button");
        File first = part();
        // Lock is tapped once during the first part and once during the second; only the first is
        // asserted as locked afterwards.
        host.tap("dvr_lock_record_button");
        File second = nextPart();
        host.tap("dvr_lock_record_button");
        File third = nextPart();
        host.tap("dvr_toggle_record_button");
        assertFalse(recorder.isRecording());
        List<RecordStorageItem> items = recorder.getStorage().getItems();
        // Storage now holds the first and third parts in order; the second has been removed to
        // make room.
        assertEquals(Arrays.asList(first, third), Arrays.asList(items.get(0).getFile(), items.get(1).getFile()));
        assertTrue(items.get(0).isLocked());
        assertFalse(second.exists());

        // With the overlays (all on by default) ffmpeg burns them in; with none the part is copied.
        File exports = new File(Environment.getExternalStorageDirectory(), "Antiradar M DVR");
        export(0);
        // The toast ends with the export's path: the part's file name inside the export folder.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(new File(exports, first.getName()).getPath()));
        assertTrue(new File(exports, first.getName()).length() > 0);
        // With overlays on, the exported bytes differ from the clip's.
        assertFalse(Arrays.equals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(exports, first.getName()).toPath())));
        host.back();
        host.tap("dvr_settings_button");
        // All three overlay switches are turned off before the second export.
        host.tap("dvr_settings_export_overlay_date_switch");
        host.tap("dvr_settings_export_overlay_speed_switch");
        host.tap("dvr_settings_export_overlay_coords_switch");
        host.back();
        export(1);
        // With no overlays, the exported third part is byte for byte the clip.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(exports, third.getName()).toPath()));

        ((RecyclerView) host.find("dvr_records_list")).getChildAt(0).performClick();
        host.idle();
        VideoView video = (VideoView) host.find("dvr_video_view");
        // The first row plays the first part's file.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + first.getName()));
        // The file opened and prepared, as the video view does it with its player.
        MediaController controller = ReflectionHelpers.getField(video, "mMediaController");
        controller.setMediaPlayer(video);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        ((View) ReflectionHelpers.getField(controller, "mNextButton")).performClick();
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + third.getName()));

        // Leaving the app and coming back keeps the place, paused, when the player prepares again.
        video.seekTo(1500);
        host.home();
        host.launch();
        // Prepared again after coming back from the home screen, playback must stay paused at 1.5
        // s.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertFalse(video.isPlaying());
        assertEquals(1500, video.getCurrentPosition());
        assertEquals(View.VISIBLE, video.getVisibility());
    }

    @Test
    public void aDangerAddedFromTheDvrIsSavedOnTheServerAtTheCarAndInTheUsersDangers() throws Exception {
        drive = Drive.start(false);
        host = drive.host;
        double lon = 36.2 + Math.random();
        // Two fixes 0.0001° apart; the saved location must match the later one.
        host.gps(55.95, lon, 50, 90);
        host.gps(55.95, lon + 0.0001, 50, 90);
        host.tap("imageButtonDVR");
        host.allow();
        host.tap("dvr_add_danger_button");
        host.tap("buttonAddDangerComment");
        String comment = "dvr " + System.nanoTime();
        host.type(comment);
        host.dialog("positive");
        host.tap("imageButtonAddDangerOK");

        JSONObject where = new JSONObject().put("description", comment);
        AppStart.until(host, () -> ParseServer.first("Danger", where) != null);
        JSONObject place = ParseServer.first("Danger", where).getJSONObject("location");
        assertEquals(55.95, place.getDouble("latitude"), 1e-9);
        // The danger is placed at the latest fix, not the first.
        assertEquals(lon + 0.0001, place.getDouble("longitude"), 1e-9);
        AppStart.until(host, () -> AntiRadarSystem.getInstance().getDbManager().getUserDangersDatabase().getAllDangers()
                .stream().anyMatch(danger -> comment.equals(danger.getDescription())));
    }

    /** From the records list: the record's menu, Export, until the progress dialog has gone. */
    private void export(int position) throws Exception {
        host.tap("dvr_records_list_button");
        ((RecyclerView) host.find("dvr_records_list")).getChildAt(position).performLongClick();
        // The menu is let through the looper before its Export entry is picked.
        host.idle();
        host.pick("Export");
        AppStart.until(host, () -> host.dialog() == null);
    }

    /** Waits for a new part to record: the camera writes the clip into it. */
    private File part() throws Exception {
        // A new part counts only while the recording timestamp is visible, its file is not yet in
        // parts and the camera has written some bytes to it.
        AppStart.until(host, () -> host.find("dvr_recording_timestamp_view").getVisibility() == View.VISIBLE
                && !parts.contains(last().getFile()) && last().getFile().length() > 0);
        File part = last().getFile();
        parts.add(part);
        return part;
    }

    /**
     * The newest part is the storage list's last item; an empty list would throw here.
     */
    private RecordStorageItem last() {
        List<RecordStorageItem> items = recorder.getStorage().getItems();
        return items.get(items.size() - 1);
    }

    /** A minute passes (and a second on the wall clock, which names the parts). */
    private File nextPart() throws Exception {
        Thread.sleep(1000);
        // 61 seconds on the looper clock pass the one-minute part length set in settings.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        host.idle();
        return part();
    }
}
