/*
 * Maps a Linux tty device to a VID_xxxx&PID_xxxx string read from its sysfs uevent file, or to
 * null when no identifier is found.
 */
package com.oracle.vmagent.proxy.autodetect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

class LinuxCommHelper
{
    private static final Pattern productPattern = Pattern.compile("PRODUCT=(\\w{1,4})/(\\w{1,4})/.*");

    static String getId(String commPort)
    {
        int index = commPort.lastIndexOf("/");
        // Only the last path segment is used, so /dev/ttyUSB0 reads
        // /sys/class/tty/ttyUSB0/device/uevent.
        String commName = index >= 0 ? commPort.substring(index + 1) : commPort;
        File ueventFile = new File("/sys/class/tty/" + commName + "/device/uevent");
        if (ueventFile.exists())
        {
            try (BufferedReader reader = new BufferedReader(new FileReader(ueventFile)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    Matcher m = productPattern.matcher(line);
                    if (m.matches())
                        return String.format("VID_%1$4s&PID_%2$4s", m.group(1), m.group(2)).replace(' ', '0');
                }
            }
            catch (IOException e)
            {
                Logger.getLogger(LinuxCommHelper.class).error("Cannot read " + ueventFile.getAbsolutePath());
            }
        }

        // Reached when the file is absent, no line matches, or reading failed.
        return null;
    }
}
