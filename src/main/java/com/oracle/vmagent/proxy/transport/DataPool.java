/*
 * Buffers timestamped byte chunks from a producer and hands them to a consumer as single bytes,
 * byte runs or 4-byte words, reporting each chunk's timestamp to listeners.
 */
package com.oracle.vmagent.proxy.transport;

import java.io.IOException;

interface DataPool {

	void add(byte[] bytes, long timestamp);

	int read() throws IOException;

	void read(byte[] buffer, int len) throws IOException;

	int readWord() throws IOException;

	void addTimestampListener(TimestampListener listener);

	void stop();

	long currentSize();
}
