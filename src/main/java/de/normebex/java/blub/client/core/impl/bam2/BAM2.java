/*
 * Fans sensor detections out to every registered output, tagging each with the latest known
 * position and motion. run() starts one thread per input stream, picked by the stream's DATA_TYPE,
 * and then joins them all. LOCATION threads replace the shared volatile fix and motion arrays.
 * SENSOR threads read those values and write one field map per detection to each output, dropping
 * any output whose write throws IOException. Streams and properties are meant to be set before
 * run(), which reads device_id and the input list once at start.
 */
package de.normebex.java.blub.client.core.impl.bam2;

import de.normebex.java.blub.client.Main;
import de.normebex.java.blub.client.core.impl.bam.GeneralPurposeProtocolOS;
import de.normebex.java.blub.client.model.ICore;
import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IWritableData;
import de.normebex.java.blub.client.model.InternalValue;
import de.normebex.java.blub.client.model.impl.DataInputStream;
import de.normebex.java.blub.client.tools.DebugLog;
import de.normebex.java.blub.client.tools.Tools;

import java.awt.Point;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

/**
 * This class implements the BlueAir Multiplexer 2 thread which serializes the input
  * data stream(s) into a general purpose output stream.
 */
public class BAM2 implements ICore {

	private Properties properties;

	/**
	 * Each is replaced with a new object rather than mutated, so a reader that copies the
	 * reference sees a whole x/y pair or a whole velocity/bearing pair.
	 */
	private volatile Point _geopoint_e6;
	private volatile float []_motion;

	private final ArrayList<DataInputStream> inputs;
	/**
	 * Shared by all sensor threads, which walk and prune it only under its own lock;
	 * addOutputStream adds without that lock.
	 */
	private final ArrayList<GeneralPurposeProtocolOS> outputs;

	private String device_id;

	/**
	 * Constructs a new instance of {@code BAM2} with empty properties
	 * and without input or output streams.
	 */
	public BAM2() {
		this.properties = new Properties();
		this._geopoint_e6 = new Point();
		this._motion = new float[2];

		this.inputs = new ArrayList<DataInputStream>();
		this.outputs = new ArrayList<GeneralPurposeProtocolOS>();

	}


