// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). The image target tracker: creates data sets and keeps the active ones.
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public class ObjectTracker extends Tracker {

    private static final Type TYPE = new Type();

    private final List<DataSet> dataSets = new ArrayList<>();
    private final List<DataSet> activeDataSets = new ArrayList<>();

    public static Type getClassType() {
        return TYPE;
    }

    public DataSet createDataSet() {
        DataSet dataSet = new DataSet();
        dataSets.add(dataSet);
        return dataSet;
    }

    /**
     * Activates a loaded data set of this tracker.
     */
    public boolean activateDataSet(DataSet dataSet) {
        if (!dataSets.contains(dataSet) || !dataSet.isLoaded() || activeDataSets.contains(dataSet)) {
            return false;
        }
        activeDataSets.add(dataSet);
        dataSet.setActive(true);
        return true;
    }

    public boolean deactivateDataSet(DataSet dataSet) {
        if (!activeDataSets.remove(dataSet)) {
            return false;
        }
        dataSet.setActive(false);
        return true;
    }

    /**
     * Destroys an inactive data set of this tracker.
     */
    public boolean destroyDataSet(DataSet dataSet) {
        return !dataSet.isActive() && dataSets.remove(dataSet);
    }

    public DataSetList getActiveDataSets() {
        return new DataSetList(activeDataSets);
    }
}
