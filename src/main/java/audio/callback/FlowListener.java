package audio.callback;

import audio.buffer.AudioData;

/**
 * The value returned by onData decides whether the flow's index advances.
 */
public interface FlowListener {

    /**
     * 数据传输消息
     *
     * @param flow  流名
     * @param index 接收的分片数
     */
    boolean onData(String flow, int index, AudioData data);

    /**
     * 结束传输消息
     *
     * @param flow  流名
     * @param index 分片总数
     */
    void onFinish(String flow, int index, AudioData data);


}
