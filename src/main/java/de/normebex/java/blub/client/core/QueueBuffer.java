/*
 * A fixed-size ring buffer of data items: writers append at the tail, readers take from the head,
 * and when it is full the oldest item is overwritten. Both methods that move head or tail lock the
 * slot array, which serves as the shared monitor.
 */
package de.normebex.java.blub.client.core;

import de.normebex.java.blub.client.model.IWritableData;

public class QueueBuffer {

	private final IWritableData[] mValues;

	private volatile int mTail = 0;
	private volatile int mHead = 0;

	private volatile int mElements = 0;

	public QueueBuffer(int capacity) {
		mValues = new IWritableData[capacity];
	}

	public IWritableData showCurrentElement() {
		// The same lock as the writers, so head and its slot are read together.
		synchronized (mValues) {
			return mValues[mHead];
		}
	}

	public IWritableData getCurrentElement() {
		IWritableData val = null;
		
		synchronized (mValues) {
			val = mValues[mHead];
			// The slot is cleared so isEmpty, which scans slots rather than the counter, sees it
			// as free.
			mValues[mHead] = null;
			mElements--;

			mHead = (mHead + 1) % mValues.length;
		}
		return val;
	}

	public void addElement(IWritableData element) {
		synchronized (mValues) {
			mValues[mTail] = element;
			mTail = (mTail + 1) % mValues.length;
			mElements++;

			// buffer full: drop the oldest element
			if (mElements > mValues.length) {
				mHead = (mHead + 1) % mValues.length;
				mElements--;
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i <= (mValues.length - 1); i++) {
			sb.append("[" + mValues[i] + "]");
		}

		return sb.toString();
	}

	public boolean isEmpty() {
		boolean empty = true;

		for (int i = 0; i < mValues.length; i++) {
			if (mValues[i] != null) {
				empty = false;
				break;
			}
			empty = true;
		}

		return empty;
	}

	public int getCapacity() {
		return mValues.length;
	}
}
