package audio.buffer;

/**
 * Append-only sample store of fixed capacity that allocates its array on first use and drops it on
 * clear; copyRange returns copies of stored ranges.
 */
public class ShortBuffer {

    private final int capacity;

    private short[] samples;
    private int length;

    public ShortBuffer(int capacity) {
        this.capacity = capacity;
    }

    private short[] ensureSamples() {
        if (samples == null) {
            samples = new short[capacity];
        }

        return samples;
    }

    public void clear() {
        length = 0;
        samples = null;
    }

    /**
     * Appends data[offset, offset + count); samples past capacity are dropped.
     */
    public void write(short[] data, int offset, int count) {
        // n is clamped to the room left and to zero: capacity 100, length 90 and count 20 give n
        // 10, and a negative count gives 0.
        int n = Math.max(0, Math.min(count, capacity - length));
        System.arraycopy(data, offset, ensureSamples(), length, n);
        length += n;
    }

    public short[] copyRange(int start, int count) {

        // Ranges outside the stored samples give null instead of an exception.
        if (start < 0 || count < 0 || start + count > length) {
            return null;
        }

        short[] result = new short[count];

        System.arraycopy(ensureSamples(), start, result, 0, count);

        return result;

    }

    public int getLength() {
        return length;
    }


    @Override
    public String toString() {
        return "capacity = " + ensureSamples().length + ", len = " + length;
    }


}
