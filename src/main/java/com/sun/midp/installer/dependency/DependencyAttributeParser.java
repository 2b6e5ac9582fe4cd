/*
 * Splits a dependency attribute on ';' into type, level, name, vendor and version fields and
 * converts them into a DependencyInfo. The field rules depend on the type: a service must end with
 * two empty fields, a standard dependency may have an empty vendor, and the other types need a
 * non-empty vendor. In every case a trailing extra field is rejected. For example
 * "liblet;required;Lib;Vendor;1.2+" yields a required LIBlet dependency on Lib from Vendor with a
 * version of 1.2 or greater.
 */
package com.sun.midp.installer.dependency;

import com.sun.midp.installer.SubstringExtractor;
import com.sun.midp.installer.Version;

class DependencyAttributeParser {

    static DependencyInfo parseDependencyAttr(String depAttr)
            throws IllegalArgumentException {
        SubstringExtractor extractor = new SubstringExtractor(depAttr, ';');

        // The fixed order matters: type must be known first because it decides how the vendor and
        // version fields are read.
        int type = parseTypeSubstring(extractor.getNextSubstringNonEmpty());
        boolean isRequired = parseLevelSubstring(extractor.getNextSubstringNonEmpty());
        String name = extractor.getNextSubstringNonEmpty();
        String vendor = null;
        Version version = null;
        if (type == Dependency.TYPE_SERVICE) {
            // service dependency does not have vendor & version
            // but such attributes might be provided as empty strings
            for (int i = 0; i < 2; i++){
                String attr = extractor.getNextSubstring();
                // A null result means the field was absent, and a non-empty one carries a value a
                // service may not have, so both are rejected.
                if (attr == null || !(attr.length() == 0))
                    throw new IllegalArgumentException();
            }
        } else {
            if (type == Dependency.TYPE_STANDARD) {
                // standard dep. could have empty vendor attr.
                vendor = extractor.getNextSubstring();
            } else {
                // LIBlet and proprietary dependencies are identified by name plus vendor, so here
                // the vendor must not be blank.
                vendor = extractor.getNextSubstringNonEmpty();
            }
            // A blank version field becomes an empty Version rather than an error; a version that
            // is present but malformed makes Version.createFromString throw
            // IllegalArgumentException.
            version = parseVersionSubstring(extractor.getNextSubstring());
        }

        // Rejects anything after the version field, such as a sixth field.
        if (!extractor.isEndOfTheString())
            throw new IllegalArgumentException();
        return new DependencyInfo(type, isRequired, name, vendor, version);
    }

    private static int parseTypeSubstring(String typeSubstr)
            throws IllegalArgumentException {
            // get type
            int type;
            // Matching uses String.equals, so the tokens are case-sensitive and surrounding spaces
            // are not tolerated.
            if (typeSubstr.equals(DependencyInfo.TYPE_STANDARD_STR))
                type = Dependency.TYPE_STANDARD;
            else if (typeSubstr.equals(DependencyInfo.TYPE_LIBLET_STR))
                type = Dependency.TYPE_LIBLET;
            else if (typeSubstr.equals(DependencyInfo.TYPE_SERVICE_STR))
                type = Dependency.TYPE_SERVICE;
            else if (typeSubstr.equals(DependencyInfo.TYPE_PROPRIETARY_STR))
                type = Dependency.TYPE_PROPRIETARY;
            else {
                throw new IllegalArgumentException();
            }
            return type;
    }

    private static boolean parseLevelSubstring(String levelSubstr)
            throws IllegalArgumentException {
        // get level
        boolean isRequired;
        // Any level other than the two exact tokens is rejected rather than defaulting to
        // optional.
        if (levelSubstr.equals(DependencyInfo.LEVEL_REQUIRED_STR))
            isRequired = true;
        else if (levelSubstr.equals(DependencyInfo.LEVEL_OPTIONAL_STR))
            isRequired = false;
        else {
            throw new IllegalArgumentException();
        }
        return isRequired;
    }

    private static Version parseVersionSubstring(String versionSubstr)
            throws IllegalArgumentException {
        return Version.createFromString(versionSubstr);
    }
}
