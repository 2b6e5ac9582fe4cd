package com.sun.midp.installer;

/**
 * A simple helper class for get substrings separated by particular
 * delimiter characters.
 *
 */
public class SubstringExtractor {
    /** Input string. */
    private String str;
    /** Delimiter char. */
    private char delim;
    /** Current index in input string. */
    private int curIdx;

    /**
     * Initialize substring extractor object.
     *
     * @param s input string
     * @param delimiter delimiter character
     */
    public SubstringExtractor(String s, char delimiter) {
        /*
         * We add delimiter character at the end of the string to
         * get rid of a special case.
         */
        str = s + delimiter;
        delim = delimiter;
        curIdx = 0;
    }

    /**
     * Get next substring.
     *
     * @return next substring, or null at the end of the string
     */
    public String getNextSubstring() {
        // Thanks to the appended delimiter, "a,,b" yields "a", "", "b" and then null. Empty input
        // yields one "" before null, and every piece is trimmed.
        int delIdx = str.indexOf(delim, curIdx);

        /*
         * We reached the end of the string because
         * there are no more delimiters.
         */
        if (delIdx == -1) {
            return null;
        }

        String retString = str.substring(curIdx, delIdx).trim();
        curIdx = delIdx + 1;
        return retString;
    }

    /**
     * Get next substring that cannot be empty.
     *
     * @return next substring
     * @throws IllegalArgumentException if next substring is empty or
     *         the end of the string is reached
     */
    public String getNextSubstringNonEmpty()
            throws IllegalArgumentException {
        // Fails both for an empty piece, such as the middle of "a,,b", and after the end of the
        // string.
        String tmp = getNextSubstring();

        if (tmp == null || tmp.length() == 0) {
            throw new IllegalArgumentException();
        }

        return tmp;
    }

    /**
     * Tell the user whether we reached the end of the string
     * or not.
     *
     * @return true if it is the end of the string
     *         false if there are some substrings left
     */
    public boolean isEndOfTheString() {
        // Becomes true right after the last piece is returned. For "a,b" that is after "b", before
        // any call returns null.
        return curIdx == str.length();
    }
}
