package audio.record;

import audio.error.AudioRecognizeException;

/**
 * start() must come before read() and stop() after. getSampleCount gives the read size the source
 * suggests.
 */
public interface AudioSource {

    /**
     * 从声音源采集预处理数据
     *
     * @param buf    存储数据的数组
     * @param length 读取长度
     * @return 返回采集到的数据长度
     */
    int read(short[] buf, int length);

    /**
     * @return 分片采集状态
     */
    boolean isRecording();

    /**
     * @return 单次获取的音频量
     */
    int getSampleCount();

    /**
     * 启动音频数据源
     *
     * @throws AudioRecognizeException 启动异常
     */
    void start() throws AudioRecognizeException;


    /**
     * 停止声音采集
     */
    void stop();

}
