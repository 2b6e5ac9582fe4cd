package com.sun.midp.installer;

import java.util.Vector;

/**
 * Represents version of a dependency. Provides
 * methods for versions parsing and consistency checking.
 */
public class Version {
    /**
     * Version kinds: SPECIFIC is a plain number list such as "1.2.3", TEMPLATE ends in "*"
     * ("1.2.*"), GREATER ends in "+" ("1.2+"), and EMPTY is a blank string.
     */
    private static final byte SPECIFIC = 0;
    private static final byte TEMPLATE = SPECIFIC + 1;
    private static final byte GREATER = TEMPLATE + 1;
    private static final byte EMPTY = GREATER + 1;
    private byte type;
    /**
     * Numeric components without the trailing "*" or "+", so "1.2.*" and "1.2+" both store {1, 2}.
     * Null only for EMPTY.
     */
    private int[] versionComponent;
    /**
     * The string exactly as given, untrimmed; toString returns it.
     */
    private String versionString;

    /**
     * Creates version object from string representation.
     *
     * @param verString string representation of version.
     * @throws IllegalArgumentException if string representation is invalid.
     */
    public static Version createFromString(String verString)
        throws IllegalArgumentException, NullPointerException {
        // A null string throws NullPointerException here. A blank or whitespace-only string
        // becomes EMPTY without being parsed.
        if (verString.trim().isEmpty())
            return new Version(verString, null, EMPTY);
        byte mode = SPECIFIC;
        Vector ver = new Vector();
        SubstringExtractor extractor = new SubstringExtractor(verString, '.');
        while (!extractor.isEndOfTheString()) {
            String component = extractor.getNextSubstringNonEmpty();
            // "*" is allowed only as the final component and only once, so "1.*.2" and "*.*" are
            // rejected.
            if (component.equals("*"))
                if (extractor.isEndOfTheString() && mode == SPECIFIC) {
                    // template version must be the last component of version
                    mode = TEMPLATE;
                    continue;
                } else
                    throw new IllegalArgumentException();

            // Integer.parseInt accepts a leading sign, so signs are rejected here to keep
            // components unsigned; "-1" and "+1" fail.
            if (component.charAt(0) == '+' || component.charAt(0) == '-') {
                throw new IllegalArgumentException();
                // first char in version component couldn't be '+' or '-'
            }

            int len = component.length();
            // A trailing "+" on the last component, as in "1.2+", makes the version GREATER. A
            // lone "+" was already rejected above, and "1+.2" fails because it is not last.
            if (len > 1 && component.charAt(len-1) == '+') {
                if (extractor.isEndOfTheString() && mode == SPECIFIC) {
                    // '+' symbol must be in the last component of version
                    mode = GREATER;
                    component = component.substring(0, len-1);
                } else
                    throw new IllegalArgumentException();
            }

            int verComponent;
            // Non-digits and values beyond int range both surface as IllegalArgumentException.
            try {
                verComponent = Integer.parseInt(component);
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException();
            }

            ver.add(new Integer(verComponent));
        }
        // Only "*" may yield no components. It is a template that any specific version with at
        // least one component fits.
        if (ver.size() == 0 && mode != TEMPLATE)
            throw new IllegalArgumentException();

        int[] versionComponent = new int[ver.size()];
        for (int i = 0; i < versionComponent.length; i++) {
            versionComponent[i] = ((Integer)ver.elementAt(i)).intValue();
        }
        return new Version(verString, versionComponent, mode);
    }

    /**
     * Checks if this version is specific.
     *
     * @return true if version is specific, false if it is not.
     */
    public boolean isSpecific() {
        return type == SPECIFIC;
    }

    /**
     * Checks if this version is empty.
     *
     * @return true if version is empty, false if it is not
     */
    public boolean isEmpty() {
        return type == EMPTY;
    }

    /**
     * Returns string representation of this version.
     *
     * @return string representation of this version.
     */
    public String toString() {
        return versionString;
    }

