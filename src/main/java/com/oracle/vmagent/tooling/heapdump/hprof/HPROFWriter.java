package com.oracle.vmagent.tooling.heapdump.hprof;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes an HPROF file through a RandomAccessFile so record lengths can be patched in place. Only
 * one record may be open at a time.
 */
public class HPROFWriter {
    private long startTime;
    private long recordDataPos = -1;
    private RandomAccessFile out;

    public static final int  HPROF_ID_SIZE           = 4;
    public static final String HPROF_VERSION = "JAVA PROFILE 1.0.1";
    public static final int  HPROF_UTF8				= 0x01;
    public static final int  HPROF_LOAD_CLASS			= 0x02;
    public static final int  HPROF_HEAP_DUMP			= 0x0c;
    public static final int  HPROF_GC_ROOT_UNKNOWN	= 0xff;
    public static final int  HPROF_GC_ROOT_STICKY_CLASS = 0x05;
    public static final int  HPROF_GC_CLASS_DUMP		= 0x20;
    public static final int  HPROF_GC_INSTANCE_DUMP	= 0x21;
    public static final int  HPROF_GC_OBJ_ARRAY_DUMP	= 0x22;
    public static final int  HPROF_GC_PRIM_ARRAY_DUMP	= 0x23;
	public static final int  HPROF_CONTROL_SETTINGS	= 0x0e;

    /**
     * Creates new HPROF_Writer at the specified file.
     * Existing file overwritten.
     */
    public HPROFWriter(File file) throws IOException {
        out = new RandomAccessFile(file, "rw");
        // Truncates any existing content, since "rw" alone would leave old bytes past the new end.
        out.setLength(0);
    }

    /**
     * Finalizes writing and closes the file.
     */
    public void close() throws IOException {
		out.close();
    }

    /**
     * Writes 1-byte unsigned value.
     */
    public void write_u1(int value) throws IOException {
    	out.writeByte(value);
    }

    /**
     * Writes 2-byte unsigned value
     */
    public void write_u2(int value) throws IOException {
		out.writeShort(value);
    }

    /**
     * Writes 4-byte unsigned value
     */
    public void write_u4(int value) throws IOException {
		out.writeInt(value);
    }

    /**
     * Writes 8-byte unsigned value
     */
    public void write_u8(long value) throws IOException { 
		out.writeLong(value);
    }

    /**
     * Writes zero-terminated string (ASCII)
     */
    public void write_nts(String string) throws IOException {
		// The version string is written as ASCII followed by a zero byte, so the header starts
		// with a null-terminated identifier.
		out.write(string.getBytes("US-ASCII"));
		out.write(0);
    }

    /**
     * Writes UTF-8 string w/o zero terminator
     */
    public void write_utf8(String string) throws IOException {
		out.write(string.getBytes("UTF-8"));
    }

    /**
     * Writes binary data
     */
    public void write_data(byte[] data) throws IOException {
		out.write(data);
    }

    /**
     * Writes reference to object data
     */
    public void write_id(int id) throws IOException {
		write_u4(id); // now supports only 4-bytes references
    }

    /**
     * Writes hprof file header
     */
    public void write_header() throws IOException {
        // Record timestamps are measured from this value, so write_header must run before
        // start_record.
        startTime = System.currentTimeMillis();
        write_nts(HPROF_VERSION);
        // Must agree with write_id, which always writes four bytes.
        write_u4(HPROF_ID_SIZE);
        write_u8(startTime); // big endian
    }

    /**
     * Advances by size bytes by writing one zero at the last position; the skipped bytes read as
     * zero only when this extends the file.
     */
    public void write_padding(int size) throws IOException {
    	if (size == 0) return;
    	if (size < 0) throw new IllegalArgumentException("Invalid padding size");
    	
    	long pos = out.getFilePointer();
    	// For size 3 at position 100 this seeks to 102 and writes there, leaving the pointer at
    	// 103.
    	out.seek(pos + size - 1);
    	out.write(0);
    }

    /// Records
    public void start_record(int tag) throws IOException {
    	if (recordDataPos != -1) {
    		throw new IllegalStateException("HPROF record is started already");
    	}

        // Milliseconds since the header; the cast wraps after about 24 days.
        int time_diff_from_start = (int)(System.currentTimeMillis() - startTime);
        write_u1(tag);
        write_u4(time_diff_from_start); // milliseconds from start
        // end_record seeks back exactly 4 bytes before recordDataPos to fill in this slot.
        write_u4(0); // record data length placeholder, will be overwritten at end of record
        // -1 marks that no record is open; any other value is the offset of the first data byte.
        recordDataPos = out.getFilePointer();
    }

    public void end_record() throws IOException {
        if (recordDataPos < 0) {
        	throw new IllegalStateException("HPROF record is not started");
        }

        long pos = out.getFilePointer();

        if (pos < recordDataPos) {
        	throw new IllegalStateException("HPROF record length < 0");
        }
        
        // The length slot sits directly before the data, so it is rewritten here and the pointer
        // then returns to the end.
        out.seek(recordDataPos - 4);
        // Lengths above Integer.MAX_VALUE are truncated by this cast.
        out.writeInt((int)(pos - recordDataPos));
        // readjust file pointer to the end
        out.seek(pos);

        recordDataPos = -1;
    }
}
