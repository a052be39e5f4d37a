/*
 * Runs one thread per input and waits for all of them to end. Sensor inputs turn each reading into
 * a key-value package and write it to every output. Location inputs keep replacing the latest
 * position and motion, which those packages copy in. The two shared values live in volatile fields
 * that are swapped whole and never changed in place, so each is seen complete. Inputs, outputs and
 * properties must be set before run; inputs that are neither sensor nor location get no thread.
 */
package de.normebex.java.blub.client.core.impl.bam;

import de.normebex.java.blub.client.Main;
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

public class BAM_Mobile_Mode implements ICore {

	private Properties properties = new Properties();
	/**
	 * Latitude in x and longitude in y, as E6 integers taken from the location input.
	 */
	private volatile Point _geopoint_e6 	= new Point();
	/**
	 * Velocity at index 0 and bearing at index 1.
	 */
	private volatile float[] _motion		= new float[2];
	private final ArrayList<DataInputStream> inputs = new ArrayList<DataInputStream>();
	/**
	 * Wrapped outputs; also the lock held while writing, and shrunk when a write fails.
	 */
	private final ArrayList<GeneralPurposeProtocolOS> outputs = new ArrayList<GeneralPurposeProtocolOS>();
	
	private String device_id;
	
	@Override
	public void run() {
		
		// Read once when run starts, from whatever properties were set before; falls back to
		// unkown_id.
		this.device_id 	= properties.getProperty("device_id", "unkown_id");
		
		// one thread for each input
		ArrayList<Thread> threadList = new ArrayList<Thread>();
		for (final DataInputStream dis : inputs) {
			// Sensor inputs get the package-writing thread, and the continue below skips the
			// location check for them.
			if (dis.DATA_TYPE.isSensor()) {
				final IData.Type sensorType = dis.DATA_TYPE;
				Thread t = new Thread() {
					
					private final boolean verbose = Main.isVerbose();
					private final IData.Type SENSOR_TYPE;
					private final int SENSOR_TYPE_CODE;
					{
						SENSOR_TYPE = sensorType;
						// Active and passive Bluetooth map to codes 2 and 3, any other sensor type
						// to 1; the code is sent as SENSOR_TYPE.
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
					
					@SuppressWarnings("serial")
					@Override
					public void run() {
						while (true) {
							final IWritableData reuse = dis.readData(null);
							// The thread ends only when a null read comes with the stream no
							// longer available. A null while still available reaches the try,
							// where the MAC read throws and is logged.
							if (reuse == null && !dis.isAvailable()) {
								try {
									dis.close();
								} catch (IOException e) {}
								return;
							}
							try {
								// fails early if the data carries no MAC
								reuse.getLong(InternalValue.MAC);
								GeneralPurposeProtocolOS os = null;
								// The outputs are shared by all sensor threads, so each thread walks and
								// prunes the list under its lock.
								synchronized (outputs) {
									for (int i=0 ; i<outputs.size() ; i++) {
										os = outputs.get(i);
										try {
											// Each output gets its own map built from the same
											// reading, carrying the location snapshot taken at
											// build time.
											os.writePackage(new HashMap<String, Object>() {
												{
													put(InternalValue.ID.NAME, 				device_id);
													put("SENSOR_TYPE", 			SENSOR_TYPE_CODE);
													put("SENSOR_MODE", 			1);
													put("DATA_TYPE",			0);
												
													put(InternalValue.BT_CLASS.NAME, 			reuse.getInt(InternalValue.BT_CLASS));
												
													long mac = reuse.getLong(InternalValue.MAC);
													// Example: for MAC 0x001122334455 the UAP is mac>>24
													// = 0x001122 and the LAP is the low 24 bits
													// 0x334455; only an MD5 of those three LAP bytes is
													// sent.
													int mac_uap = (int) (mac >> 24);
													put(InternalValue.MAC_UAP.NAME, 		mac_uap);
													int mac_lap = (int) (mac) & 0xffffff;
													put(InternalValue.MAC_LAP_HASH.NAME,	new StringBuilder("MD5:").append(new String(Tools.toHexSequence(Tools.hash("MD5", new byte[]{(byte)(mac_lap>>16), (byte)(mac_lap>>8), (byte)mac_lap})))).toString() );
													put(InternalValue.TIME.NAME, 				reuse.getLong(InternalValue.TIME));
												
													// Each shared field is read once into a local, so
													// both coordinates come from one fix and both motion
													// values from one array.
													Point fix = _geopoint_e6;
													float[] motion = _motion;
													put(InternalValue.LATITUDE_E6.NAME, 		fix.x);
													put(InternalValue.LONGITUDE_E6.NAME, 		fix.y);
													put(InternalValue.VELOCITY.NAME, 			motion[0]);
													put(InternalValue.BEARING.NAME, 			motion[1]);
												}
											});
										} catch (IOException ioe) {
											ioe.printStackTrace();
											// The failed output is dropped and i stepped back so the
											// next output is not skipped. The thread ends, closing its
											// input, once no output is left.
											outputs.remove(i--);
											if (outputs.isEmpty()) {
												dis.close();
												return;
											}
										}
									}
								}
								
							} catch (Exception ex) {
								// Any other failure is logged and the loop goes on to the next
								// reading.
								DebugLog.printError(ex, verbose);
							}	
						}
					}
				};
				threadList.add(t);
				t.start();
				continue;
			}
			
			if (dis.DATA_TYPE.isLocationSensor()) {
				Thread t = new Thread() {
					public void run() {
						while (true) {
							IWritableData reuse = dis.readData(null);
							if (reuse == null && !dis.isAvailable()) {
								try {
									dis.close();
								} catch (IOException e) {}
								return;
							}
							// A null read while the stream is still available is skipped.
							if (reuse == null) continue;
							// Saved because the new fix is published before motion is read; if the
							// motion fields are missing, both are set back.
							Point old_fix 		= _geopoint_e6;
							float[] old_motion 	= _motion;
							try {
								Point newFix = new Point(reuse.getInt(InternalValue.LATITUDE_E6), reuse.getInt(InternalValue.LONGITUDE_E6));
								_geopoint_e6  = newFix;
								// Velocity and bearing are read as ints and widened to float.
								float[] newMotion = new float[]{reuse.getInt(InternalValue.VELOCITY), reuse.getInt(InternalValue.BEARING)};
								_motion = newMotion;
							} catch (NoSuchFieldException e) {
								e.printStackTrace();
								_geopoint_e6 	= old_fix;	// entities will be not changed if an error occur
								_motion 		= old_motion;
							}
						}
					}
				};
				threadList.add(t);
				t.start();
			}
		}

		// run returns only after every input thread has ended; an interrupted join is printed and
		// the next thread is awaited.
		Thread[] threads = threadList.toArray(new Thread[threadList.size()]);
		for (int i=0 ; i<threads.length ; i++) try { threads[i].join(); } catch (InterruptedException e) { e.printStackTrace(); }
	}

	@Override
	public void addInputStream(DataInputStream is) {
		inputs.add(is);		
	}
	
	@Override
	public void addOutputStream(OutputStream os) {
		// Each raw stream is wrapped once here, and all packages go through the wrapper.
		outputs.add(new GeneralPurposeProtocolOS(os));
	}

	/**
	 * Array-backed stack of readings with a hard cap: push returns null when full at the cap, and
	 * pop returns null when empty.
	 */
	private static class DataStack {
		
		private final int MAX_CAPACITY;
		private final float GROW_FACTOR;
		
		private IWritableData[] stack;
		private int size;
		private int capacity;
		
		public DataStack(int capacity, int maxCapacity, float growFactor) {
			MAX_CAPACITY 	= maxCapacity;
			GROW_FACTOR 	= growFactor;
			stack 			= new IWritableData[capacity];
			this.capacity 	= capacity;
		}
		
		public int size() 								{ return size; }
		public int capacity() 							{ return stack.length; }
		public void clear() 							{ size = 0; }
		public boolean empty() 							{ if (size == 0) return true; else return false; }
		public IWritableData peek() 					{ return stack[size-1]; }
		public synchronized IWritableData pop() 		{ return size == 0 ? null : stack[--size]; }
		public synchronized IWritableData push(IWritableData d) {
			if (size == capacity && !grow()) 			return null;
			stack[size++] 													= d;
			return d;
		}
		
		private boolean grow() {
			if (capacity == MAX_CAPACITY) 				return false;
			// Example: capacity 10 with factor 1.5 gives 15; with a cap of 12 it is clipped to 12,
			// and the next grow returns false.
			int newCapacity 												= (int) (capacity * GROW_FACTOR);
			if (newCapacity >= MAX_CAPACITY) 			newCapacity = MAX_CAPACITY;
			stack 															= Arrays.copyOf(stack, newCapacity);
			capacity = newCapacity;
			return true;
		}
		
		@Override
		public String toString() {
			return String.format("DataStack(%d/%d) %s", size, capacity, Arrays.toString(stack));
		}
	}

	
	
	@Override
	public void setProperties(Properties prop) 			{ properties = prop; }
	@Override
	public Properties getProperties() 					{ return properties; }
}