    /**
     * Compares the two versions. Versions could not be empty or template.
     * If the first version is greater than the second, the
     * value 1 is returned.
     * If the first version is less than the second, the
     * value -1 is returned.
     * If two versions are equal, the value 0 is returned.
     *
     * @param verIto1st the first version to be compared
     * @param verIto2nd the second version to be compared
     * @return the value 1 if the first version is greater than
     * the second value; -1 if the first version is
     * less than the second value; and 0 if two
     * versions are equal.
     */
    public static int compare(Version verIto1st, Version verIto2nd)
        throws IllegalArgumentException {
        // Ordering is defined only between specific versions.
        if (!(verIto1st.isSpecific() && verIto2nd.isSpecific()))
            throw new IllegalArgumentException();

        int i = 0;
        for (; i < verIto1st.versionComponent.length
                 && i < verIto2nd.versionComponent.length; i++) {
            if (verIto1st.versionComponent[i] > verIto2nd.versionComponent[i])
                return 1;
            else if (verIto1st.versionComponent[i]
                         < verIto2nd.versionComponent[i])
                return -1;
        }

        // Missing trailing components count as zero: "1.2" equals "1.2.0" and is less than
        // "1.2.1". On equal lengths the second is picked, but i is then at its end, so 0 is
        // returned.
        Version longestVer = (verIto1st.versionComponent.length
                > verIto2nd.versionComponent.length)
                ? verIto1st: verIto2nd;
        int lengthCorrector = (verIto1st.versionComponent.length
                > verIto2nd.versionComponent.length)? 1: -1;

        // we should take into account cases like following:
        // 1.2 is less than 1.2.1 but more than 1.2.0
        while (i < longestVer.versionComponent.length
                   && longestVer.versionComponent[i] == 0)
            i++;

        if (i < longestVer.versionComponent.length)
            return lengthCorrector;
        return 0;
    }

    /**
     * Compares the two versions. Versions could not be empty or template.
     * If the first version is greater than the second, the
     * value 1 is returned.
     * If the first version is less than the second, the
     * value -1 is returned.
     * If two versions are equal, the value 0 is returned.
     *
     * @param verInString1st the first version to be compared
     * @param verInString2nd the second version to be compared
     * @return the value 1 if the first version is greater than
     * the second value; -1 if the first version is
     * less than the second value; and 0 if two
     * versions are equal.
     */
    public static int compare(String verInString1st, String verInString2nd)
        throws IllegalArgumentException, NullPointerException {
        Version v1 = createFromString(verInString1st);
        Version v2 = createFromString(verInString2nd);
        return compare(v1, v2);
    }

    /**
     * Checks whether this specific version fits to the given version. Version
     * 'A' fits to version 'B' if:
     * 1) Version 'B' is  specific and 'A'.equals('B') is true, or
     * 2) 'B' is template and 'A' has at least one component more than 'B'
     *    and first N components of 'A' = all components of 'B', or
     * 3) 'B' is greater version and 'A' is greater than or equal to 'B'.
     *
     * @param version version to be checked.
     * @return true if this version fits to given, false if it is not.
     * @throws IllegalArgumentException if this version is not specific.
     */
    public boolean fits(Version version) throws IllegalArgumentException {
        // Only a specific version can be tested against a requirement.
        if (!isSpecific())
            throw new IllegalArgumentException();

        if (version.isSpecific()) {
            // This goes through compare, so trailing zeros are ignored: "1.2" fits "1.2.0".
            return compare(version, this) == 0;
        } else if (version.type == EMPTY) {
            // An empty requirement is never satisfied.
            return false;
        } else if (version.type == TEMPLATE) {
            // A template needs at least one extra component: "1.2.3" fits "1.2.*", but "1.2" and
            // "1.20" do not.
            if (versionComponent.length <= version.versionComponent.length)
                return false;
            for (int i = 0; i < version.versionComponent.length; i++) {
                if (version.versionComponent[i] != versionComponent[i])
                    return false;
            }
            return true;
        } else { // greater
            int i = 0;
            while (i < version.versionComponent.length
                    && i < versionComponent.length
                    && version.versionComponent[i] == versionComponent[i])
                i++;

            if (i < versionComponent.length) {
                return i >= version.versionComponent.length
                        || version.versionComponent[i] < versionComponent[i];
            } else {
                while (i < version.versionComponent.length
                        && version.versionComponent[i] == 0)
                    i++;
                return i >= version.versionComponent.length;
            }
        }
    }

    /**
     * Only createFromString builds instances, so the pairing of type and components described
     * above always holds.
     */
    private Version(String _versionString,
            int[] _versionComponents,
            byte versionType) {
        versionString = _versionString;
        type = versionType;
        versionComponent = _versionComponents;
    }
}
