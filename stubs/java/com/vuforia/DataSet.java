// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). A data set of image targets, loaded from its XML description (the target names,
// <ImageTarget name="...">) next to its .dat file.
package com.vuforia;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSet {

    private static final Pattern TARGET = Pattern.compile("<ImageTarget[^>]*\\sname=\"([^\"]*)\"");

    private final List<String> targetNames = new ArrayList<>();
    private boolean loaded;
    private boolean active;

    DataSet() {
    }

    /**
     * Loads the XML at path (and needs the .dat of the same name beside it); it must name at
     * least one image target.
     */
    public boolean load(String path, int storageType) {
        File xml = storageType == STORAGE_TYPE.STORAGE_APP ? new File(Vuforia.getContext().getFilesDir(), path) : new File(path);
        File dat = new File(xml.getParentFile(), xml.getName().replaceAll("\\.xml$", ".dat"));
        if (!xml.isFile() || !dat.isFile()) {
            return false;
        }
        try {
            Matcher matcher = TARGET.matcher(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8));
            targetNames.clear();
            while (matcher.find()) {
                targetNames.add(matcher.group(1));
            }
        } catch (IOException e) {
            return false;
        }
        loaded = !targetNames.isEmpty();
        return loaded;
    }

    boolean isLoaded() {
        return loaded;
    }

    public boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }
}
