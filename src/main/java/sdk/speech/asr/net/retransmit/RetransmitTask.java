package sdk.speech.asr.net.retransmit;

import asr.recognize.task.AudioRecognizeTask.AudioSlice;
import audio.buffer.AudioData;
import audio.buffer.AudioFlowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Sends a voice flow again from the slice the server asked for: the flow's samples are cut into
 * slices of the flow's frame size, seq startSeq to the last, and put back on the slice queue; a
 * finished flow ends with its end slice. cancel() takes back the slices not yet sent.
 */
public class RetransmitTask {
    private final String voiceId;
    private final int startSeq;
    private final int endSeq;
    private final short[] samples;
    private final AudioFlowManager.FlowInfo flowInfo;
    private final BlockingQueue<AudioSlice> sliceQueue;
    private final List<AudioSlice> queued = new ArrayList<>();

    public RetransmitTask(String voiceId, int startSeq, short[] samples, AudioFlowManager.FlowInfo flowInfo,
                          BlockingQueue<AudioSlice> sliceQueue) {
        this.voiceId = voiceId;
        // A negative start is clamped to 0, so sending begins at the flow's first slice.
        this.startSeq = Math.max(startSeq, 0);
        // A null array gives empty data slices.
        this.samples = samples == null ? new short[0] : samples;
        this.flowInfo = flowInfo;
        this.sliceQueue = sliceQueue;
        // Seq of the last slice sent: the end slice of a finished flow, else the last data slice.
        this.endSeq = flowInfo.isFinished() ? flowInfo.getIndex() : flowInfo.getIndex() - 1;
    }

    public int getStartSeq() {
        return startSeq;
    }

    public int getEndSeq() {
        return endSeq;
    }

    public synchronized void send() {
        int frameSize = flowInfo.getFrameSize();
        // Data slices run from startSeq to index - 1. A start at or past the index sends none,
        // only the end slice.
        for (int seq = startSeq; seq < flowInfo.getIndex(); seq++) {
            // The bounds stay inside the samples even when the flow holds fewer than index *
            // frameSize.
            int from = Math.min(seq * frameSize, samples.length);
            // The last data slice takes all the samples left: 12900 samples, frame 1600 and index
            // 8 give a last slice of 1700.
            int to = seq == flowInfo.getIndex() - 1 ? samples.length : Math.min(from + frameSize, samples.length);
            queue(new AudioSlice(voiceId, seq, 0, new AudioData(Arrays.copyOfRange(samples, from, to))));
        }
        if (flowInfo.isFinished()) {
            // End slice: seq equal to the index, flag 1, no samples.
            queue(new AudioSlice(voiceId, flowInfo.getIndex(), 1, new AudioData(new short[0])));
        }
    }

    private void queue(AudioSlice slice) {
        // Remembered so that cancel() removes only the slices this task queued.
        queued.add(slice);
        sliceQueue.add(slice);
    }

    public synchronized void cancel() {
        // Slices the sender already took stay sent; only those still waiting are removed.
        sliceQueue.removeAll(queued);
        queued.clear();
    }
}
