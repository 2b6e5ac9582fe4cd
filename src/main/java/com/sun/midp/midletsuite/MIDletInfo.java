package com.sun.midp.midletsuite;

import com.sun.midp.installer.SubstringExtractor;

/**
 * Class to hold given information of the MIDlet's that are part of a MIDlet
 * suite. The instances of this class are created from packed MIDlet
 * information or via copy constructor.
 */
public class MIDletInfo {
    /** Attribute flag: the MIDlet may not be launched by the user. */
    public static final byte NO_USER_LAUNCH = 1;

    /** Attribute flag: the MIDlet may not be exited by the user. */
    public static final byte NO_USER_EXIT = 2;
    /**
     * Name property for a MIDlet suite.
     */
    public String name;

    /**
     * Icon property for a MIDlet suite, or <code>null</code> if none.
     */
    public String icon;

    /** Class name property for a MIDlet suite. */
    public String classname;

    /**
     * The property attributes for a MIDletInfo. 
     * The attributes are two bits flag field of:
     *   NO_USER_LAUNCH 1
     *   NO_USER_EXIT 2
     */
    public int attributes;

    /**
     * Creates a MIDlet information.
     * @param properties parseable MIDlet information
     * @param attributes the attributes of the MIDlet
     */
    public MIDletInfo(String properties, int attributes) {
        // The one-argument constructor leaves attributes at 0, so set the flags after delegating.
        this(properties);
        this.attributes = attributes;
    }

    /**
     * Creates a MIDlet information.
     * @param midletProps other MIDletInfo instance
     * @param attributes the attributes of the MIDlet
     */
    public MIDletInfo(MIDletInfo midletProps, int attributes) {
        this(midletProps);
        this.attributes = attributes;
    }

    /**
     * Creates a MIDlet information.
     * @param midletProps other MIDletInfo instance
     */
    public MIDletInfo(MIDletInfo midletProps) {
        // Copies name, icon and classname only; attributes start at 0, meaning neither
        // NO_USER_LAUNCH nor NO_USER_EXIT.
        this(midletProps.name, midletProps.icon, midletProps.classname);
    }

    /**
     * Creates a MIDlet information object from a packed MIDlet information.
     *
     * @param properties packed MIDlet information (or <code>null</code>
     *                   to create an empty MIDlet information object)
     */
    public MIDletInfo(String properties) {
        // With null input, every field stays null and attributes stay 0.
        if (properties == null) {
            // an empty MIDlet information object
            return;
        }

        // Fields are comma separated, in the order name, icon, classname. For example,
        // "Game,,com.x.Game" gives icon null and classname "com.x.Game".
        SubstringExtractor substringExtractor = 
                new SubstringExtractor(properties, (char)0x2c);

        // A field missing from the end of the string stays null.
        if (!substringExtractor.isEndOfTheString()) {
            this.name = substringExtractor.getNextSubstring();
        }

        if (!substringExtractor.isEndOfTheString()) {
            this.icon = substringExtractor.getNextSubstring();
            // An empty icon is stored as null, so "no icon" always reads as null. An empty name is
            // kept as "".
            if (this.icon.length() == 0) {
                this.icon = null;
            }
        }

        if (!substringExtractor.isEndOfTheString()) {
            this.classname = substringExtractor.getNextSubstring();
            if (this.classname.length() == 0) {
                this.classname = null;
            }
        }
    }

    /**
     * Initialize a MIDlet information.
     *
     * @param name  The name of the MIDlet
     * @param icon  The icon of the MIDlet
     * @param classname  The class of the MIDlet
     */
    public MIDletInfo(String name, String icon, String classname) {
        this.name = name;
        this.icon = icon;
        this.classname = classname;
    }
    
}
