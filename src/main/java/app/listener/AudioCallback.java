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
     * 一段语音开始识别
     * @param request 请求对象
     * @param voiceIndex 语音序号
     */
    void onRecognizeStart(RecognizeRequest request, int voiceIndex);

    /**
     * 一段语音识别结束
     * @param request 请求对象
     * @param voiceIndex 语音序号
     */
    void onRecognizeFinish(RecognizeRequest request, int voiceIndex);

    /**
     * 音量等级
	 * @param request 请求对象
     * @param volume 音量等级
     */
    void onVolume(RecognizeRequest request, int volume);

    /**
     * 有效语音处理
     * @param data     原始音频数据
     * @param length 数据长度
     */
    void onAudioData(short[] data, int length);

    /**
     * 一段语音开始
	 * @param request 请求对象
     * @param voiceIndex 语音序号
     */
    void onFlowStart(RecognizeRequest request, int voiceIndex);

    /**
     * 录音结束
	 * @param request 请求对象
     */
    void onRecordStop(RecognizeRequest request);

}
