/*
 * Turns MAC-tagged sensor readings into start and end packages for a stationary device. Each
 * non-location sensor input gets its own thread that groups readings by MAC into runs: it sends a
 * start package to every output when a run opens, and an end package built by buildEndPackage when
 * a TIME gap longer than deltaTime closes it. A location input thread keeps the latest fix and
 * motion in volatile fields that start packages read, and sensor readings are dropped until a
 * first fix arrives. A daemon timer also closes runs that have been idle on the wall clock for
 * more than deltaTime. During run, the detection map and output list are touched only while
 * holding the lock on detections.
 */
package de.normebex.java.blub.client.core.impl.bam;

import de.normebex.java.blub.client.Main;
import de.normebex.java.blub.client.model.ICore;
import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IWritableData;
import de.normebex.java.blub.client.model.InternalValue;
import de.normebex.java.blub.client.model.impl.DataInputStream;
import de.normebex.java.blub.client.tools.DebugLog;
import de.normebex.java.blub.client.tools.HashTable_Long_Genric;
import de.normebex.java.blub.client.tools.Tools;

import java.awt.Point;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class BAM_Stationary_Mode implements ICore {
	/**
	 * One MAC's open run of readings; the timer reads lastAdd to find idle runs and copies
	 * SENSOR_TYPE_CODE into their end packages.
	 */
	private static class DetectionList extends ArrayList<IData> {
		public final int SENSOR_TYPE_CODE;
		public long lastAdd = 0;

		public DetectionList(int sensorType_int) {
			SENSOR_TYPE_CODE = sensorType_int;
		}

		public int getTypeCode() {
			return SENSOR_TYPE_CODE;
		}

		@Override
		public boolean add(IData e) {
			// Wall-clock time, not the reading's TIME, so the timer measures idleness in real
			// time.
			lastAdd = System.currentTimeMillis();
			return super.add(e);
		}
	}

	private Properties properties = new Properties();
	/**
	 * x is latitude and y is longitude, both times one million; the field is replaced with a new
	 * Point, never mutated, so one read yields a matching pair.
	 */
	private volatile Point _geopoint_e6 = new Point();
	/**
	 * Holds velocity then bearing, replaced as a whole array like the fix.
	 */
	private volatile float[] _motion = new float[2];
	private final ArrayList<DataInputStream> inputs = new ArrayList<>();
	private final ArrayList<GeneralPurposeProtocolOS> outputs = new ArrayList<>();
	private String device_id;
	/**
	 * Keyed by the full MAC as a long; each entry is one open run, guarded by this map's own
	 * monitor.
	 */
	private final HashTable_Long_Genric<DetectionList> detections = new HashTable_Long_Genric<>();
	/**
	 * Until the first fix, sensor readings are skipped entirely rather than buffered.
	 */
	private volatile boolean hasFix = false;
	/**
	 * Gap limit in ms for both TIME gaps and wall-clock idleness, and also the timer period, so it
	 * must be positive because Timer.schedule rejects a period of zero or less.
	 */
	final long deltaTime;

	public BAM_Stationary_Mode(int delta_stop_ms) {
		this.deltaTime = delta_stop_ms;
	}

	@Override
	public void run() {
		// Read once here, so properties replaced later do not change the id used in packages.
		device_id = properties.getProperty("device_id", "unkown_id");

		// Daemon timer, so it does not keep the JVM alive once the input threads end; the first
		// tick runs at once.
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (detections) {
					DetectionList macList = null;
					for (Iterator<DetectionList> it = detections.iterator(); it.hasNext();) {
						macList = it.next();
						final long currentTime = System.currentTimeMillis();

						// Example: deltaTime 5000 and the last add 12000 ms ago gives 12000 >
						// 5000, so the run is closed.
						if (deltaTime < (currentTime - macList.lastAdd)) {
							// stoppage type 1 | detected if a detection of a
							// mac address is older than the deltaTime
							GeneralPurposeProtocolOS os = null;
							// i advances only on success; after a removal the same index already
							// holds the next output.
							for (int i = 0; i < outputs.size();) {
								os = outputs.get(i);
								try {
									os.writePackage(buildEndPackage(macList.getTypeCode(), macList));
									i++;
								} catch (IOException e) {
									outputs.remove(i);
									// With no outputs left this tick ends and the current list
									// stays in the map.
									if (outputs.isEmpty())
										return;
								} catch (NoSuchFieldException e) {
									e.printStackTrace();
								}
							}
							// Dropping the run means the next reading for this MAC creates a fresh
							// list and sends a new start package.
							it.remove();
						}
					}
				}
			}
		}, 0, deltaTime);

		final ArrayList<Thread> threadList = new ArrayList<>();
		for (final DataInputStream dis : inputs) {
			// Location sensors take the second branch; inputs that are not sensors get no thread.
			if (dis.DATA_TYPE.isSensor() && !dis.DATA_TYPE.isLocationSensor()) { // a sensor stream
				final IData.Type sensorType = dis.DATA_TYPE;
				Thread t = new Thread() {
					private final boolean verbose = Main.isVerbose();
					private final IData.Type SENSOR_TYPE;
					private final int SENSOR_TYPE_CODE;

					{
						SENSOR_TYPE = sensorType;
						if (Main.isVerbose())
							System.err.println(new StringBuilder("Initializing new sensor thread for ").append(SENSOR_TYPE).toString());
						// Active and passive Bluetooth get codes 2 and 3, and any other sensor
						// type gets 1; the code goes into both start and end packages.
						switch (SENSOR_TYPE) {
						case SENSOR$BLUETOOTH_ACTIVE:
							SENSOR_TYPE_CODE = 2;
							break;
						case SENSOR$BLUETOOTH_PASSIVE:
							SENSOR_TYPE_CODE = 3;
							break;
						default:
							SENSOR_TYPE_CODE = 1;
						}
					}

					public void run() {
						while (true) {
							IWritableData reuse = dis.readData(null);
							// A null read while the stream is still available falls through; once
							// there is a fix, getLong on it throws and the catch below logs it.
							if ((reuse == null) && !dis.isAvailable()) {
								try {
									dis.close();
								} catch (IOException ignore) {
								}
								return; // EOS
							}

							if (hasFix) {
								try {
									final long mac = reuse.getLong(InternalValue.MAC);
									// The lock is held while packages are written, so the timer
									// and other sensor threads wait during output.
									synchronized (detections) {
										DetectionList macList = detections.get(mac);
										if (macList == null) {
											detections.put(mac, (macList = new DetectionList(SENSOR_TYPE_CODE)));
										}

										if (!macList.isEmpty()) {
											final long currentDetection = reuse.getLong(InternalValue.TIME);
											final long previousDetection = macList.get(macList.size() - 1).getLong(InternalValue.TIME);

											// Compares reading timestamps: a previous TIME of
											// 1000, a current TIME of 7000 and deltaTime 5000 give
											// 6000 > 5000, which ends the run.
											if (deltaTime < (currentDetection - previousDetection)) {
												// stoppage type 1 | detected if
												// a detection of a mac address
												// is older than the deltaTime
												GeneralPurposeProtocolOS os = null;
												for (int i = 0; i < outputs.size();) {
													os = outputs.get(i);
													try {
														os.writePackage(buildEndPackage(SENSOR_TYPE_CODE, macList));
														i++;
													} catch (IOException e) {
														outputs.remove(i);
														if (outputs.isEmpty()) {
															dis.close();
															return;
														}
													}
												}
												// Clearing after the end package lets the emptiness
												// check below open a new run with this reading.
												macList.clear();
											}
										}
										// A new list, or one just closed by a gap, opens its run with a start package.
										if (macList.isEmpty()) {
											GeneralPurposeProtocolOS os = null;
											for (int i = 0; i < outputs.size();) {
												os = outputs.get(i);
												try {
													os.writePackage(new HashMap<String, Object>() {
														{
															put(InternalValue.ID.NAME, device_id);
															put("SENSOR_TYPE", SENSOR_TYPE_CODE);
															put("SENSOR_MODE", 0);
															put("DATA_TYPE", 0);

															put(InternalValue.BT_CLASS.NAME,
																reuse.getInt(InternalValue.BT_CLASS));
															final long mac = reuse.getLong(InternalValue.MAC);
															// Keeps the bits above the low 24 of the MAC.
															put(InternalValue.MAC_UAP.NAME, (int) (mac >> 24));
															// The low 24 bits are split into three bytes, most
															// significant first (0x123456 becomes 0x12, 0x34,
															// 0x56), then hashed with Tools.hash under "MD5" and
															// turned into a hex string after the "MD5:" prefix.
															final int mac_lap = (int) (mac & 0xFFFFFF);
															put(InternalValue.MAC_LAP_HASH.NAME,
																new StringBuilder("MD5:")
																		.append(new String(Tools
																				.toHexSequence(Tools.hash("MD5",
																					new byte[] { (byte) (mac_lap >> 16),
																							(byte) (mac_lap >> 8),
																							(byte) (mac_lap) }))))
																		.toString());

															put(InternalValue.TIME.NAME, reuse.getLong(InternalValue.TIME));
															// One read of each volatile field, so latitude and
															// longitude, and velocity and bearing, each come
															// from a single location update.
															Point fix = _geopoint_e6;
															float[] motion = _motion;
															put(InternalValue.LATITUDE_E6.NAME, fix.x);
															put(InternalValue.LONGITUDE_E6.NAME, fix.y);
															put(InternalValue.VELOCITY.NAME, motion[0]);
															put(InternalValue.BEARING.NAME, motion[1]);
														}
													});
													i++;
												} catch (IOException e) {
													e.printStackTrace();
													outputs.remove(i);
													if (outputs.isEmpty()) {
														dis.close();
														return;
													}
												}
											}
										}
										// Added after the start package, so element 0 is the run's
										// first reading, which buildEndPackage relies on.
										macList.add(reuse);
									}
								} catch (Exception e) {
									// A failure on one reading is logged and the loop goes on with
									// the next.
									DebugLog.printError(e, verbose);
								}
							}
						}
					}
				};
				threadList.add(t);
				t.start();
			} else if (dis.DATA_TYPE.isLocationSensor()) {
				Thread t = new Thread() {
					@Override
					public void run() {
						while (true) {
							IWritableData reuse = dis.readData(null);
							if ((reuse == null) && !dis.isAvailable()) {
								try {
									dis.close();
								} catch (IOException ignore) {
								}
								return; // EOS
							}
							// a null read while the stream is still available is skipped
							if (reuse == null)
								continue;

							{ // remember the current GPS fix
								// The previous values are kept so they can be restored if a field
								// is missing.
								Point old_fix = _geopoint_e6;
								float[] old_motion = _motion;
								try {
									{
										Point newFix = new Point(reuse.getInt(InternalValue.LATITUDE_E6), reuse.getInt(InternalValue.LONGITUDE_E6));
										_geopoint_e6 = newFix;
										// Velocity and bearing are read as ints and stored as
										// floats.
										float[] newMotion = new float[] { reuse.getInt(InternalValue.VELOCITY), reuse.getInt(InternalValue.BEARING) };
										_motion = newMotion;
										// Set only after both fields are stored, so a failing
										// first update leaves sensor readings still ignored.
										hasFix = true;
									}
								} catch (NoSuchFieldException e) {
									// reset
									e.printStackTrace();
									_geopoint_e6 = old_fix;
									_motion = old_motion;
								}
							}
						}
					}
				};
				threadList.add(t);
				t.start();
			}
		}

		// run blocks until every input thread has ended; an interrupted join is logged and the
		// next thread is joined.
		final Thread[] threads = threadList.toArray(new Thread[threadList.size()]);
		for (int i = 0; i < threads.length; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Needs a non-empty list, since get(0) throws on an empty one. t_stop is the last TIME minus
	 * the first, and t_passing is the mean offset from the first TIME with the first reading
	 * counted as zero: times 0, 10, 30 give (10+30)/3 = 13. The TIME entry holds the first
	 * detection, and the keys here are lower case, with data_type 1 where the start package uses
	 * DATA_TYPE 0.
	 */
	public Map<String, Object> buildEndPackage(int sensorTypeCode, List<IData> detectionHistory) throws IOException, NoSuchFieldException {
		final IData detectedMAC = detectionHistory.get(0);
		final int numDetections = detectionHistory.size();
		final long mac = detectedMAC.getLong(InternalValue.MAC);
		final int mac_lap = (int) (mac & 0xFFFFFF);
		final long firstDetection = detectedMAC.getLong(InternalValue.TIME);
		final long lastDetection = detectionHistory.get(numDetections - 1).getLong(InternalValue.TIME);
		final long deltaStop = lastDetection - firstDetection;

		long deltaMeanTime = 0;

		for (int i = 1; i < numDetections; i++) {
			long delta_time = detectionHistory.get(i).getLong(InternalValue.TIME) - firstDetection;
			deltaMeanTime += delta_time;
		}
		// Integer division truncates toward zero.
		deltaMeanTime /= numDetections;

		Map<String, Object> pack = new HashMap<>();
		pack.put(InternalValue.ID.NAME, device_id);
		pack.put("sensor_type", sensorTypeCode);
		pack.put("sensor_mode", 0);
		pack.put("data_type", 1);
		pack.put(InternalValue.MAC_UAP.NAME, (int) (mac >> 24));
		pack.put(InternalValue.MAC_LAP_HASH.NAME, new StringBuilder("MD5:").append(new String(Tools.toHexSequence(Tools.hash("MD5", new byte[] { (byte) (mac_lap >> 16), (byte) (mac_lap >> 8), (byte) (mac_lap) })))).toString());
		pack.put(InternalValue.TIME.NAME, detectedMAC.getLong(InternalValue.TIME));
		pack.put("captures", numDetections);
		pack.put("t_passing", deltaMeanTime);
		pack.put("t_stop", deltaStop);
		return pack;
	}

	@Override
	public void addInputStream(DataInputStream is) {
		inputs.add(is);
	}

	@Override
	public void addOutputStream(OutputStream os) {
		// Each raw stream is wrapped once; during run it is dropped after its first failed write.
		outputs.add(new GeneralPurposeProtocolOS(os));
	}

	/**
	 * Array-backed LIFO stack that grows by GROW_FACTOR until it reaches MAX_CAPACITY.
	 */
	private static class DataStack {

		private final int MAX_CAPACITY;
		private final float GROW_FACTOR;
		private IWritableData[] stack;
		private int size;
		private int capacity;

		public DataStack(int capacity, int maxCapacity, float growFactor) {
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

		/**
		 * Only resets size; the old references stay in the array until they are overwritten.
		 */
		public void clear() {
			this.size = 0;
		}

		public boolean empty() {
			if (size == 0)
				return true;
			return false;
		}

		/**
		 * No empty check: with size 0 it reads index -1 and throws ArrayIndexOutOfBoundsException.
		 */
		public IWritableData peek() {
			return stack[size - 1];
		}

		public synchronized IWritableData pop() {
			if (size == 0) {
				return null;
			}
			return stack[--size];
		}

		public synchronized IWritableData push(IWritableData d) {
			// When the stack is full at MAX_CAPACITY, push stores nothing and returns null.
			if ((size == capacity) && (grow() == false)) {
				return null;
			}
			stack[size++] = d;
			return d;
		}

		private boolean grow() {
			if (capacity == MAX_CAPACITY) {
				return false;
			}

			// exponential resizing
			int newCapacity = (int) (capacity * GROW_FACTOR);
			if (newCapacity >= MAX_CAPACITY) {
				newCapacity = MAX_CAPACITY;
			}

			stack = Arrays.copyOf(stack, newCapacity);
			capacity = newCapacity;

			return true;
		}

		public String toString() {
			return String.format("DataStack(%d/%d) %s", size, capacity, Arrays.toString(stack));
		}
	}

	@Override
	public void setProperties(Properties prop) {
		// Replaces the whole object, so it must come before run to affect device_id.
		properties = prop;

	}

	@Override
	public Properties getProperties() {
		return properties;
	}

}
