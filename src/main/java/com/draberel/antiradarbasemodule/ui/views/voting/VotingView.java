/*
 * Inflates the voting layout with up and down buttons and a danger image, and turns a click into a
 * recorded vote. Each vote goes to the voting manager, plays a matching system sound and updates
 * the danger's confirmation fields. It then tells the EndVotingHandler so the owner can hide the
 * view. setDanger must be called before votes count, since a click without a danger does nothing.
 */
package com.draberel.antiradarbasemodule.ui.views.voting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.audio_service.SoundPlayer;
import com.draberel.antiradarbasemodule.logic.audio_service.sound.UrlSound;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger_info.DangerInfo;

import java.util.Date;

public class VotingView extends RelativeLayout {

    public interface EndVotingHandler {
        void onEndVoting();
    }

    private EndVotingHandler endVotingHandler;
    private Danger danger;
    private View downView, upView;
    private ImageView dangerImageView;

    public VotingView(Context context) {
        super(context);
        init();
    }

    public VotingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VotingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    ////// Public

    public void setEndVotingHandler(EndVotingHandler handler) {
        endVotingHandler = handler;
    }

    public void setDanger(Danger danger) {
        this.danger = danger;
        // Needs a non-null danger, because its image is read at once.
        dangerImageView.setImageResource(danger.getImage());
    }

    ////// Private

    private void init() {

        // Inflates into this layout, so the findViewById lookups below find its children.
        inflate(getContext(), R.layout.voting_view, this);

        downView = findViewById(R.id.votingViewDown);
        downView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                voteDown();
            }
        });

        upView = findViewById(R.id.votingViewUp);
        upView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                voteUp();
            }
        });

        dangerImageView = (ImageView)findViewById(R.id.imageViewVotingDanger);
    }

    private void voteDown() {
        vote(false);
    }

    private void voteUp() {
        vote(true);
    }

    private void vote(boolean up) {

        if (danger == null) {
            return;
        }

        // The vote is stamped with the current time; the handler is notified only after the sound
        // and the status update.
        AntiRadarSystem.getInstance().getVotingManager().markDanger(danger, new Date(), up, false);

        playSound(up);
        updateVoteStatus(up);

        if (endVotingHandler != null) {
            endVotingHandler.onEndVoting();
        }
    }

    private void playSound(boolean up) {
        UrlSound sound = UrlSound.systemSound(up ? "vote_up" : "vote_down");
        SoundPlayer.playSound(sound);
    }

    private void updateVoteStatus(boolean up) {
        DangerInfo dangerInfo = AntiRadarSystem.getInstance().getDangerInfo();

        // Static cameras keep their confirmed state; other types take the vote's direction, so a
        // down vote marks them unconfirmed.
        if (!DangerInfo.isStaticCamera(danger.getType())) {
            danger.setConfirmed(up);
        }

        // Only up votes refresh the last confirmation date.
        if (up) {
            danger.setLastConfirmationDate(new Date());
        }
    }
}
