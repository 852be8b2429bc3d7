/*
 * Keeps named audio flows, each with a fixed-capacity sample buffer, a frame counter and a
 * finished flag, looked up by name in a map. Callers register a flow with addFlow, append samples
 * with feed and end it with finish. Each write hands the written array to the listener, and a true
 * reply advances the flow's index. getInfo gives a snapshot of how many buffered samples lie past
 * index frames, and read copies a range already buffered. feed, read and getInfo return -1 or null
 * for a name never added.
 */
package audio.buffer;

import app.log.LogUtil;
import audio.callback.FlowListener;
import java.util.HashMap;
import java.util.Map;

/**
 * Flow管理类
 */
public class AudioFlowManager {

    private final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(AudioFlowManager.class);

    private final int capacity;
    private final int frameSize;

    /**
     * May stay null; then onData returns false, so no flow's index ever advances, and onFinish
     * does nothing.
     */
    private FlowListener listener;

    /**
     * Keyed by flow name; addFlow with a name already present replaces its entry and drops that
     * entry's buffered samples.
     */
    private final Map<String, FlowEntry> flows;

    public AudioFlowManager(int frameSize, int capacity) {
        this(frameSize, capacity, null);
    }

    public AudioFlowManager(int frameSize, int capacity, FlowListener listener) {
        this.frameSize = frameSize;
        this.capacity = capacity;
        this.listener = listener;
        flows = new HashMap<>();
    }

    /**
     * Each new entry takes this manager's frameSize and capacity and starts with index 0 and
     * finished false.
     */
    public void addFlow(String flow) {
        FlowEntry entry = new FlowEntry(flow, frameSize, capacity);
        flows.put(flow, entry);
    }


    /**
     * 写入数据
     * 返回写入序号
     */
    public int feed(String flow, short[] data, int offset, int length) {

        // Returns -1 for an unknown flow; the entry also returns -1 for null data or a finished
        // flow, and otherwise its index after the write.
        FlowEntry entry = flows.get(flow);

        if (entry == null) return -1;

        return entry.write(data, offset, length);

    }

    public void reset(String flow) {
        flows.get(flow).reset();
    }

    /**
     * 流结束
     *
     * @param flow 流名
     */
    public void finish(String flow) {

        FlowEntry entry = flows.get(flow);

        if (entry == null) return;

        entry.finish();

    }

    /**
     * Returns null both for an unknown flow, which is logged, and for a range beyond what the flow
     * has buffered.
     */
    public short[] read(String flow, int start, int count) {

        FlowEntry entry = flows.get(flow);
        if (entry != null) {
            return entry.read(start, count);
        }
        LogUtil.info(log,"the audio flow is null..");
        return null;
    }

    public FlowInfo getInfo(String flow) {

        FlowEntry entry = flows.get(flow);

        if (entry != null)
            return entry.getInfo();

        return null;

    }


    public void setListener(FlowListener listener) {
        this.listener = listener;
    }


    /**
     * Immutable snapshot of one entry, built while holding that entry's lock.
     */
    public class FlowInfo {

        final int index;
        final int frameSize;
        final int remaining;
        final boolean finished;

        public FlowInfo(int index, int frameSize, int remaining, boolean finished) {
            this.index = index;
            this.frameSize = frameSize;
            this.remaining = remaining;
            this.finished = finished;
        }

        public int getIndex() {
            return index;
        }

        public int getRemaining() {
            return remaining;
        }

        public int getFrameSize() {
            return frameSize;
        }

        public boolean isFinished() {
            return finished;
        }

    }

    /**
     * Per-flow state; write, finish and getInfo synchronize on the entry itself.
     */
    class FlowEntry {

        final String name;
        final ShortBuffer buffer;

        boolean finished;

        int frameSize;
        /**
         * Counts writes the listener accepted, not samples.
         */
        int index;

        /**
         * The last array written to this flow; finish() passes it on.
         */
        short[] lastSamples;

        FlowEntry(String name, int frameSize, int capacity) {
            this.name = name;
            buffer = new ShortBuffer(capacity);
            finished = false;
            this.frameSize = frameSize;
            index = 0;
        }

        private boolean onData(AudioData data) {
            if (listener != null) {
                return listener.onData(name, index, data);
            } else return false;
        }

        private void onFinish(AudioData data) {

            if (listener != null) {
                listener.onFinish(name, index, data);
            }

        }

        /**
         * The buffer keeps only the part that fits its capacity, but the listener always receives
         * the whole data array, whatever offset and length are.
         */
        synchronized int write(short[] data, int offset, int length) {

            if (data == null) {
                return -1;
            }

            if (finished) {
                return -1;
            }

            // Set before the callback, so a finish() after this write sees this array.
            lastSamples = data;
            buffer.write(data, offset, length);
            // Three writes answered true, false, true leave index at 2.
            if (onData(new AudioData(data))) {
                index++;
            }
            return index;

        }

        /**
         * Besides emptying the buffer and zeroing index, this marks the flow finished, so later
         * writes return -1.
         */
        void reset() {
            buffer.clear();
            finished = true;
            index = 0;
        }

        /**
         * Does not check finished first, so each call notifies the listener again.
         */
        synchronized void finish() {

            finished = true;

            // Wraps the latest array written to this flow. It wraps null if nothing has been
            // written yet.
            onFinish(new AudioData(lastSamples));

        }

        public short[] read(int start, int count) {
            return buffer.copyRange(start, count);
        }

        synchronized FlowInfo getInfo() {

            int bufferedLength = buffer.getLength();
            // With frameSize 160, 500 buffered samples and index 2, remaining is 500 - 320 = 180.
            int remaining = bufferedLength - index * frameSize;

            return new FlowInfo(index, frameSize, remaining, finished);

        }

    }


}
