/*
 * Writes the payload of every record on its channel to a log file opened in the constructor;
 * headers and open or close events are ignored, and close() closes the file.
 */
package com.oracle.vmagent.proxy;

import com.oracle.vmagent.util.FileLogger;

public class FileWriterRecordHandler implements RecordHandler {
	
	private final FileLogger logger;
	
	public FileWriterRecordHandler(String logDir, String logFile) {
		logger = new FileLogger(logDir, logFile);
		logger.open();
	}

    @Override
    public void handleOpen(int channel, long h) {
    }

    @Override
    public void handleClose(int channel) {
    }

    @Override
    public void close() {
    	logger.close();
    }

    @Override
    public void handleRecord(int channel, byte[] header, byte[] payload) {
    	logger.write(payload, payload.length);
    }

}
