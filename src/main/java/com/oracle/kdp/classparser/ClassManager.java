package com.oracle.kdp.classparser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The class path of a KDP session, relative entries taken from the start directory.
 */
public class ClassManager {
    final List<File> classPath = new ArrayList<>();

    public ClassManager(String dir, String classpath) {
        // Relative entries are resolved against dir, not the working directory. For example, dir
        // /work and entry lib/a.jar give /work/lib/a.jar.
        for (String entry : classpath.split(File.pathSeparator)) {
            File file = new File(entry);
            classPath.add(file.isAbsolute() ? file : new File(dir, entry));
        }
    }
}
