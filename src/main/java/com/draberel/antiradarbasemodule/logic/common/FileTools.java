package com.draberel.antiradarbasemodule.logic.common;

import java.io.File;

public class FileTools {

    /**
     * "clip.2020.mp4" gives "clip.2020"; a name without a dot is returned whole.
     */
    public static String getFileNameWithoutExtension(File file) {
        String name = file.getName();
        int dotIndex = name.lastIndexOf('.');
        return dotIndex > 0 ? name.substring(0, dotIndex) : name;
    }
}
