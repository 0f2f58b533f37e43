/*
 * Thin PlotProjectInterface implementation that forwards init, enable, disable and the enabled
 * check straight to the static Plot library calls.
 */
package com.evvorix.geofencing;

import android.app.Activity;

import com.plotprojects.retail.android.Plot;

public class PlotProject implements PlotProjectInterface {

    @Override
    public void init(Activity activity) {
        Plot.init(activity);
    }

    @Override
    public void enable() {
        Plot.enable();
    }

    @Override
    public void disable() {
        Plot.disable();
    }

    @Override
    public boolean isEnabled() {
        return Plot.isEnabled();
    }

}
