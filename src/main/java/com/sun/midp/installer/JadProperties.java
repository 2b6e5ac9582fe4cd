package com.sun.midp.installer;

import com.sun.ams.InstallerErrorCodes;
import com.sun.midp.util.Properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Specialization of Properties used to represent the properties 
 * in a JAD file. Allows user to load properties until some limit
 * is reached.
 */
public class JadProperties extends Properties {
    /**
     * Tab character.
     */
    protected static final int HT = 0x09;

    /**
     * Linefeed.
     */
    protected static final int LF = 0x0A;

    /**
     * Carriage return.
     */
    protected static final int CR = 0x0D;

    /**
     * End of file (Ctrl+Z).
     */
    protected static final int EOF = 0x1A;

    /**
     * Space.
     */
    protected static final int SP = 0x20;

    /**
     * Temporary buffer used to hold a line being read
     * from the input. Will be null if there is no input in progress.
     */
    protected char[] lineBuffer = null;

    /**
     * Loads properties from a JAD input stream.
     * If not enough heap is available, may throw an OutOfMemoryError.
     *
     * @param in input stream to read
     * @param encoding encoding used to translate from the octet
     *                 sequence in inputStream to String.
     *                 If null, UTF-8 encoding is used.
     * @exception IOException exception to be rethrown if an I/O error
     *            occurs reading from the input
     * @exception InvalidJadException exception to be rethrown if an invalid
     *            key or value occurs
     */
    public synchronized void load(InputStream in, String encoding)
            throws IOException, InvalidJadException {
        // Integer.MAX_VALUE removes the line limit, so the whole stream is read.
        partialLoad(in, encoding, Integer.MAX_VALUE);
    }

    /**
     * Lines are split at the first occurrence of this separator, so values may contain further
     * colons.
     */
    protected String getSeparator() {
        return ":";
    }

