/*
 * Turns sensor records into two kinds of packages. A detection package is sent when a MAC opens a
 * group, and an end package summarizes the group when it closes. Sensor records are dropped until
 * a location thread has stored a first complete fix. Records are grouped per MAC in detections. A
 * group closes when a new record for that MAC comes more than deltaTime after the group's last
 * record, or when a timer finds it untouched for more than deltaTime of wall-clock time. Sensor
 * threads and the timer walk and prune outputs only while holding the detections lock.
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

public class BAM3_Stationary_Mode implements ICore
{
    /**
     * Per-MAC list of records in arrival order. Only add(E) stamps lastAdd with wall-clock
     * milliseconds; other ways of adding leave it unchanged, and it starts at 0.
     */
    private static class DetectionList extends ArrayList<IData>
    {
        public long lastAdd = 0;

        @Override
        public boolean add(final IData e)
        {
            lastAdd = System.currentTimeMillis();
            return super.add(e);
        }
    }

    private Properties properties = new Properties();
    /**
     * Latitude in x and longitude in y, replaced as a whole Point by the location thread so that
     * one read of the field gives a matching pair.
     */
    private volatile Point _geopoint_e6 = new Point();
    /**
     * Velocity at index 0 and bearing at index 1, replaced as a whole array.
     */
    private volatile float[] _motion = new float[2];

    private final ArrayList<DataInputStream> inputs = new ArrayList<>();
    /**
     * Shared by all sensor threads and the timer task; both modify it only inside synchronized
     * (detections).
     */
    private final ArrayList<GeneralPurposeProtocolOS> outputs = new ArrayList<>();

    private String device_id;

    /**
     * One DetectionList per MAC, keyed by the MAC as a long.
     */
    private final HashTable_Long_Genric<DetectionList> detections = new HashTable_Long_Genric<>();

    /**
     * Becomes true after the first location record whose four fields all read; nothing here sets
     * it back to false.
     */
    private volatile boolean hasFix = false;

    /**
     * Serves both as the largest gap allowed between records of one group and as the timer period.
     */
    final long deltaTime = 1000; // ms

    @Override
    public void run()
    {
        device_id = properties.getProperty("device_id", "unkown_id");

        /* periodically send the end package for every MAC that has not been detected for deltaTime */
        final Timer timer = new Timer(true);
        // A daemon timer, so it does not keep the JVM alive; run() never cancels it. The first
        // tick runs at once, then one every deltaTime ms.
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                DetectionList macList = null;
                synchronized (detections)
                {
                    for (final Iterator<DetectionList> it = detections.iterator(); it.hasNext();)
                    {
                        macList = it.next();
                        // Compares wall-clock time, not record TIME: with deltaTime 1000, a list
                        // last added to at 10000 ms expires on the first tick after 11000 ms.
                        if (deltaTime < System.currentTimeMillis() - macList.lastAdd)
                        {
                            /* send data to all registered outputs */
                            GeneralPurposeProtocolOS os = null;
                            for (int i = 0; i < outputs.size();)
                            {
                                os = outputs.get(i);
                                try
                                {
                                    // The end package is rebuilt for each output.
                                    os.writePackage(buildEndPackage(macList));
                                    i++;
                                }
                                catch (IOException e)
                                {
                                    // The output is dropped for the rest of run(). The return ends
                                    // only this tick, so the current list and any later ones stay
                                    // in the table. Once no output is left, later ticks remove
                                    // expired lists without sending anything.
                                    outputs.remove(i);
                                    if (outputs.isEmpty())
                                    {
                                        return;
                                    }
                                }
                                catch (NoSuchFieldException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            // Removed only after the output loop; a later record for this MAC then
                            // creates a fresh list.
                            it.remove();
                        }

                    }
                }
            }
        }, 0, deltaTime);

        final ArrayList<Thread> threadList = new ArrayList<>();

        /* process inputs (each input has an own thread) */
        for (final DataInputStream dis : inputs)
        {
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

                            // A null read on a stream that is no longer available ends this thread
                            // after closing the stream; a close failure is ignored.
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

                            // Records are dropped, not buffered, until the first fix. While there
                            // is no fix, a null read on an available stream is also dropped here.
                            if (hasFix == false)
                            {
                                continue;
                            }

                            try
                            {
                                // Read outside the lock; a record whose MAC read throws is logged
                                // by the outer catch and never stored.
                                final long mac = reuse.getLong(InternalValue.MAC);

                                // Holding the lock across the table update and all output writes
                                // keeps the timer from closing this MAC's list while it is being
                                // extended.
                                synchronized (detections)
                                {

                                    DetectionList macList = detections.get(mac);
                                    if (macList == null)
                                    {
                                        macList = new DetectionList();
                                        detections.put(mac, macList);
                                    }

                                    // A non-empty list is an open group, so the new record's TIME
                                    // is checked against the last stored one.
                                    if (!macList.isEmpty())
                                    {
                                        /* get the current detection */
                                        final long currentDetection = reuse.getLong(InternalValue.TIME);

                                        /* get the last received detection */
                                        final long previousDetection = macList.get(macList.size() - 1).getLong(InternalValue.TIME);

                                        // E.g. last record at 5000 and new one at 6200: the gap of
                                        // 1200 exceeds 1000, so the old group's end package goes
                                        // out and the new record opens a new group. A new record
                                        // at 5800 (gap 800) just joins the group and sends
                                        // nothing.
                                        if (deltaTime < currentDetection - previousDetection)
                                        {
                                            /* send data to all registered outputs */
                                            GeneralPurposeProtocolOS os = null;
                                            for (int i = 0; i < outputs.size();)
                                            {
                                                os = outputs.get(i);
                                                try
                                                {
                                                    os.writePackage(buildEndPackage(macList));
                                                    i++;
                                                }
                                                catch (final IOException e)
                                                {
                                                    outputs.remove(i);
                                                    if (outputs.isEmpty())
                                                    {
                                                        dis.close();
                                                        return;
                                                    }
                                                }
                                            }
                                            // The list stays in the table. lastAdd is refreshed by
                                            // the add() below.
                                            macList.clear();
                                        }
                                    }
                                    // Empty here means a new MAC or a group just closed above, so
                                    // this record opens a group and triggers a detection package.
                                    if (macList.isEmpty())
                                    {
                                        /* send data to all registered outputs */
                                        GeneralPurposeProtocolOS os = null;
                                        for (int i = 0; i < outputs.size();)
                                        {
                                            os = outputs.get(i);
                                            try
                                            {
                                                // Same layout as the mobile mode's package, with
                                                // position and motion read at send time. A field
                                                // read that throws here skips the later outputs and
                                                // leaves the record unstored.
                                                os.writePackage(new HashMap<String, Object>()
                                                {
                                                    {
                                                        put(InternalValue.ID.NAME, device_id);
                                                        put("SENSOR_TYPE", 1);
                                                        put("SENSOR_MODE", 1);
                                                        put("DATA_TYPE", 0);
                                                        put(InternalValue.BT_CLASS.NAME, reuse.getInt(InternalValue.BT_CLASS));
                                                        final long mac = reuse.getLong(InternalValue.MAC);
                                                        put(InternalValue.MAC_UAP.NAME, (int) (mac >> 24));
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
                                                        // Each shared field is read once, so each pair of
                                                        // values comes from one update.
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
                                                outputs.remove(i);
                                                if (outputs.isEmpty())
                                                {
                                                    // Returning ends this sensor thread, closing its
                                                    // input, and releases the lock. The record is not
                                                    // added.
                                                    dis.close();
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                    // Appended after any packages are sent, which also refreshes
                                    // lastAdd for the timer.
                                    macList.add(reuse);
                                }
                            }
                            catch (final Exception e)
                            {
                                // Logged, and the loop goes on with the next record.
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
                            // Old values are kept so a failed read can put both fields back.
                            final Point old_fix = _geopoint_e6;
                            final float[] old_motion = _motion;
                            try
                            {
                                final Point newFix =
                                        new Point(reuse.getInt(InternalValue.LATITUDE_E6), reuse.getInt(InternalValue.LONGITUDE_E6));
                                // The fix is published before motion is read; if a later field is
                                // missing, the catch restores both old values.
                                _geopoint_e6 = newFix;
                                final float[] newMotion =
                                        new float[]
                                            {
                                                    reuse.getInt(InternalValue.VELOCITY), reuse.getInt(InternalValue.BEARING)
                                            };
                                _motion = newMotion;

                                // Set only after all four fields have read, so sensor records
                                // start to count once a full fix and motion are in place.
                                hasFix = true;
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

        // Joins in start order; an interrupted join is printed and the next thread is joined.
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

    /**
     * Summarizes one group of records for the same MAC, in arrival order. The list must not be
     * empty, because get(0) would throw. device_id is null until run() has set it.
     */
    public Map<String, Object> buildEndPackage(final List<IData> detectionHistory) throws IOException, NoSuchFieldException
    {
        final IData detectedMAC = detectionHistory.get(0);
        final int numDetections = detectionHistory.size();

        final long mac = detectedMAC.getLong(InternalValue.MAC);
        // Lowest 24 bits of the MAC, e.g. 0x...334455 gives 0x334455, hashed as bytes {0x33,
        // 0x44, 0x55}.
        final int mac_lap = (0xFFFFFF & (int) mac);

        /* time between the first and the last detection of this MAC */
        final long firstDetection = detectedMAC.getLong(InternalValue.TIME);
        // The last record in arrival order supplies the end time.
        final long lastDetection = detectionHistory.get(numDetections - 1).getLong(InternalValue.TIME);

        // E.g. times 1000, 1400 and 2200 give t_stop 1200; a single record gives 0.
        final long deltaStop = lastDetection - firstDetection;

        /* mean offset of all detections of this MAC from the first detection */
        long delta_time;
        long deltaMeanTime = 0;
        // Starts at 1 because the first record's offset is always 0; the sum is still divided by
        // the full count.
        for (int i = 1; i < numDetections; i++)
        {
            delta_time = detectionHistory.get(i).getLong(InternalValue.TIME) - firstDetection;
            deltaMeanTime += delta_time;
        }
        // Integer division: the offsets 400 and 1200 over 3 records give 1600 / 3 = 533; a single
        // record gives 0.
        deltaMeanTime = deltaMeanTime / numDetections;

        final Map<String, Object> pack = new HashMap<>();

        pack.put(InternalValue.ID.NAME, device_id);
        // Lowercase keys and data_type 1, unlike the uppercase keys and DATA_TYPE 0 of the
        // detection package.
        pack.put("sensor_type", 1);
        pack.put("sensor_mode", 1);
        pack.put("data_type", 1);

        // Bits 24 and up of the MAC, e.g. 0x001122334455 gives 0x001122.
        pack.put(InternalValue.MAC_UAP.NAME, (int) (mac >> 24));
        pack.put(InternalValue.MAC_LAP_HASH.NAME,
                "MD5:" + new String(
                        Tools.toHexSequence(Tools.hash("MD5", new byte[]
                            {
                                    (byte) (mac_lap >> 16), (byte) (mac_lap >> 8), (byte) mac_lap
                            }))));
        // The group's start, i.e. the first record's TIME.
        pack.put(InternalValue.TIME.NAME, detectedMAC.getLong(InternalValue.TIME));
        pack.put("captures", numDetections);
        pack.put("t_passing", deltaMeanTime);
        pack.put("t_stop", deltaStop);
        return pack;
    }

    @Override
    public void addInputStream(final DataInputStream is)
    {
        // Call before run(), which walks this list once when it starts.
        inputs.add(is);
    }

    @Override
    public void addOutputStream(final OutputStream os)
    {
        // Sensor threads and the timer write packages through this wrapper and drop it when a
        // write fails.
        outputs.add(new GeneralPurposeProtocolOS(os));
    }

    /**
     * Array-backed stack of records that grows by GROW_FACTOR up to MAX_CAPACITY; only push() and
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
            // Only resets the count; old references remain in the array.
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
            // Throws ArrayIndexOutOfBoundsException when empty, while pop() returns null.
            return stack[size - 1];
        }

        public synchronized IWritableData pop()
        {
            if (size == 0)
            {
                return null;
            }
            return stack[size-- - 1];
        }

        public synchronized IWritableData push(final IWritableData d)
        {
            // Returns null only when full at MAX_CAPACITY; otherwise it stores d and returns it.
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
            // E.g. capacity 8 with factor 2 gives 16, which is capped at MAX_CAPACITY if it
            // reaches it.
            int newCapacity = (int) (capacity * GROW_FACTOR);

            if (newCapacity >= MAX_CAPACITY)
            {
                newCapacity = MAX_CAPACITY;
            }
            stack = Arrays.copyOf(stack, newCapacity);
            capacity = newCapacity;
            return true;
        }

        @Override
        public String toString()
        {
            return String.format("DataStack(%d/%d) %s", size, capacity, Arrays.toString(stack));
        }
    }

    @Override
    public void setProperties(final Properties prop)
    {
        // Stores the given object itself, so changes made to it before run() still affect
        // device_id.
        properties = prop;
    }

    @Override
    public Properties getProperties()
    {
        // Returns the same object that setProperties() stored.
        return properties;
    }
}
