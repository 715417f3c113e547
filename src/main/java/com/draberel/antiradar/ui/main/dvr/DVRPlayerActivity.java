/*
 * Plays a list of video file paths passed in the launch intent, starting at a chosen index. It
 * moves through the list with the media controller's next and previous buttons and moves forward
 * on its own when a file finishes. prepareCurrent loads the file at currentPlayingIndex into the
 * VideoView. The prepared listener then starts playback when position is 0, or seeks to position
 * and stays paused otherwise. position is shared by the lifecycle callbacks, which store it, and
 * by playNext and playPrev, which reset it to 0 so a newly chosen file plays from the start.
 */
package com.draberel.antiradar.ui.main.dvr;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.draberel.antiradar.R;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;

import java.io.File;
import java.util.ArrayList;

public class DVRPlayerActivity extends BaseAppCompatActivity
{

    /**
     * Appended to the package name to form the FileProvider authority; getUriForFile accepts only
     * an authority the app has declared for a FileProvider.
     */
    private static final String DVR_PROVIDER_AUTHORITY = ".dvr_provider";

    private VideoView videoView;
    /**
     * Playback offset in milliseconds; 0 means start automatically, any other value means seek
     * there and wait paused.
     */
    private int position;
    private ArrayList<String> filePaths;
    /**
     * Index into filePaths of the file loaded now; playNext and playPrev keep it inside 0..size-1.
     */
    private int currentPlayingIndex;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvr_player);

        initActionBar();

        videoView = findViewById(R.id.dvr_video_view);
        final MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        // setPrevNextListeners takes the next listener first and the previous listener second,
        // hence this order.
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


        // Finishing a file moves on to the next one; at the last file playNext does nothing and
        // playback stops.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playNext();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                String msg = "mp : "+mp+"\n what :"+what+"\n extra : "+extra;
                System.out.println("Unable to read video: "+msg);
                // Returning false leaves the error to VideoView's own handling after it is
                // printed.
                return false;
            }
        });

        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A nonzero position comes from onPause or onRestoreInstanceState, so the video is
                // shown paused at that point instead of restarting.
                if(position == 0) {
                    videoView.start();
                } else {
                    videoView.seekTo(position);
                    videoView.pause();
                }
                mediaController.show();
            }
        });


        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A missing extras bundle, or a missing "filesList" entry, ends in a NullPointerException
        // caught below, leaving the screen open with nothing loaded.
        try {
            filePaths = extras.getStringArrayList("filesList");
            currentPlayingIndex = extras.getInt("currentSelected");
            // The saved index overrides the one in the intent, so after recreation the file the
            // user had moved to is reloaded.
            if (savedInstanceState != null) {
                currentPlayingIndex = savedInstanceState.getInt("playingIndex");
            }
            prepareCurrent();
        }catch (NullPointerException e){
            Log.i("DVRPlayerActivity", "no path");
            e.printStackTrace();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Store current position.
        savedInstanceState.putInt("Position", videoView.getCurrentPosition());
        // Read back in onCreate so recreation reloads the same list entry.
        savedInstanceState.putInt("playingIndex", currentPlayingIndex);
        videoView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Get saved position.
        position = savedInstanceState.getInt("Position");
        // Also stored in position, so the seek is applied again when onPrepared fires.
        videoView.seekTo(position);
    }

    @Override
    protected void onPause()
    {
        Log.v("MediaVideo", "onPause");
        super.onPause();
        // Captured before pausing so that onResume, which reopens the video, can return to this
        // offset through the prepared listener.
        if (videoView != null) position = videoView.getCurrentPosition();
        if (videoView != null && videoView.isPlaying())
        {
            videoView.pause();
            // Hidden while paused; onResume makes it visible again before resuming.
            videoView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy()
    {
        Log.v("MediaVideo", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        Log.v("MediaVideo", "onResume");
        super.onResume();
        videoView.setVisibility(View.VISIBLE);
        // VideoView.resume reopens the current video, which fires onPrepared again and applies the
        // stored position.
        videoView.resume();

    }

    private void prepareCurrent() {
        String filePath = filePaths.get(currentPlayingIndex);
        // Paths containing "emulated" go through a FileProvider content URI; any other path is
        // handed to the view as a plain file path.
        if(filePath.contains("emulated")) {
            // Files on emulated storage are opened through the app's FileProvider
            final File f = new File(filePath);
            final String myPackageNameDotProvider = getPackageName() + DVR_PROVIDER_AUTHORITY;
            try {
                final Uri uri = FileProvider.getUriForFile(this,
                        myPackageNameDotProvider, f);
                videoView.setVideoURI(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }  else {
            videoView.setVideoPath(filePath);
        }
        videoView.requestFocus();
    }

    private void play() {
        prepareCurrent();
    }

    private void playPrev() {
        // At the first file, previous does nothing; otherwise it loads the earlier file from its
        // start.
        if(currentPlayingIndex > 0) {
            position = 0;
            currentPlayingIndex--;
            play();
        }
    }

    private void playNext() {
        // Stops at the last index so get in prepareCurrent never goes past the end of filePaths.
        if(currentPlayingIndex < (filePaths.size() - 1)) {
            position = 0;
            currentPlayingIndex++;
            play();
        }
    }
}
