package com.evvorix.imagerecognition;

import com.vuforia.State;

/**
 * The steps VuforiaSession asks its owner to do (trackers and their data) and the events it
 * reports back.
 */
public interface VuforiaControl {

    boolean doInitTrackers();

    boolean doLoadTrackersData();

    boolean doStartTrackers();

    boolean doStopTrackers();

    boolean doUnloadTrackersData();

    boolean doDeinitTrackers();

    /**
     * Called once initialisation ended: null when it succeeded, else what failed.
     */
    void onInitARDone(VuforiaException e);

    /**
     * Called with the engine state of each camera frame.
     */
    void onQCARUpdate(State state);

    void onVuforiaResumed();

    void onVuforiaStarted();
}
