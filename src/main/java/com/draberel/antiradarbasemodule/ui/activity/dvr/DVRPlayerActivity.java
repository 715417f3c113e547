/*
 * Plays recorded video files one at a time in a VideoView with a MediaController. The launching
 * intent supplies the list of paths ("filesList") and a start index ("currentSelected"). Each path
 * becomes a content URI through a FileProvider, and playback starts in the prepared callback.
 * Completion and the controller's next button advance through the list, and prev steps back;
 * neither wraps at the ends. The index and the playback position survive recreation through saved
 * state. A zero position means autoplay; any other value means seek to it and stay paused.
 */
package com.draberel.antiradarbasemodule.ui.activity.dvr;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.ui.activity.base.BaseAppCompatActivity;

import java.io.File;
import java.util.ArrayList;

public class DVRPlayerActivity extends BaseAppCompatActivity {
    /**
     * Appended to the package name to form the FileProvider authority; it must match the provider
     * declared for the app, or getUriForFile fails.
     */
    private static final String DVR_PROVIDER_AUTHORITY = ".dvr_provider";

    private VideoView videoView;

    private ArrayList<String> filePaths;

    private int currentPlayingIndex;

    /**
     * Playback position in milliseconds. Zero makes onPrepared start playing; any other value
     * makes it seek and pause.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvr_player);

        initActionBar();

        videoView = (VideoView) this.findViewById(R.id.dvr_video_view);

        final MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        // setPrevNextListeners takes the next listener first and the prev listener second,
        // matching the order here.
        mediaController.setPrevNextListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNext();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrev();
            }
        });

        // Chains files together. At the last file playNext does nothing, so playback simply ends.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playNext();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                String errorMessage = "mp : " + mp + "\n what :" + what + "\n extra : " + extra;
                System.out.println("Unable to read video: " + errorMessage);
                // Returning false leaves the error to VideoView's default handling.
                return false;
            }
        });

        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // For example, after recreation with position 5000, the video opens at 5 s paused
                // and waits for the user to press play.
                if (position == 0) {
                    videoView.start();
                } else {
                    videoView.seekTo(position);
                    videoView.pause();
                }
                mediaController.show();
            }
        });

        Bundle extras = getIntent().getExtras();
        // A missing extras bundle or file list surfaces as a NullPointerException. It is only
        // logged, and nothing is loaded into the player.
        try {
            this.filePaths = extras.getStringArrayList("filesList");
            this.currentPlayingIndex = extras.getInt("currentSelected");

            if (savedInstanceState != null) {
                // The saved index overrides the intent's, so recreation keeps the file that was
                // playing rather than the one first selected.
                this.currentPlayingIndex = savedInstanceState.getInt("playingIndex");
            }

            this.prepareCurrent();
        } catch (NullPointerException e) {
            Log.i("DVRPlayerActivity", "no path");
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onRestoreInstanceState into position, which onPrepared uses to seek.
        savedInstanceState.putInt("Position", videoView.getCurrentPosition());
        savedInstanceState.putInt("playingIndex", this.currentPlayingIndex);

        videoView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        position = savedInstanceState.getInt("Position");
        videoView.seekTo(position);
    }

    @Override
    protected void onPause() {
        Log.v("MediaVideo", "onPause");
        super.onPause();
        if (videoView != null) {
            // Saving a position here means the next prepare will seek and pause instead of
            // restarting. The view is hidden only if it was playing; onResume makes it visible
            // again.
            position = videoView.getCurrentPosition();
            if (videoView.isPlaying()) {
                videoView.pause();
                videoView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.v("MediaVideo", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.v("MediaVideo", "onResume");
        super.onResume();
        videoView.setVisibility(View.VISIBLE);
        videoView.resume();
    }

    /**
     * Loads the file at currentPlayingIndex, which must lie within the list. Nothing plays until
     * onPrepared fires.
     */
    private void prepareCurrent() {
        String path = this.filePaths.get(this.currentPlayingIndex);
        File file = new File(path);

        Uri uri = FileProvider.getUriForFile(
                this,
                this.getPackageName() + DVR_PROVIDER_AUTHORITY,
                file);
        this.videoView.setVideoURI(uri);
        videoView.requestFocus();
    }

    private void play() {
        this.prepareCurrent();
    }

    private void playPrev() {
        // The position is reset so the newly selected file starts from the beginning and
        // autoplays.
        if (this.currentPlayingIndex > 0) {
            this.position = 0;
            this.currentPlayingIndex--;
            this.play();
        }
    }

    private void playNext() {
        // Stops at the last index: with 3 files, index 2 is not advanced.
        if (this.currentPlayingIndex < filePaths.size() - 1) {
            this.position = 0;
            this.currentPlayingIndex++;
            this.play();
        }
    }
}
