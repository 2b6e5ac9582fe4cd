/*
 * Finds serial ports for the proxy, merging what the javax.comm library reports with ports read
 * from the Windows registry, and picks out ports of devices listed in a usb_com.cfg file. Static
 * initialisation loads the configured identifiers and a comm driver, through which ports found in
 * the registry are later registered with the library. Registry ports that disappear between calls
 * are remembered in static state and suppressed. On Linux, device identifiers come from sysfs
 * through LinuxCommHelper, and on Windows a configured baud rate can be read back from the
 * registry.
 */
package com.oracle.vmagent.proxy.autodetect;

import com.oracle.vmagent.proxy.ProxyStarter;
import com.oracle.vmagent.util.Configs;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.comm.CommDriver;
import javax.comm.CommPortIdentifier;
import javax.comm.DriverName;

import org.apache.log4j.Logger;

public class CommDetector
{
    // Registry root handle of HKEY_LOCAL_MACHINE
    private static final int HKEY_LOCAL_MACHINE = 0x80000002;
    private static final String USB_DDEVICE_KEY = "SYSTEM\\CurrentControlSet\\Enum\\USB";
    private static final String FTDIBUS_DDEVICE_KEY = "SYSTEM\\CurrentControlSet\\Enum\\FTDIBUS";
    private static final String PORT_MAP_KEY = "HARDWARE\\DEVICEMAP\\SERIALCOMM";
    private static final String PORT_SETTINGS_KEY = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Ports";
    private static final String PORT_CLASS_GUIDS = "{4d36e978-e325-11ce-bfc1-08002be10318}";
    /**
     * Identifiers from usb_com.cfg; empty if the file cannot be read, which makes
     * getKnownCommPorts find nothing on either platform.
     */
    private static final String[] knownIds;
    private static final Pattern portSettingsPattern = Pattern.compile("([\\d]+),[\\d]+,[\\d]+");

    /**
     * Null when loading fails, in which case registry ports are still returned but are not
     * registered with CommPortIdentifier.
     */
    private static CommDriver driver = null;
    /**
     * Grows across calls and is never cleared; it holds every registry port name seen since the
     * class was loaded.
     */
    private static Set<String> removeDetectablePorts = new HashSet<String>();

    static
    {
        String[] ids = new String[0];
        try
        {
            ids = Configs.getConfigFileStrings(ProxyStarter.getGlobalOptions().configDir, "usb_com.cfg");
        }
        catch (IOException ex)
        {
            Logger.getLogger(CommDetector.class).warn("Cannot read serial port config, USB auto-detection turned off");
        }
        knownIds = ids;

        try
        {
            // Catches Throwable so that a missing native library or class, which raises an Error
            // rather than an Exception, leaves driver null instead of failing class
            // initialisation.
            driver = (CommDriver)Class.forName(DriverName.getDriverName()).newInstance();
        }
        catch(Throwable t)
        {
            Logger.getLogger(CommDetector.class).warn("Caught " + t + " while loading driver " + DriverName.getDriverName());
        }
    }

