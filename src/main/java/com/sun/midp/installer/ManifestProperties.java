package com.sun.midp.installer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Specialization of Properties used to represent the properties in
 * a JAR manifest file. Throws an InvalidJadException if the file
 * contains duplicate keys.
 */
public class ManifestProperties extends JadProperties {
    /**
     * Value of <code>remainder</code> indicating that no character
     * is pending.
     */
    protected static final int NO_REMAINDER = -2;

    /**
     * Character already read from the input that belongs to the next
     * line, or NO_REMAINDER if there is none.
     */
    protected int remainder = NO_REMAINDER;


    /**
     * Loads JAR manifest properties from the input stream, and adds them
     * to the list of already loaded properties.
     *
     * @param in input stream to read
     * @param encoding encoding used to translate from the octet
     *                 sequence in inputStream to String.
     *                 If null, UTF-8 encoding is used.
     * @param linesNo number of lines at maximum to read
     */
    @Override
    public void partialLoad(InputStream in, String encoding, int linesNo)
            throws IOException, InvalidJadException {
        // Discards any look-ahead character left from an earlier stream, so it cannot start the
        // first line of this one.
        remainder = NO_REMAINDER;

        super.partialLoad(in, encoding, linesNo);
    }

    /**
     * Reads a single logical line from the input stream, terminated by
     * a line break that is not followed by a space, or by end-of-file.
     * <p>
     * A line break followed by a space is a continuation: the line break
     * and the leading space are dropped and the next line is appended.
     * The characters CR, LF and Ctrl+Z are skipped.
     * 
     * @param reader reader to read from
     *
     * @return a single line of input, or <code>null</code> if end of
     *         file has been reached
     *
     * @exception IOException exception to be rethrown if an I/O error
     *            occurs reading from the input
     */
    @Override
    protected String readLine(Reader reader) throws IOException {
        int ch, last = 0;
        int bufLen;
        int bufLenMax;

        bufLen = 0;
        bufLenMax = lineBuffer.length;

        // A character read ahead by the previous call begins this line.
        if (remainder != NO_REMAINDER) {
            ch = remainder;

            // remainder has been read already, 
            // do not leave the invalid value
            remainder = NO_REMAINDER;
        } else {
            ch = reader.read();
        }

        for (; ch != -1; last = ch, ch = reader.read()) {
            // LF followed by a space is a continuation: the space is dropped and the line goes on.
            // "Name: ab" + CRLF + " cd" reads as "Name: abcd".
            if (last == LF) {
                // a line break not followed by a space ends the line;
                // keep the character for the next line
                if (ch != SP) {
                    // The character after the line break has already been read, so it is kept for
                    // the next call.
                    remainder = ch;
                    break;
                }

                continue;
            } else if (last == CR) {
                // CR followed by a space is also a continuation. CR followed by LF falls through,
                // and the LF is judged on the next character.
                if (ch == SP) {
                    continue;
                }

                if (ch != LF) {
                    // a line break not followed by a space ends the line;
                    // keep the character for the next line
                    remainder = ch;
                    break;
                }
            }

            // Line-break characters themselves never enter the buffer.
            if (ch == CR || ch == LF || ch == EOF) {
                continue;
            }

            // grow buffer by 128 chars until it
            // will fit the whole line
            if (--bufLenMax < 0) {
                char[] newLineBuffer = new char[bufLen + 128];

                bufLenMax = newLineBuffer.length - bufLen - 1;
                System.arraycopy(lineBuffer, 0, newLineBuffer, 0, bufLen);

                lineBuffer = newLineBuffer;
            }

            lineBuffer[bufLen++] = (char)ch;
        }

        if (ch == -1 && bufLen <= 0) {
            return null; // end of file
        }

        return new String(lineBuffer, 0, bufLen);
    }

    /**
     * Checks that every character is an alphanumeric ASCII, or a dash ("-")
     * or an underscore ("_") anywhere but as the first character.
     *
     * @param string key string
     * @return true, if the string consists of valid symbols only,
     *         false otherwise
     */
    @Override
    protected boolean checkKeyChars(String string) {
        char[] chars = string.toCharArray();
        boolean retVal = true;
        int i;
        int charLen = chars.length;
        char c;
        
        for (i = 0; i < charLen && retVal; i++) {
            c = chars[i];
            // Example: "MIDlet-1" and "a_b" pass; "-x", "_x" and "Na me" fail. Unlike JAD keys,
            // only ASCII letters and digits are allowed.
            if ((c >= 'A' && c <= 'Z') ||
                    (c >= 'a' && c <= 'z') ||
                    (c >= '0' && c <= '9') ||
                    (i > 0 && (c == '-' || c == '_'))) {
                continue;
            }
            retVal = false;
        }
        
        return retVal;
    }

    /**
     * Checks all characters of the value to be valid.
     *
     * @param string value string
     * @return true, if the string consists of valid symbols only,
     *         false otherwise
     */
    @Override
    protected boolean checkValueChars(String string) {
    	char[] chars = string.toCharArray();
        boolean retVal = true;

        for (char c : chars) {
            // Only NUL is rejected; tabs and other control characters are kept in manifest values.
            if (c == 0) {
                retVal = false;
                break;
            }
        }

        return retVal;
    }    
}
