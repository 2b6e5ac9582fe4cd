package com.oracle.vmagent.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileLogger {
	/**
	 * File object
	 */
	protected final File file;
	
	/**
	 * File output stream
	 */
	protected FileOutputStream fout;
	
	/**
	 * Buffer
	 */
	protected BufferedOutputStream bout;
	
	/**
	 * Constructor
	 * @param dir - file directory
	 * @param name - file name
	 */
	public FileLogger(String dir, String name){
		file = new File(dir, name);
	}

	/**
	 * Stop logging and releases system resources associated with the logger
	 */
	public void close() {
		// fout is null until open succeeds and again after close, so close does nothing then and
		// may be called twice.
		if(fout == null)
			return;
		try {
			// Closing fout alone would lose whatever is still in bout's buffer.
			bout.flush();
			fout.close();
			fout = null;
		} catch (IOException e) {
			Logger.info("FileLogger close failed " + e.toString());
        }
	}
	
	/**
	 * Initialize resources
	 */
	public void open(){
		try {
			// Truncates an existing file.
			fout = new FileOutputStream(file);
			// 1 MB buffer: output reaches the file only when the buffer fills or on close.
			bout = new BufferedOutputStream(fout, 1024 * 1024);
		} catch (IOException e) {
			Logger.info("FileLogger init failed " + e.toString());
		}
		
	}
	
	/**
	 * Write data into buffer
	 * @param b - source
	 * @param count - items count
	 */
	public void write(byte[] b, int count){
		if(fout == null)
			return;
		try {
			bout.write(b, 0, count);
		} catch (IOException e) {
        	Logger.info(e.toString());
        }
	}
	
	/**
	 * Write data into buffer
	 * @param b
	 */
	public void write(int b){
		if(fout == null)
			return;
		try {
			bout.write(b);
        } catch (IOException e) {
        	Logger.info(e.toString());
        }
	}
	
	/**
	 * Write string into buffer
	 * @param s
	 */
	public void write(String s){
		if(fout == null)
			return;
		try {
			// Each string becomes one line, encoded with the platform default charset.
			s += "\n";
			bout.write(s.getBytes());
        } catch (IOException e) {
        	Logger.info(e.toString());
        }
	}

}
