package app.listener;

import app.request.RecognizeRequest;

/**
 * 录音监听回调接口
 */
public interface AudioCallback {

    /**
     * 录音开始
     * @param request 请求对象
     */
    void onRecordStart(RecognizeRequest request);

    /**
     * 音量等级
     * @param request 请求对象
     * @param level   音量等级
     */
    void onVolume(RecognizeRequest request, int level);

    /**
     * 当前进度回调
     * @param request 请求对象
     * @param currentMs 当前进度
     */
    void onProgress(RecognizeRequest request, int currentMs);

    /**
     * 静音过程回调
	 * @param request 请求对象
     * @param remainMs 剩余静音时长
     */
    void onSilence(RecognizeRequest request, int remainMs);

    /**
     * 有效语音处理
     * @param data     原始音频数据
     * @param byteSize 数据长度
     */
    void onAudioData(short[] data, int byteSize);

    /**
     * 语音结束 返回识别录音时长
	 * @param request 请求对象
     * @param duration 录音时长
     */
    void onSpeechEnd(RecognizeRequest request, int duration);

    /**
     * 录音结束
	 * @param request 请求对象
     */
    void onRecordStop(RecognizeRequest request);

}
