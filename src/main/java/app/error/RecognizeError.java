/*
 * List of local recognition failures with negative codes from -200 to -209, kept apart from
 * HttpError's positive 4000 range. RecognizeException(RecognizeError) reads the package-private
 * code and message directly, so both must stay visible within this package or that constructor
 * stops compiling.
 */
package app.error;

public enum RecognizeError {
	AUDIO_RECORD_MULTIPLE_START(-200,"audio record multiple start"),//重复启动录音
	AUDIO_RECORD_START_FAILED(-201,"audio record start failed"),//录音启动失败
	AUDIO_RECORD_INIT_FAILED(-202,"audio record init failed"),//录音初始化失败
	REQUEST_PARA_ERROR(-203,"request para error"),        //请求参数错误
	AUDIO_DETECTOR_START_FAILED(-204,"audio detector start failed"),//静音检测器 启动失败
	AUDIO_RECOGNIZE_THREAD_START_FAILED(-205,"audio recognize thread start failed"),//识别线程 启动失败
	AUDIO_SILENCE_TIMEOUT(-206,"audio silence timeout"),                //静音超时
	AUDIO_SOURCE_DATA_NULL(-207,"PcmAudioDataSource is null"),
	AUDIO_RECOGNIZE_RESULT_LISTENER_NULL(-208,"AudioRecognizeResultListener is null"),
	AUDIO_RECOGNIZE_REQUEST_NULL(-209,"AudioRecognizeRequest is null");

	final int code;
	final String message;
    RecognizeError(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
