/*
 * Core that reads sensor and location inputs on their own threads and groups sensor records by MAC
 * into detection lists, writing a start package for each new list and an end package when it
 * closes. The location thread keeps the current position, and sensor records are dropped until the
 * first position has arrived. A list closes when the TIME gap to its last record exceeds deltaTime
 * or, through a timer, when it got nothing for deltaTime of wall-clock time. Sensor threads, the
 * location thread and the timer all lock on detections, and run blocks until every input thread
 * has ended.
 */
package de.normebex.java.blub.client.core.impl.bam1;

import de.normebex.java.blub.client.Main;
import de.normebex.java.blub.client.model.ICore;
import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IWritableData;
import de.normebex.java.blub.client.model.InternalValue;
import de.normebex.java.blub.client.model.impl.DataInputStream;
import de.normebex.java.blub.client.tools.DebugLog;
import de.normebex.java.blub.client.tools.HashTable_Long_Genric;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class BAM1 implements ICore {
	/**
	 * Last known position, written by the location thread and copied into each start package, both
	 * under the detections lock.
	 */
	private int latitude_e6, longitude_e6;

	private static class DetectionList extends ArrayList<IData> {
		/**
		 * Wall-clock time of the latest add, checked by the timer to find idle lists.
		 */
		public long lastAdd = 0L;

		@Override
		public boolean add(IData e) {
			lastAdd = System.currentTimeMillis();
			return super.add(e);
		}

	}

	private final ArrayList<DataInputStream> inputs = new ArrayList<DataInputStream>();

	private final ArrayList<BAM1BinaryOutputStream> outputs = new ArrayList<BAM1BinaryOutputStream>();

	private final HashTable_Long_Genric<DetectionList> detections = new HashTable_Long_Genric<DetectionList>();

	/**
	 * Volatile because sensor threads read it before taking the lock; once true it stays true.
	 */
	private volatile boolean hasFix = false;

	/**
	 * Used as the timer period in milliseconds and as the largest allowed gap, both between TIME
	 * values of consecutive records and since a list's last add.
	 */
	final long deltaTime = 1000;

	public void run() {
		// periodically closes detection lists that received nothing for deltaTime
		new Timer(true).schedule(new TimerTask() {

			@Override
			public void run() {
				synchronized (detections) {
					DetectionList macList = null;
					BAM1BinaryOutputStream os = null;

					for (Iterator<DetectionList> it = detections.iterator(); it.hasNext();) {
						macList = it.next();

						final long currentTime = System.currentTimeMillis();
						// E.g. lastAdd at 10000 and now 11500: the gap of 1500 exceeds 1000, so
						// each output gets an end package and the list is removed; the next record
						// for that MAC starts a new list.
						if (deltaTime < (currentTime - macList.lastAdd)) {
							os = null;
							// i advances only after a successful write; a failing output is
							// removed and the next one slides into index i. If all outputs fail,
							// this tick ends and the list stays.
							for (int i = 0; i < outputs.size();) {
								os = outputs.get(i);
								try {
									os.writeEndPackage(macList);
									i++;
								} catch (IOException e) {
									outputs.remove(i);
									if (outputs.isEmpty()) {
										return;
									}
								}
							}
							it.remove();
						}
					}
				}

			}
		}, 0, deltaTime);

		ArrayList<Thread> threadList = new ArrayList<Thread>();

		for (final DataInputStream dis : inputs) {
			// Inputs of any other type get no thread and are never read.
			if (dis.DATA_TYPE == IData.Type.SENSOR) {
				Thread t = new Thread() {
					private final boolean verbose = Main.isVerbose();

					@Override
					public void run() {
						BAM1BinaryOutputStream os = null;

						for (int i;;) {
							IWritableData reuse = dis.readData(null);

							// A null read with the stream no longer available marks its end: the
							// input is closed and this thread finishes.
							if (reuse == null && !dis.isAvailable()) {
								try {
									dis.close();
								} catch (IOException e1) {
								}
								return;
							}

							// Without a fix the record is discarded and not added to any list.
							if (hasFix) {
								try {
									final long mac = reuse.getLong(InternalValue.MAC);
									synchronized (detections) {

										DetectionList macList = detections.get(mac);

										if (macList == null) {
											macList = new DetectionList();
											detections.put(mac, macList);
										}

										if (!macList.isEmpty()) {
											long currentDetection = reuse.getLong(InternalValue.TIME);
											long previousDetection = macList.get(macList.size() - 1).getLong(
													InternalValue.TIME);

											// E.g. previous TIME 5000 and current 6200: the gap of
											// 1200 exceeds 1000, so the old list is ended and
											// cleared, and the current record opens a new package
											// below.
											if (deltaTime < (currentDetection - previousDetection)) {
												os = null;
												for (i = 0; i < outputs.size();) {
													os = outputs.get(i);
													try {
														os.writeEndPackage(macList);
														i++;
													} catch (IOException e1) {
														outputs.remove(i);
														if (outputs.isEmpty()) {
															dis.close();
															return;
														}
													}
												}
												macList.clear();
											}
										}
										// True both for a new list and for one just cleared above.
										if (macList.isEmpty()) {
											os = null;
											for (i = 0; i < outputs.size();) {
												os = outputs.get(i);
												try {
													os.writeStartPackage(latitude_e6, longitude_e6, reuse);
													i++;
												} catch (IOException e1) {
													e1.printStackTrace();
													outputs.remove(i);
													if (outputs.isEmpty()) {
														// Ends this sensor thread, closing its input, once
														// every output has failed.
														dis.close();
														return;
													}
												}
											}
										}
										macList.add(reuse);
									}
								} catch (Exception e1) {
									DebugLog.printError(e1, verbose);
								}
							}

						}
					}
				};
				threadList.add(t);
				t.start();
			} else if (dis.DATA_TYPE == IData.Type.LOCATION) {
				Thread t = new Thread() {
					@Override
					public void run() {
						while (true) {
							final IWritableData reuse = dis.readData(null);

							if (reuse == null && !dis.isAvailable()) {
								try {
									dis.close();
								} catch (IOException e1) {
								}
								return;
							}
							// A null read while the stream is still available is skipped.
							if (reuse == null) {
								continue;
							}

							// If either field is missing, both values are restored so no
							// half-updated position remains. The lock of the sensor threads keeps
							// a start package from reading a half-updated position.
							synchronized (detections) {
								int old_lat = latitude_e6, old_lon = longitude_e6;
								try {
									latitude_e6 = reuse.getInt(InternalValue.LATITUDE_E6);
									longitude_e6 = reuse.getInt(InternalValue.LONGITUDE_E6);
									hasFix = true;
								} catch (NoSuchFieldException e) {
									latitude_e6 = old_lat;
									longitude_e6 = old_lon;
									e.printStackTrace();
								}
							}

						}
					}
				};
				threadList.add(t);
				t.start();
			}
		}

		// Joining each thread makes run return only after all input threads have ended.
		Thread[] threads = threadList.toArray(new Thread[threadList.size()]);
		for (int i = 0; i < threads.length; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Array-backed stack that grows by GROW_FACTOR up to MAX_CAPACITY; push returns null once it
	 * is full at the maximum.
	 */
	private static class DataStack {
		private final int MAX_CAPACITY;
		private final float GROW_FACTOR;

		private IWritableData stack[];
		private int size, capacity;

		public DataStack(int capacity, int maxCapacity, float growFactor) {
			this.MAX_CAPACITY = maxCapacity;
			this.GROW_FACTOR = growFactor;

			this.stack = new IWritableData[capacity];
			this.capacity = capacity;
		}

		public int size() {
			return this.size;
		}

		public int capacity() {
			return this.stack.length;
		}

		public void clear() {
			size = 0;
		}

		public boolean empty() {
			if (size == 0) {
				return true;
			}

			return false;
		}

		public IWritableData peek() {
			return stack[this.size - 1];
		}

		public synchronized IWritableData pop() {
			if (this.size == 0) {
				return null;
			}

			return stack[this.size-- - 1];
		}

		public synchronized IWritableData push(IWritableData d) {
			if (this.size == this.capacity && !grow()) {
				return null;
			}

			stack[this.size++] = d;

			return d;
		}

		private boolean grow() {
			if (this.capacity == MAX_CAPACITY) {
				return false;
			}

			// E.g. capacity 10, factor 1.5 and maximum 12: 15 is capped to 12, and a later grow
			// returns false.
			int newCapacity = (int) (this.capacity * GROW_FACTOR);
			if (newCapacity >= MAX_CAPACITY) {
				newCapacity = MAX_CAPACITY;
			}

			this.stack = Arrays.copyOf(this.stack, newCapacity);
			this.capacity = newCapacity;

			return true;
		}

		public String toString() {
			return String.format("DataStack(%d/%d) %s", this.size, this.capacity, Arrays.toString(this.stack));
		}
	}

	@Override
	public void addInputStream(DataInputStream is) {
		inputs.add(is);
	}

	@Override
	public void addOutputStream(OutputStream os) {
		this.outputs.add(new BAM1BinaryOutputStream(os, false));
	}

	@Override
	public void setProperties(Properties p) {
		// No props
	}

	@Override
	public Properties getProperties() {
		// A new, empty set on each call, so the verbose properties table is empty for this core.
		return new Properties();
	}

}
