package app.request;

/**
 * The code and message inherited from ErrorInfo let a result also carry a status.
 */
public class ResultInfo  extends ErrorInfo {//识别结果
    private final String resultId;
    private final int index;
    private final String text;
    /**原始文本*/
	@Deprecated
    private final String rawText;
    ///时长（毫秒）
    private final int durationMs;
	/**是否为最终结果**/
    private final  boolean finalResult;

    /**
     * This constructor always sets rawText to "". Only the deprecated constructor can set rawText.
     */
    public ResultInfo(String resultId, int index, String text, int code, String message, boolean isFinal, int lpcSurplus, int durationMs, int asrCode, int triggerCode) {
        super(code, message);
        this.resultId = resultId;
        this.index = index;
        this.text = text;
        this.rawText = "";
        this.finalResult = isFinal;
        this.durationMs = durationMs;
    }


    @Deprecated
    public ResultInfo(String resultId, int index, String text, int code, String message, String rawText, boolean isFinal, int lpcSurplus, int durationMs) {
        super(code, message);
        this.resultId = resultId;
        this.index = index;
        this.text = text;
        this.rawText = rawText;
        this.finalResult = isFinal;
        this.durationMs = durationMs;

    }

    @Deprecated
    public String getRawText() {
        return rawText;
    }

    public int getDurationMs() {
        return durationMs;
    }

    public int getIndex() {
        return index;
    }



    /**
     * This returns true only when the constructor was given isFinal = true.
     */
    public boolean isFinal() {
        return finalResult;
    }

    public String getText() {
        return text;
    }

    public String getResultId() {
        return resultId;
    }


}
