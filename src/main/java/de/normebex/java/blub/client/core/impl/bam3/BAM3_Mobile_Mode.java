/*
 * Relays sensor records to output streams, stamped with the latest position and motion. run()
 * starts one thread per added input. Location inputs overwrite the shared volatile fix and motion
 * fields. Sensor inputs turn each record into a map package, read those fields at send time and
 * write the package to every output. Inputs, outputs and properties must be set before run(),
 * which blocks until every started thread has ended.
 */
package de.normebex.java.blub.client.core.impl.bam3;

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

public class BAM3_Mobile_Mode implements ICore
{
    /**
     * Holds the object passed to setProperties() itself, not a copy; run() reads "device_id" from
     * it when it starts.
     */
    private Properties properties = new Properties();
    /**
     * Latitude in x and longitude in y, from a location record's E6 fields. Location threads
     * replace the whole Point rather than changing it, so a reader that reads the field once gets
     * both values from one update.
     */
    private volatile Point _geopoint_e6 = new Point();
    /**
     * Velocity at index 0 and bearing at index 1, replaced as a whole array like _geopoint_e6.
     */
    private volatile float[] _motion = new float[2];

    private final ArrayList<DataInputStream> inputs = new ArrayList<>();
    /**
     * Each raw stream is wrapped once in addOutputStream(); sensor threads write through these
     * wrappers.
     */
    private final ArrayList<GeneralPurposeProtocolOS> outputs = new ArrayList<>();

    /**
     * Set at the start of run(), falling back to "unkown_id" when the property is missing.
     */
    private String device_id;

