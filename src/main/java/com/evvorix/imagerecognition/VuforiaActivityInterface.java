/*
 * Package-private Activity lifecycle and touch hooks that the host Activity forwards to the
 * controller.
 */
package com.evvorix.imagerecognition;

import android.view.MotionEvent;

 interface VuforiaActivityInterface {
    void onResume();
    void onConfigurationChanged();
    void onPause();
    void onDestroy();
    boolean onTouchEvent(MotionEvent e);
}
