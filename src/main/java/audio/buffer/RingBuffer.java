/*
 * Fixed-size circular store of 16-bit samples that keeps only the newest capacity samples. write
 * copies data in after rear, wrapping to index 0. Once the store is full, front moves with rear,
 * so the oldest samples get overwritten. readAll copies from front onward in order.
 */
package audio.buffer;

/**
 * 环形缓冲区
 */
public class RingBuffer {

    private final int capacity;

    /**
     * Number of stored samples, never above capacity.
     */
    private int length;

    private short[] samples;

    private int front;//头

    private int rear;//尾


    public RingBuffer(int capacity) {
        this.capacity = capacity;
        this.length = 0;
        this.front = 0;
        this.rear = 0;
        samples = new short[capacity];
    }

    public void write(short[] data) {

        if (data == null) return;

        // An input longer than capacity keeps only its last capacity samples; capacity 4 and six
        // inputs keep inputs 2 to 5.
        if (data.length > capacity) {
            System.arraycopy(data, data.length - capacity, samples, 0, capacity);
            length = capacity;
            front = 0;
            rear = capacity;
            return;
        }


        if (rear + data.length <= capacity) {
            System.arraycopy(data, 0, samples, rear, data.length);
            length = Math.min(length + data.length, capacity);
            rear += data.length;
            front = length == capacity ? rear : front;
        } else {

            // Capacity 8, rear 6, four samples: two go to 6 and 7, two to 0 and 1, and rear
            // becomes 10 % 8 = 2.
            System.arraycopy(data, 0, samples, rear, capacity - rear);
            System.arraycopy(data, capacity - rear, samples, 0, data.length - capacity + rear);

            length = Math.min(length + data.length, capacity);

            rear = (rear + data.length) % capacity;
            front = length == capacity ? rear : front;

        }

    }

    public short[] readAll() {

        if (length == 0) return new short[0];
        short[] out = new short[length];

        System.out.println(String.format("front=%d, rear = %d, len = %d", front, rear, length));

        // rear above front means one contiguous run; when full, rear equals front (or front equals
        // capacity), so the two-piece copy is taken.
        if (rear > front) {
            System.arraycopy(samples, front, out, 0, length);
        } else {

            System.arraycopy(samples, front, out, 0, capacity - front);
            System.arraycopy(samples, 0, out, capacity - front, length - capacity + front);


        }

        return out;

    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return "capacity = " + samples.length + ", len = " + length;
    }

}