	/**
	 * This method starts one thread per input stream which processes
	 * the incoming data packages, and waits until all of them have finished.
	 *
	 * @see Thread
	 */
	@Override
	public void run() {

		// Read once here and captured by the sensor threads for every package they write.
		device_id = this.properties.getProperty("device_id", "unkown_id");
		ArrayList<Thread> threadList = new ArrayList<Thread>();

		//Start input threads
		for (DataInputStream dis: this.inputs) {

			if (dis.DATA_TYPE == IData.Type.SENSOR) {

				Thread t = new Thread() {

					private final boolean verbose = Main.isVerbose();

					@Override
					public void run() {

						for (;;) {
							// Reading null while the stream is still available falls through; the
							// null then fails at the getLong below and is logged by the outer
							// catch.
							final IWritableData reuse = dis.readData(null);

							if (reuse == null && dis.isAvailable() == false) {
								try {
									dis.close();
								} catch (IOException ioe) {

								}
								return;
							}

							try {

							long mac = reuse.getLong(InternalValue.MAC);

							GeneralPurposeProtocolOS os = null;
							// i only advances after a successful write. After a removal, the next
							// output has moved into index i. All sensor threads share the outputs,
							// so the list is walked and pruned under its lock.
							synchronized (outputs) {
								for (int i=0; i<outputs.size(); ) {

									os = outputs.get(i);
									try {
										os.writePackage(
												new HashMap<String, Object>() {

													{
													     this.put(InternalValue.ID.NAME, device_id);
													     this.put("SENSOR_TYPE", 1);
													     this.put("SENSOR_MODE", 1);
													     this.put("DATA_TYPE", 0);

													     this.put(InternalValue.BT_CLASS.NAME, reuse.getInt(InternalValue.BT_CLASS));
													     // The UAP is the MAC shifted right by 24 bits,
													     // leaving its upper bits.
													     this.put(InternalValue.MAC_UAP.NAME, (int)(mac >> 24));
													     int mac_lap = ((int)mac) & 0x00ffffff;
													     // The hash covers the low 24 bits as three bytes,
													     // high byte first; for a LAP of 0x123456 the input
													     // is {0x12, 0x34, 0x56}, giving "MD5:" plus the hex
													     // digest.
													     this.put(InternalValue.MAC_LAP_HASH.NAME, "MD5:"+new String(Tools.toHexSequence(Tools.hash("MD5", new byte[]{(byte)(mac_lap >> 16), (byte)(mac_lap >> 8), (byte)mac_lap}))));
													     this.put(InternalValue.TIME.NAME, reuse.getLong(InternalValue.TIME));

													     // Each volatile is read once into a local, so
													     // latitude and longitude come from one fix. Fix and
													     // motion may still come from different location
													     // updates.
													     Point fix = _geopoint_e6;
													     float []motion = _motion;
													     this.put(InternalValue.LATITUDE_E6.NAME, fix.x);
													     this.put(InternalValue.LONGITUDE_E6.NAME, fix.y);
													     this.put(InternalValue.VELOCITY.NAME, motion[0]);
													     this.put(InternalValue.BEARING.NAME, motion[1]);
												     }
											     }
											);
										i++;

									} catch (IOException ioe) {

										ioe.printStackTrace();
										outputs.remove(i); //transmission error -> remove this output
										// When the last output is removed, this thread closes its input
										// stream and returns.
										if (outputs.isEmpty()) {
											dis.close();
											return;
										}
									}
								}
							}
							} catch (Exception e) {

								DebugLog.printError(e, verbose);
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

						for (;;) {
							IWritableData reuse = dis.readData(null);
							if (reuse == null && dis.isAvailable() == false) {
								try {
									dis.close();
								} catch (IOException ioe) {

								}
								return;
							}
							// A null read while the stream is still available is skipped.
							if (reuse == null)
								continue;

							Point old_fix = _geopoint_e6;
							float []old_motion = _motion;
							try {
								Point newFix = new Point(
										reuse.getInt(InternalValue.LATITUDE_E6),
										reuse.getInt(InternalValue.LONGITUDE_E6));
								_geopoint_e6 = newFix;
								// Velocity and bearing are read as ints and stored as floats in a
								// two-element array: index 0 is velocity, index 1 is bearing.
								float []newMotion = new float[]{reuse.getInt(InternalValue.VELOCITY), reuse.getInt(InternalValue.BEARING)};
								_motion = newMotion;

							} catch (NoSuchFieldException nsfe) {

								nsfe.printStackTrace();
								// The fix may already have been replaced when the motion lookup
								// fails, so both are put back to keep them from the same earlier
								// read.
								_geopoint_e6 = old_fix;
								_motion = old_motion;
							}
						}

					}

				};
				threadList.add(t);
				t.start();
			}

		}

		Thread []threads = new Thread[threadList.size()];
		threads = threadList.toArray(threads);

		// Threads are joined in start order; an interrupt during one join is printed and the loop
		// goes on to the next thread.
		for (int i=0; i<threads.length; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException eie) {
				eie.printStackTrace();
			}
		}


	}

	@Override
	public void addInputStream(DataInputStream is) {
		this.inputs.add(is);
	}


	@Override
	public void addOutputStream(final OutputStream os) {

	    	this.outputs.add(new GeneralPurposeProtocolOS(os));
	}

	/**
	 * Holds items in an array stack that grows on demand up to a fixed maximum. Only push and pop
	 * are synchronized.
	 */
	private static class DataStack {

		private final int MAX_CAPACITY;
		private final float GROW_FACTOR;

		private IWritableData []stack;
		private int size;
		private int capacity;

		public DataStack(final int capacity, final int maxCapacity, final float growFactor) {

			MAX_CAPACITY = maxCapacity;
			GROW_FACTOR = growFactor;
			stack = new IWritableData[capacity];
			this.capacity = capacity;
		}

		public int size() {
			return size;
		}

		public int capacity() {
			return stack.length;
		}

		public void clear() {
			size = 0;
		}

		public boolean empty() {
			if (size == 0)
				return true;
			return false;
		}

		public IWritableData peek() {
			return stack[size-1];
		}

		/**
		 * Returns null on empty instead of throwing.
		 */
		public synchronized IWritableData pop() {
			if (this.size == 0)
				return null;

			return stack[--this.size];
		}

		/**
		 * Returns null when the stack is full and already at MAX_CAPACITY, otherwise the pushed
		 * item.
		 */
		public synchronized IWritableData push(final IWritableData data) {
			if (this.size == this.capacity && !this.grow())
				return null;

			stack[this.size++] = data;
			return data;
		}

		/**
		 * For example, capacity 10 with factor 1.5 grows to 15; with a maximum of 20 the next step
		 * would be 22 and is capped to 20, after which grow returns false.
		 */
		private boolean grow() {
			if (this.capacity == MAX_CAPACITY)
				return false;

			int newCapacity = (int)(this.capacity*GROW_FACTOR);
			if (newCapacity >= MAX_CAPACITY)
				newCapacity = MAX_CAPACITY;

			this.stack = Arrays.copyOf(this.stack, newCapacity);
			this.capacity = newCapacity;

			return true;
		}

		@Override
		public String toString() {
			return String.format("DataStack(%d/%d) %s", this.size, this.capacity, Arrays.toString(this.stack));
		}

	}


	@Override
	public void setProperties(Properties prop) {
		this.properties = prop;
	}


	@Override
	public Properties getProperties() {
		return this.properties;
	}

}
