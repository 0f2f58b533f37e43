package com.evvorix.imagerecognition;

/**
 * VuforiaResultInterface method called in VuforiaActivityControl class called onQCARUpdate method for receiving the scan result
 * */
public interface VuforiaResultInterface {

    /**
     * Receives the name of the first tracked target each time onQCARUpdate sees a result. The same
     * name may repeat.
     */
    void onScanResult(String result);

}
