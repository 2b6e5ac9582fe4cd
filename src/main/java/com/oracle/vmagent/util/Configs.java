package com.oracle.vmagent.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Configs {
    /**
     * Get InputStream from config file located in config directory or from JAR file
     * @param configDir
     * @param configName
     * @return InputStream
     * @throws IOException
     */
    static public InputStream getConfigStream(String configDir, String configName) throws IOException {
        String path = configDir;
        // A separator is inserted only when the directory is non-empty and neither side already
        // has one. With an empty directory the name is used as given, relative to the working
        // directory unless absolute.
        if (!path.isEmpty() && !path.endsWith(File.separator)
                && !configName.startsWith(File.separator))
            path += File.separator;
        File fin = new File(path + configName);
        if (fin.isFile() && fin.canRead()) {
            Logger.debug("Get %s from the config directory %s", configName, configDir);
            return new FileInputStream(fin);
        }
        // Classpath fallback. A leading slash makes the lookup start at the classpath root rather
        // than at this class's package.
        InputStream is = Configs.class.getResourceAsStream(configName.startsWith("/") ? configName : "/"
                + configName);
        if (is != null) {
            Logger.debug("Get %s from the JAR", configName);
            return is;
        }
        throw new FileNotFoundException("Config " + configName + " not found");
    }
    
    /**
     * Get config file content as an array of lines, skipping empty lines and comments
     * @param configDir
     * @param configName
     * @return array of lines
     * @throws IOException
     */
    static public String[] getConfigFileStrings(String configDir, String configName)
            throws IOException {
        InputStream is = getConfigStream(configDir, configName);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String s;
        ArrayList<String> a = new ArrayList<String>();
        while ((s = br.readLine()) != null) {
            // Only lines starting with # in the first column are comments. Whitespace-only lines
            // are dropped, and kept lines are not trimmed.
            if (s.trim().length() > 0 && !s.startsWith("#")) {
                a.add(s);
            }
        }
        return a.toArray(new String[a.size()]);
    }
}
