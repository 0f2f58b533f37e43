/*
 * Contract for starting, switching on and off, and querying geofencing.
 */
package com.evvorix.geofencing;

import android.app.Activity;

public interface PlotProjectInterface {

    void init(Activity activity);

    void enable();

    void disable();

    boolean isEnabled();
}
