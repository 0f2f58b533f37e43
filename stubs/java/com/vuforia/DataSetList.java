// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). A list of data sets.
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public class DataSetList {

    private final List<DataSet> dataSets;

    DataSetList(List<DataSet> dataSets) {
        this.dataSets = new ArrayList<>(dataSets);
    }

    public DataSet at(int index) {
        return dataSets.get(index);
    }
}
