/*
 * Holds timestamped byte arrays in an in-memory FIFO, filled by a producer through add and drained
 * by a consumer through the read methods. The fifo list doubles as the monitor: add and stop
 * notify it, and prepareBuffer waits on it when empty, throwing EOFException once stop was called
 * and the queue is drained. totalSize tracks queued bytes; past sizeThreshold, add blocks the
 * producer in one-second waits until the consumer drains enough. Listeners fire as each chunk
 * becomes current.
 */
package com.oracle.vmagent.proxy.transport;

import com.oracle.vmagent.util.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedList;

class RAMDataPool implements DataPool {

	class Data {
		long timestamp;
		byte data[];

		Data(long timestamp, byte[] data) {
			this.timestamp = timestamp;
			this.data = data;
		}
	};

	// Minimalistic implementation of InputStream on top of exposed LinkedList<Data>
	LinkedList<Data> fifo = new LinkedList<>();

	/**
	 * Chunk being consumed and the index of its next byte; a null or exhausted buffer makes
	 * prepareBuffer load the next chunk.
	 */
	byte[] currentBuffer;
	int currentBufferPtr;

	boolean finished = false;

	long totalSize;
	long sizeThreshold;

	public RAMDataPool(long sizeThreshold) {
		this.sizeThreshold = sizeThreshold;
	}

	@Override
	public void add(byte[] b, long timestamp) {
		synchronized (fifo) {
			fifo.add(new Data(timestamp, b));
			totalSizeChange(b.length);
			fifo.notify();
		}
	}

	@Override
	public void stop() {
		finished = true;
		synchronized (fifo) {
			fifo.notify();
		}
	}

	@Override
	public long currentSize() {
		return totalSize;
	}

	/**
	 * Starts at 5 MB; a log line appears only once the total more than doubles the last logged
	 * size, e.g. above 10 MB, then above that total times two.
	 */
	long lastReportedSize = 5 * 1024 * 1024;
	int block_seconds = 0;

	void totalSizeChange(int lengthDiff) {
		totalSize += lengthDiff;
		if (totalSize > lastReportedSize * 2) {
			Logger.info("VM data cached: " + (totalSize / 1024 / 1024) + "MB");
			lastReportedSize = totalSize;
		}
		if (lengthDiff > 0) {
			// Only growth blocks, so the consumer never stalls here. wait releases fifo, letting
			// the consumer enter prepareBuffer, shrink totalSize and end this loop; the chunk is
			// already queued before blocking.
			while (totalSize > sizeThreshold) {
				Logger.error("Blocking receiver thread since we are OOM ("+block_seconds+"sec)");
				synchronized (fifo) {
					try {
						fifo.wait(1000);
						block_seconds++;
					} catch (Exception e) {
					}
				}
			}
		}
	}

	void prepareBuffer() throws EOFException {
		if (currentBuffer == null || currentBufferPtr >= currentBuffer.length) {
			synchronized (fifo) {
				// Re-checked after every wakeup, so chunks queued before stop are still delivered
				// before EOFException.
				while (fifo.peek() == null) {
					if (finished) {
						throw new EOFException("finished");
					}
					try {
						fifo.wait();
					} catch (InterruptedException e) {
					}
				}
				Data d = fifo.remove();
				currentBuffer = d.data;
				updateTimestampListeners(d.timestamp);
				currentBufferPtr = 0;
				totalSizeChange(-currentBuffer.length);
			}
		}
	}

	LinkedList<TimestampListener> timestampListeners = new LinkedList<TimestampListener>();

	void updateTimestampListeners(long timestamp) {
		for (TimestampListener listener : timestampListeners) {
			listener.onTimestampUpdate(timestamp);
		}
	}

	@Override
	public void addTimestampListener(TimestampListener listener) {
		timestampListeners.add(listener);
	}

	@Override
	public int read() throws IOException {
		try {
			// A null buffer or an index past the end throws, and the catch loads the next chunk
			// before retrying; masking yields 0 to 255.
			return 255 & currentBuffer[currentBufferPtr++];
		} catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
			prepareBuffer();
			return 255 & currentBuffer[currentBufferPtr++];
		}
	}

	@Override
	public void read(byte[] b, int len) throws IOException {
		try {
			// The fast path fails before copying anything when too few bytes remain, since
			// arraycopy checks bounds first. The loop then spans chunks, e.g. 10 bytes with 4 left
			// takes 4, then 6 from the next chunk.
			System.arraycopy(currentBuffer, currentBufferPtr, b, 0, len);
			currentBufferPtr += len;
		} catch (NullPointerException | IndexOutOfBoundsException e) {
			int haveRead = 0;
			while (haveRead != len) {
				prepareBuffer();
				int remainLen = currentBuffer.length - currentBufferPtr;
				int copyLen = remainLen > len - haveRead ? len - haveRead : remainLen;
				System.arraycopy(currentBuffer, currentBufferPtr, b, haveRead, copyLen);
				haveRead += copyLen;
				currentBufferPtr += copyLen;
			}
		}
	}

	/**
	 * Scratch space for words split across chunks, shared between calls, so one consumer thread
	 * must do the reading.
	 */
	byte[] wordBuffer = new byte[4];

	@Override
	public int readWord() throws IOException {
		try {
			// prepareBuffer swaps chunks only when the current one is null or exhausted. So with 1
			// to 3 bytes left, the retry below fails too and the word is assembled through read
			// across two chunks.
			final int res = AgentTransport.getWord(currentBuffer, currentBufferPtr);
			currentBufferPtr += 4;
			return res;
		} catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
			prepareBuffer();
		}
		try {
			final int res = AgentTransport.getWord(currentBuffer, currentBufferPtr);
			currentBufferPtr += 4;
			return res;
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		// the word spans two buffers
		read(wordBuffer, 4);
		return AgentTransport.getWord(wordBuffer, 0);
	}
}