    @Override
    public void run()
    {
        device_id = properties.getProperty("device_id", "unkown_id");

        // Kept so run() can join every started thread before it returns.
        final ArrayList<Thread> threadList = new ArrayList<>();

        /* process inputs (each input has an own thread) */
        for (final DataInputStream dis : inputs)
        {
            // Inputs whose DATA_TYPE is neither SENSOR nor LOCATION get no thread and are never
            // read.
            if (dis.DATA_TYPE == IData.Type.SENSOR)
            {
                // build new read thread for sensor-data
                final Thread t = new Thread()
                {
                    // Read once when the thread object is built and passed to every error log from
                    // this thread.
                    private final boolean verbose = Main.isVerbose();

                    @Override
                    public void run()
                    {
                        while (true)
                        {
                            /* get new data from the input-stream */
                            final IWritableData reuse = dis.readData(null);

                            // End of input is a null read on a stream that is no longer available;
                            // the stream is closed, a close failure is ignored, and the thread
                            // ends.
                            if (reuse == null && dis.isAvailable() == false)
                            {
                                try
                                {
                                    dis.close();
                                }
                                catch (final IOException e)
                                {
                                }
                                break;
                            }

                            try
                            {
                                // The value is discarded. Reading it here means a record whose MAC
                                // read throws fails before any output is written, and the outer
                                // catch logs it. A null read on a still-available stream also
                                // lands there, through a NullPointerException.
                                reuse.getLong(InternalValue.MAC);
                                /* send data to all registered outputs */
                                GeneralPurposeProtocolOS os = null;
                                // i advances only after a successful write. A failed output is
                                // removed, and the next one then sits at the same index. All sensor
                                // threads share the outputs, so the list is walked and pruned under
                                // its lock.
                                synchronized (outputs)
                                {
                                    for (int i = 0; i < outputs.size();)
                                    {
                                        os = outputs.get(i);
                                        try
                                        {
                                            // A fresh package is built for each output, so every
                                            // field is read again per output. A field read that
                                            // throws inside the initializer is not an IOException,
                                            // so it leaves the output loop for the outer catch,
                                            // and the later outputs skip this record.
                                            os.writePackage(new HashMap<String, Object>()
                                            {
                                                {
                                                    put(InternalValue.ID.NAME, device_id);
                                                    put("SENSOR_TYPE", 1);
                                                    put("SENSOR_MODE", 1);
                                                    // DATA_TYPE 0 is the value the stationary mode also
                                                    // uses for its per-detection packages; its end
                                                    // packages use 1.
                                                    put("DATA_TYPE", 0);
                                                    put(InternalValue.BT_CLASS.NAME, reuse.getInt(InternalValue.BT_CLASS));
                                                    final long mac = reuse.getLong(InternalValue.MAC);
                                                    // Bits 24 and up of the MAC, e.g. 0x001122334455
                                                    // gives 0x001122.
                                                    put(InternalValue.MAC_UAP.NAME, (int) (mac >> 24));
                                                    // Keeps the lowest 24 bits, e.g. 0x001122334455
                                                    // gives 0x334455, hashed as bytes {0x33, 0x44, 0x55}.
                                                    final int mac_lap = (0xFFFFFF & (int) mac);
                                                    put(InternalValue.MAC_LAP_HASH.NAME,
                                                            "MD5:"
                                                                    + new String(Tools.toHexSequence(Tools.hash("MD5",
                                                                            new byte[]
                                                                                {
                                                                                        (byte) (mac_lap >> 16), (byte) (mac_lap >> 8),
                                                                                        (byte) mac_lap
                                                                                }))));
                                                    put(InternalValue.TIME.NAME, reuse.getLong(InternalValue.TIME));
                                                    // Each shared field is read once into a local, so
                                                    // latitude and longitude come from the same Point
                                                    // and velocity and bearing from the same array.
                                                    final Point fix = _geopoint_e6;
                                                    final float[] motion = _motion;
                                                    put(InternalValue.LATITUDE_E6.NAME, fix.x);
                                                    put(InternalValue.LONGITUDE_E6.NAME, fix.y);
                                                    put(InternalValue.VELOCITY.NAME, motion[0]);
                                                    put(InternalValue.BEARING.NAME, motion[1]);
                                                }
                                            });
                                            i++;
                                        }
                                        catch (final IOException e)
                                        {
                                            e.printStackTrace();
                                            // Removal lasts for the rest of run(). When no output is
                                            // left, this thread closes its input and returns.
                                            outputs.remove(i);
                                            if (outputs.isEmpty())
                                            {
                                                dis.close();
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                            catch (final Exception e)
                            {
                                // Logged, and the loop goes on with the next record; one bad
                                // record does not end the thread.
                                DebugLog.printError(e, verbose);
                            }
                        }
                    }
                };
                threadList.add(t);
                t.start();
            }
            else if (dis.DATA_TYPE == IData.Type.LOCATION)
            {
                // build new read thread for location data
                final Thread t = new Thread()
                {
                    @Override
                    public void run()
                    {
                        IWritableData reuse;
                        while (true)
                        {
                            reuse = dis.readData(null);
                            if (reuse == null && dis.isAvailable() == false)
                            {
                                try
                                {
                                    dis.close();
                                }
                                catch (final IOException e)
                                {
                                }
                                break;
                            }
                            // A null read while the stream is still available is skipped.
                            if (reuse == null)
                            {
                                continue;
                            }
                            // Old values are kept so a failed read can put both fields back as
                            // they were.
                            final Point old_fix = _geopoint_e6;
                            final float[] old_motion = _motion;
                            try
                            {
                                final Point newFix =
                                        new Point(reuse.getInt(InternalValue.LATITUDE_E6), reuse.getInt(InternalValue.LONGITUDE_E6));
                                // The fix is published before motion is read. When velocity or
                                // bearing is missing, the catch restores the old fix so the two
                                // fields never mix different updates.
                                _geopoint_e6 = newFix;
                                // Velocity and bearing are read as ints and widened to float.
                                final float[] newMotion =
                                        new float[]
                                            {
                                                    reuse.getInt(InternalValue.VELOCITY), reuse.getInt(InternalValue.BEARING)
                                            };
                                _motion = newMotion;
                            }
                            catch (final NoSuchFieldException e)
                            {
                                e.printStackTrace();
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

        // Joins in start order. An interrupted join is printed and the next thread is joined, so
        // run() can return before that thread has ended.
        final Thread[] threads = threadList.toArray(new Thread[threadList.size()]);
        for (int i = 0; i < threads.length; i++)
        {
            try
            {
                threads[i].join();
            }
            catch (final InterruptedException e)
            {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void addInputStream(DataInputStream is)
    {
        // Call before run(), which walks this list once when it starts.
        inputs.add(is);
    }

    @Override
    public void addOutputStream(OutputStream os)
    {
        // The wrapper is what sensor threads call writePackage() on; it is removed from outputs
        // when a write fails.
        outputs.add(new GeneralPurposeProtocolOS(os));
    }

    /**
     * Array-backed stack of records that grows by GROW_FACTOR up to MAX_CAPACITY. Only push() and
     * pop() are synchronized.
     */
    private static class DataStack
    {
        private final int MAX_CAPACITY;
        private final float GROW_FACTOR;
        private IWritableData[] stack;
        private int size;
        private int capacity;

        public DataStack(final int capacity, final int maxCapacity, final float growFactor)
        {
            MAX_CAPACITY = maxCapacity;
            GROW_FACTOR = growFactor;
            // The array length starts equal to capacity, and grow() keeps the two equal.
            stack = new IWritableData[capacity];
            this.capacity = capacity;
        }

        public int size()
        {
            return size;
        }

        public int capacity()
        {
            return stack.length;
        }

        public void clear()
        {
            // Only resets the count; the array keeps its old references until they are
            // overwritten.
            size = 0;
        }

        public boolean empty()
        {
            if (size == 0)
            {
                return true;
            }
            return false;
        }

        public IWritableData peek()
        {
            // On an empty stack this indexes -1 and throws ArrayIndexOutOfBoundsException, while
            // pop() returns null instead.
            return stack[size - 1];
        }

        public synchronized IWritableData pop()
        {
            if (size == 0)
            {
                return null;
            }
            // Post-decrement: with size 3 this returns stack[2] and leaves size at 2.
            return stack[size-- - 1];
        }

        public synchronized IWritableData push(final IWritableData d)
        {
            // Returns null only when the stack is full and grow() refuses because capacity already
            // equals MAX_CAPACITY; otherwise it stores d and returns it.
            if (size == capacity && !grow())
            {
                return null;
            }
            else
            {
                return stack[size++] = d;
            }
        }

        private boolean grow()
        {
            if (capacity == MAX_CAPACITY)
            {
                return false;
            }
            // E.g. capacity 10 with factor 1.5 gives 15; with MAX_CAPACITY 12 the check below caps
            // it at 12.
            int newCapacity = (int) (capacity * GROW_FACTOR);

            if (newCapacity >= MAX_CAPACITY)
            {
                newCapacity = MAX_CAPACITY;
            }
            // Existing entries are copied into an array of the new length; the added slots are
            // null.
            stack = Arrays.copyOf(stack, newCapacity);
            capacity = newCapacity;
            return true;
        }

        @Override
        public String toString()
        {
            // Prints the whole array, including slots past size.
            return String.format("DataStack(%d/%d) %s", size, capacity, Arrays.toString(stack));
        }
    }

    @Override
    public void setProperties(Properties prop)
    {
        // Stores the given object itself, so changes made to it before run() still affect
        // device_id.
        properties = prop;
    }

    @Override
    public Properties getProperties()
    {
        // Returns the same object that setProperties() stored, not a copy.
        return properties;
    }
}
