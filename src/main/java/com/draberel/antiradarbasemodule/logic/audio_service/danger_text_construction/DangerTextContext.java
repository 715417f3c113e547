/*
 * Holds the flags that decide how a danger is worded for one output channel: screen, audio or
 * alert. Callers usually get an instance from one of the three static factories. Each factory
 * fills the flags for its channel, and the screen and audio factories read them from the global
 * settings at the moment of the call. After that a caller may still change fields with the
 * setters, as the audio path does with the next-danger flag, before the context is used to build
 * the text.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.danger_text_construction;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;

public class DangerTextContext {
    /**
     * Set to Initial by the constructor, so screen and alert contexts carry Initial even though
     * only the audio factory sets a phase explicitly.
     */
    private AudioMessagePhase audioMessagePhase;
    private MessageType messageType;
    /**
     * Left false by all three factories; callers that describe the danger after the nearest one
     * set it afterwards.
     */
    private boolean nextDanger;
    private boolean speakDistance;  // only for audio
    private boolean useCameraModel; // only for screen and audio
    private boolean addConfirmationStatus;

    /**
     * Reads the camera-model setting once, at creation, and turns on the confirmation status.
     * Distance speaking and next-danger stay false.
     */
    public static DangerTextContext screenMessageContext() {
        DangerTextContext context = new DangerTextContext();
        context.setMessageType(MessageType.Screen);
        context.setUseCameraModel(
                AntiRadarSystem.getInstance().getSettings().isShowCameraModel());
        context.setAddConfirmationStatus(true);
        return context;
    }

    /**
     * Like the screen context, but it also records the phase and takes the speak-distance flag
     * from settings. A later settings change does not affect a context that already exists.
     */
    public static DangerTextContext audioMessageContextWithPhase(AudioMessagePhase audioPhase) {
        DangerTextContext context = new DangerTextContext();
        context.setMessageType(MessageType.Audio);
        context.setAudioMessagePhase(audioPhase);
        context.setUseCameraModel(
                AntiRadarSystem.getInstance().getSettings().isShowCameraModel());
        context.setSpeakDistance(
                AntiRadarSystem.getInstance().getSettings().isSoundVoiceSpeakDistance());
        context.setAddConfirmationStatus(true);
        return context;
    }

    /**
     * Sets only the message type, so all boolean flags keep their false default and the phase
     * stays Initial.
     */
    public static DangerTextContext alertMessageContext() {
        DangerTextContext context = new DangerTextContext();
        context.setMessageType(MessageType.Alert);
        return context;
    }

    /**
     * The message type stays null until a factory or caller sets it.
     */
    public DangerTextContext() {
        audioMessagePhase = AudioMessagePhase.Initial;
    }

	// MARK: - Getters and setters:

	public AudioMessagePhase getAudioMessagePhase() {
		return audioMessagePhase;
	}

	public void setAudioMessagePhase(AudioMessagePhase audioMessagePhase) {
		this.audioMessagePhase = audioMessagePhase;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	public boolean isNextDanger() {
		return nextDanger;
	}

	public void setNextDanger(boolean nextDanger) {
		this.nextDanger = nextDanger;
	}

    public boolean isSpeakDistance() {
        return speakDistance;
    }

    public void setSpeakDistance(boolean speakDistance) {
        this.speakDistance = speakDistance;
    }

    public boolean isUseCameraModel() {
        return useCameraModel;
    }

    public void setUseCameraModel(boolean useCameraModel) {
        this.useCameraModel = useCameraModel;
    }

    public boolean isAddConfirmationStatus() {
        return addConfirmationStatus;
    }

    public void setAddConfirmationStatus(boolean addConfirmationStatus) {
        this.addConfirmationStatus = addConfirmationStatus;
    }

    // MARK: - Enumerations:
    public enum  AudioMessagePhase {
        Initial,
        Extra,
        Final
    }

    public enum MessageType {
        Screen,
        Audio,
        Alert
    }

}