    public static Collection<String> getAllCommPorts()
    {
        Enumeration<CommPortIdentifier> l = CommPortIdentifier.getPortIdentifiers();
        HashSet<String> result = new HashSet<String>();
        while(l.hasMoreElements())
        {
            CommPortIdentifier portId = l.nextElement();
            // Only serial ports count; parallel and other port types from the library are skipped.
            if(portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
                result.add(portId.getName());
        }

        if(isWindows())
        {
            Set<String> names = new HashSet<String>();
            names.addAll(getPortsImpl(USB_DDEVICE_KEY));
            names.addAll(getPortsImpl(FTDIBUS_DDEVICE_KEY));

            // removeDetectablePorts accumulates every registry port ever seen. vanishedPorts ends up
            // holding ports seen before but absent now, so unplugged USB ports are dropped from
            // the result even if the comm library still lists them.
            removeDetectablePorts.addAll(names);
            Set<String> vanishedPorts = new HashSet<String>(removeDetectablePorts);
            vanishedPorts.removeAll(names);

            if(driver != null)
            {
                // Registering lets the comm library open ports it did not enumerate itself; ports
                // it already lists are skipped.
                for(String name : names)
                {
                    if(!result.contains(name))
                        CommPortIdentifier.addPortName(name,CommPortIdentifier.PORT_SERIAL,driver);
                }
            }

            result.addAll(names);
            // Example: a first call sees COM3 and COM4 in the registry; a later call sees only
            // COM3, so vanishedPorts is {COM4} and COM4 is removed here even if the library still
            // lists it.
            result.removeAll(vanishedPorts);
        }

        return result;
    }

    public static Collection<String> getKnownCommPorts()
    {
        HashSet<String> result = new HashSet<String>();
        if(isWindows())
        {
            // On Windows the configured identifiers are used directly as child key names under
            // each device key, instead of enumerating every child.
            result.addAll(getPortsImpl(knownIds, USB_DDEVICE_KEY));
            result.addAll(getPortsImpl(knownIds, FTDIBUS_DDEVICE_KEY));
        }
        else if (isLinux())
        {
            for (String commPort : getAllCommPorts())
            {
                String id = LinuxCommHelper.getId(commPort);
                if (id != null)
                {
                    for (String knownId : knownIds)
                    {
                        // Compares the first id.length() characters ignoring case, so a configured
                        // entry matches when it begins with the port's identifier; an entry
                        // shorter than the identifier never matches.
                        if (knownId.regionMatches(true, 0, id, 0, id.length()))
                        {
                            result.add(commPort);
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    private static Collection<String> getPortsImpl(final String keyName)
    {
        String[] keys = WindowsRegistryHelper.getChildren(HKEY_LOCAL_MACHINE, keyName);
        return getPortsImpl(keys, keyName);
    }

    private static Collection<String> getPortsImpl(final String[] ids, final String keyName)
    {
        HashSet<String> result = new HashSet<String>();
        HashSet<String> portMapNames = new HashSet<String>();

        // A null from the registry helper, such as for an absent key, yields an empty set.
        if(ids == null)
            return result;

        String portMappings[] = WindowsRegistryHelper.getKeys(HKEY_LOCAL_MACHINE, PORT_MAP_KEY);

        if(portMappings == null)
        {
            return result;
        }

        // Collects the port names currently listed in the port map; a device entry whose PortName
        // is not among them is ignored below, so stale device records produce no ports.
        for(String key : portMappings)
        {
            String portName = WindowsRegistryHelper.get(HKEY_LOCAL_MACHINE, PORT_MAP_KEY, key);
            portMapNames.add(portName);
        }

        for(String id : ids)
        {
            // Each device instance sits at keyName\id\instance; only instances whose ClassGUID
            // equals PORT_CLASS_GUIDS count as ports, and their name is read from the Device
            // Parameters subkey.
            String productKey = keyName + "\\" + id;
            String[] children = WindowsRegistryHelper.getChildren(HKEY_LOCAL_MACHINE, productKey);
            if(children == null)
                continue;
            for(String soft : children)
            {
                String softKey = productKey + '\\' + soft;
                String portClass = WindowsRegistryHelper.get(HKEY_LOCAL_MACHINE, softKey, "ClassGUID");
                if(!PORT_CLASS_GUIDS.equals(portClass))
                    continue;
                String softSettingsKey = softKey + "\\Device Parameters";
                String portName = WindowsRegistryHelper.get(HKEY_LOCAL_MACHINE, softSettingsKey, "PortName");
                if(portMapNames.contains(portName))
                {
                    result.add(portName);
                }
            }
        }
        return result;
    }

    public static int getConfiguredBaudRate(String portName)
    {
        if(isWindows())
        {
            // The value name is the port name with a trailing colon, for example COM3: for COM3.
            String portSettings = WindowsRegistryHelper.get(HKEY_LOCAL_MACHINE, PORT_SETTINGS_KEY, portName + ':');
            if(portSettings != null)
            {
                Matcher matcher = portSettingsPattern.matcher(portSettings);
                // matches() needs the whole value to be exactly three comma-separated digit runs;
                // for 9600,8,1 the first group gives 9600, while any other shape falls through to
                // the default. A digit run too large for int throws NumberFormatException.
                if(matcher.matches())
                    return Integer.parseInt(matcher.group(1));

            }
        }

        // Fallback on hosts other than Windows, for a missing value, or for a value in another
        // format.
        return 115200;
    }


    private static boolean isWindows()
    {
        return System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
    }

    private static boolean isLinux()
    {
        return System.getProperty("os.name").toLowerCase().indexOf("linux") >= 0;
    }
}
