package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IWritableData;

import java.util.Arrays;

/**
 * Fast primitive data holder.
 * <br>
 * The object stores primitives sorted by the hash codes of their keys. A
 * double value is internally converted to a long using
 * {@link Double#doubleToLongBits(double)}. <br>
 * The data contains a finalization method, that must be called after putting
 * data in and before getting any data out. If the finalization method is not
 * called, data may be non-retrievable. The finalization method should ONLY be
 * called once for better performance (call it directly BEFORE transforming
 * that data to another format (i.e. JSON)).
 */
public class SparseArrayPrimitiveData implements IWritableData {

    private static final long serialVersionUID = 1L;
    /**
     * The growth factor if resizing the internal array.
     */
    private final float GROW_FACTOR = 1.3f;
    /**
     * The data type this object is assigned to.
     */
    protected IData.Type TYPE = IData.Type.UNKNOWN;
    /**
     * The current index of the array up to which values are present.
     */
    private int curr_primitive_idx = 0;
    /**
     * The current index of the objects array up to which values are present.
     */
    private int curr_object_idx = 0;
    /**
     * Hash codes of field types.
     */
    private int[] keys;
    /**
     * Representation of that objects values.
     */
    private long[] values;
    /**
     * Array used for representation of objects.
     */
    private transient Object[] objects;

    /**
     * Constructs a new SparseArrayPrimitiveData with a start size of 10. To
     * pre-define a size use
     * {@link #SparseArrayPrimitiveData(IData.Type, int)  }
     *
     * @param t The data type
     */
    SparseArrayPrimitiveData(IData.Type t) {
        this(t, 10);
    }

    /**
     * Constructs a new SparseArrayPrimitiveData with the given size.
     *
     * @param t The data type
     * @param size The initial capacity
     */
    SparseArrayPrimitiveData(IData.Type t, int size) {
        TYPE = t;
        keys = new int[size];
        values = new long[size];
        objects = new Object[size];

        // Unused key slots hold Integer.MAX_VALUE so that they sort to the end and the binary
        // search over the whole array still works.
        this.clear();
    }

    @Override
    public void setType(IData.Type t) {
        TYPE = t;
    }

    @Override
    public IData.Type getType() {
        return TYPE;
    }

    @Override
    public void clear() {
        curr_object_idx = curr_primitive_idx = 0;
        // Values and objects are not cleared. They become unreachable once their keys are reset.
        Arrays.fill(keys, Integer.MAX_VALUE);
    }

    @Override
    public SparseArrayPrimitiveData copy() {
        SparseArrayPrimitiveData data = new SparseArrayPrimitiveData(TYPE, keys.length);
        System.arraycopy(keys, 0, data.keys, 0, keys.length);
        System.arraycopy(values, 0, data.values, 0, values.length);
        // The objects and both fill counters go along, so the copy reads and grows like this.
        data.objects = Arrays.copyOf(objects, objects.length);
        data.curr_primitive_idx = curr_primitive_idx;
        data.curr_object_idx = curr_object_idx;

        return data;
    }

    @Override
    public void finalizeData() {
        // Must run after the last put and before any get, because binarySearch on unsorted keys
        // gives undefined results. The whole array is sorted, including the padding slots.
        this.sort(keys, values);
    }

    @Override
    public void put(Object key, long l) {
        if (curr_primitive_idx == keys.length) {
            this.grow();
        }

        // Only the hash code is stored, so keys with equal hash codes cannot be told apart. A null
        // key throws NullPointerException. Repeated puts of the same key are all kept, and lookup
        // may return any one of them.
        keys[curr_primitive_idx] = key.hashCode();
        values[curr_primitive_idx] = l;
        ++curr_primitive_idx;
    }

    @Override
    public void put(Object key, double d) {
        put(key, Double.doubleToLongBits(d));
    }

    @Override
    public void put(Object key, Object obj) {
        // The object's slot index is stored as the primitive value. The object getters cast it
        // back to an index.
        this.put(key, curr_object_idx);

        if (curr_object_idx == objects.length) {
            this.growObjects();
        }
        objects[curr_object_idx] = obj;
        ++curr_object_idx;
    }

    @Override
    public int getInt(Object key) throws NoSuchFieldException {
        // Returns only the low 32 bits of the stored long.
        return (int) this.getLong(key);
    }

    @Override
    public long getLong(Object key) throws NoSuchFieldException {
        int val_idx = Arrays.binarySearch(keys, key.hashCode());

        if (val_idx >= 0) {
            return values[val_idx];
        }
        throw new NoSuchFieldException();
    }

    @Override
    public double getDouble(Object key) throws NoSuchFieldException {
        // Reinterprets the stored bits, so the result is meaningful only for values written via
        // put(double).
        return Double.longBitsToDouble(getLong(key));
    }

    @Override
    public Object getObject(Object key) throws NoSuchFieldException {
        return objects[(int) getLong(key)];
    }

    @Override
    public String getString(Object key) throws NoSuchFieldException {
        return objects[(int) getLong(key)].toString();
    }

    private void grow() {
        // Example: a length of 10 grows to 13.
        int newLength = (int) (keys.length * GROW_FACTOR);
        keys = Arrays.copyOf(keys, newLength);
        values = Arrays.copyOf(values, newLength);
        // New key slots are padding like those that clear() sets.
        Arrays.fill(keys, curr_primitive_idx, newLength, Integer.MAX_VALUE);
    }

    private void growObjects() {
        int newLength = (int) (objects.length * GROW_FACTOR);
        objects = Arrays.copyOf(objects, newLength);
    }

    /**
     * Swaps keys and values in tandem so that each value stays with its key. The cost is quadratic
     * in the array length.
     */
    private void sort(int[] keys, long[] values) {

        /*
         * Simple bubble sort
         */
        boolean swapped;
        do {
            swapped = false;
            for (int i = 0; i < keys.length - 1; ++i) {
                if (keys[i] > keys[i + 1]) {
                    int temp = keys[i + 1];
                    keys[i + 1] = keys[i];
                    keys[i] = temp;

                    final long temp1 = values[i + 1];
                    values[i + 1] = values[i];
                    values[i] = temp1;
                    swapped = true;
                }
            }
        } while (swapped);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(TYPE);
        sb.append(" {\n");

        // Entries are printed in stored order, which is sorted only after finalizeData.
        for (int i = 0; i < curr_primitive_idx; ++i) {
            sb.append(' ');
            sb.append(keys[i]);
            sb.append(" -> ");
            sb.append(values[i]);
            sb.append('\n');
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int getInt(Object key, int def) {
        int val_idx = Arrays.binarySearch(keys, key.hashCode());

        if (val_idx >= 0) {
            return (int) values[val_idx];
        }
        return def;
    }

    @Override
    public long getLong(Object key, long def) {
        int val_idx = Arrays.binarySearch(keys, key.hashCode());

        if (val_idx >= 0) {
            return values[val_idx];
        }
        return def;
    }

    @Override
    public double getDouble(Object key, double def) {
        int val_idx = Arrays.binarySearch(keys, key.hashCode());

        if (val_idx >= 0) {
            return Double.longBitsToDouble(values[val_idx]);
        }
        return def;
    }

    @Override
    public Object getObject(Object key, Object def) {
        int val_idx = Arrays.binarySearch(keys, key.hashCode());

        if (val_idx >= 0) {
            return objects[(int) values[val_idx]];
        }
        return def;
    }

    @Override
    public String getString(Object key, String def) {
        int val_idx = Arrays.binarySearch(keys, key.hashCode());

        if (val_idx >= 0) {
            return objects[(int) values[val_idx]].toString();
        }
        return def;
    }
}