    /**
     * Loads properties from a JAD input stream. No more than
     * <b>noOflines</b> are read. If not enough heap is available, may throw an
     * OutOfMemoryError.
     *
     * @param in input stream to read
     * @param encoding encoding used to translate from the octet
     *                 sequence in inputStream to String.
     *                 If null, UTF-8 encoding is used.
     * @param noOflines number of lines at maximum to read 
     * @exception IOException exception to be rethrown if an I/O error
     *            occurs reading from the input
     * @exception InvalidJadException exception to be rethrown if an invalid
     *            key or value occurs
     */
    public void partialLoad(InputStream in, String encoding, int noOflines)
            throws IOException, InvalidJadException {
        String line, key, value;
        int sep;

        Object keyName = null;
        Object previousKeyName = null;

        InvalidJadException exception = null;
        InputStreamReader jadReader;

        if (encoding == null) {
            jadReader = new InputStreamReader(in, "UTF-8");
        } else {
            jadReader = new InputStreamReader(in, encoding);
        }

        // This is a starting size only. readLine grows the buffer for longer lines and reads it
        // through the field.
        lineBuffer = new char[512];

        // The limit counts every line read, including blank and rejected ones.
        for (int i = 0; i < noOflines; i++) {
            line = readLine(jadReader);
            if (line == null) {
                break;
            }

            // Skip empty or blank lines.
            if (line.trim().length() == 0) {
                continue;
            }

            // The key is not trimmed. "Key : v" keeps the space in the key, and checkKeyChars then
            // rejects it.
            sep = line.indexOf(getSeparator());

            // No separator was found in the line
            if (sep == -1) {
                // A bad line does not stop loading. Later valid lines are still stored, and only
                // the last error recorded is thrown after the loop.
                exception = new InvalidJadException(InstallerErrorCodes.INVALID_KEY, line);
                continue;
            }

            key = line.substring(0, sep);

            // substring never returns null; the key is empty when the line starts with the
            // separator.
            if (key == null || key.length() == 0) {
                exception = new InvalidJadException(InstallerErrorCodes.INVALID_KEY, line);
                continue;
            }

            if (!checkKeyChars(key)) {
                exception = new InvalidJadException(InstallerErrorCodes.INVALID_KEY, line);
                continue;
            }

            // The value is trimmed and may be empty. An empty value passes both checks and is
            // stored.
            value = line.substring(sep + 1, line.length()).trim();

            if (value == null) {
                exception = new InvalidJadException(InstallerErrorCodes.INVALID_VALUE, key);
                continue;
            }
            if (!checkValueChars(value)) {
                exception = new InvalidJadException(InstallerErrorCodes.INVALID_VALUE, key);
                continue;
            }

            // put key, value into the properties list.
            if (!putProperty(key, value)) {
                exception = new InvalidJadException(InstallerErrorCodes.DUPLICATED_KEY, key);
                continue;
            }
        }

        // Null marks that no input is in progress. On this path the buffer is dropped before any
        // error is thrown.
        lineBuffer = null;

        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Loads properties from a JAD input stream.
     * If not enough heap is available, may throw an OutOfMemoryError.
     *
     * @param in input stream to read
     * @exception IOException exception to be rethrown if an I/O error
     *            occurs reading from the input
     * @exception InvalidJadException exception to be rethrown if an invalid
     *            key or value occurs
     */
    public synchronized void load(InputStream in)
            throws IOException, InvalidJadException {

        load(in, null);

    }

    /**
     * Adds the property.
     *
     * @param key property key
     * @param value property value
     * @return true if property has been added successfully,
     *         false, otherwise
     */
    protected boolean putProperty(String key, String value) {
        return (setProperty(key, value) == null);
    }

    /**
     * Reads a single line string from the input stream, terminated by LF
     * or end-of-file. CR and Ctrl+Z characters are skipped. If not enough
     * buffer space is available, tries to expand the lineBuffer until it's
     * successful.
     *
     * @param reader reader to read from
     * @return a single line of input, or <code>null</code> if end of
     *         file has been reached
     *
     * @exception IOException exception to be rethrown if an I/O error
     *            occurs reading from the input
     */
    protected String readLine(Reader reader) throws IOException {
        int ch;
        int bufLen;
        int bufLenMax;

        bufLen = 0;
        bufLenMax = lineBuffer.length;

        for (;;) {
            ch = reader.read();

            // Only LF ends a line. CR and Ctrl+Z are dropped wherever they appear, so a bare CR
            // does not split lines.
            if (ch == -1 || ch == LF) {
                break;
            }

            if (ch != CR && ch != EOF) {
                // grow buffer by 128 chars until it
                // will fit the whole line
                if (--bufLenMax < 0) {
                    char[] newLineBuffer = new char[bufLen + 128];

                    bufLenMax = newLineBuffer.length - bufLen - 1;
                    System.arraycopy(lineBuffer, 0, newLineBuffer, 0, bufLen);

                    lineBuffer = newLineBuffer;
                }

                lineBuffer[bufLen++] = (char) ch;
            }
        }

        // At end of file an empty final line yields null. An empty line in the middle of the file
        // yields "".
        if (ch == -1 && bufLen <= 0) {
            return null; // end of file
        }

        return new String(lineBuffer, 0, bufLen);
    }

    /**
     * Checks all characters of the key to be valid.
     *
     * @param string key string
     * @return true, if the string consists of valid symbols only,
     *         false otherwise
     */
    protected boolean checkKeyChars(String string) {
        for (char c : string.toCharArray()) {
            // Controls, DEL, space, tab and the listed delimiters are rejected. ':' never reaches
            // here because the key ends at the first one. Characters above 127 pass.
            if (c <= 31 || c == 127 || c == '(' || c == ')' || c == '<' || c == '>' ||
                    c == '@' || c == ',' || c == ';' || c == '\'' || c == '"' ||
                    c == '/' || c == '[' || c == ']' || c == '?' || c == '=' ||
                    c == '{' || c == '}' || c == SP || c == HT) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks all characters of the value to be valid.
     *
     * @param string value string
     * @return true, if the string consists of valid symbols only,
     *         false otherwise
     */
    protected boolean checkValueChars(String string) {
        for (char c : string.toCharArray()) {
            // Tab is the only control character allowed in a value.
            if ((c <= 31 || c == 127) && c != HT) {
                return false;
            }
        }

        return true;
    }
}
