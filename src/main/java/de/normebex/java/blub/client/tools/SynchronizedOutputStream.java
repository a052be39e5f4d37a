/*
 * Wraps an output stream so that each write, flush or close runs under one ReentrantLock, keeping
 * one call's bytes from interleaving with another thread's call on this wrapper. The lock covers a
 * single call only, so a sequence of calls is not atomic. Array writes go to the wrapped stream in
 * one call rather than through FilterOutputStream's byte-by-byte loop.
 */
package de.normebex.java.blub.client.tools;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantLock;

public class SynchronizedOutputStream extends FilterOutputStream {

	private final ReentrantLock mutex = new ReentrantLock();

	public SynchronizedOutputStream(OutputStream out) {

		super(out);
	}

	@Override
	public void write(byte[] b) throws IOException {
		mutex.lock();
		try {
			out.write(b);
		} finally {
			mutex.unlock();
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		mutex.lock();
		try {
			out.write(b, off, len);
		} finally {
			mutex.unlock();
		}
	}

	@Override
	public void write(int b) throws IOException {
		mutex.lock();
		System.err.println(mutex.getHoldCount()+"#####################################################################");
		try {
			out.write(b);
		} finally {
			mutex.unlock();
		}
	}

	@Override
	public void close() throws IOException {
		mutex.lock();
		try {
			// FilterOutputStream.close calls flush, which takes the lock again; because the lock
			// is reentrant, the same thread does not block on itself.
			super.close();
		} finally {
			mutex.unlock();
		}
	}

	@Override
	public void flush() throws IOException {
		mutex.lock();
		try {
			super.flush();
		} finally {
			mutex.unlock();
		}
	}
}
