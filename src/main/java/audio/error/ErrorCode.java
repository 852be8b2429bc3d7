/*
 * Error codes with messages for recorder and recognition failures, numbered -200 to -207.
 */
package audio.error;

public enum ErrorCode {

    /* AudioRecord */
    AUDIO_RECORD_INIT_FAILED(-200, "AudioRecord init failed"),
    AUDIO_RECORD_START_FAILED(-201, "AudioRecord start failed"),
    AUDIO_RECORD_MULTI_START(-202, "AudioRecord multi start"),

    /* 声音识别基本异常 */
    AUDIO_DETECTOR_START_FAILED(-203, "Audio detector start failed"),
    AUDIO_RECOGNIZE_THREAD_START_FAILED(-204, "audio recognize thread start failed"),
    AUDIO_SOURCE_DATA_NULL(-205, "audio source data is null"),
    AUDIO_SOURCE_FILE_NOT_EXIT(-206, "audio source file not exist"),
    AUDIO_FLOW_TIMEOUT(-207, "audio flow timeout"),
    ;

    /**
     * Package-visible, so AudioRecognizeException in the same package reads code and message
     * directly; the enum declares no getters.
     */
    int code;

    String message;


    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

}
