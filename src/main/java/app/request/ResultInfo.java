/*
 * Immutable recognition result: the code and message from ErrorInfo plus a result id, a sequence
 * number, the text, a sentence index and a flag that marks the final result.
 */
package app.request;

public class ResultInfo  extends ErrorInfo {//识别结果
    private final String resultId;
    private final int seq;
    private final String text;
    /**会话 cookie*/
	@Deprecated
    private final String cookie;
    ///句子序号
    private final int sentenceIndex;
	/**是否为最终结果**/
    private final  boolean finalResult;

    /**
     * This constructor always sets cookie to "". Only the deprecated constructor can set cookie.
     */
    public ResultInfo(String resultId, int seq, String text, int code, String message, boolean isFinal, int sliceType, int sentenceIndex, int asrCode, int triggerCode) {
        super(code, message);
        this.resultId = resultId;
        this.seq = seq;
        this.text = text;
        this.cookie = "";
        // The isFinal argument is stored as finalResult and read back through isFinal().
        this.finalResult = isFinal;
        this.sentenceIndex = sentenceIndex;
    }


    @Deprecated
    public ResultInfo(String resultId, int seq, String text, int code, String message, String cookie, boolean isFinal, int sliceType, int sentenceIndex) {
        super(code, message);
        this.resultId = resultId;
        this.seq = seq;
        this.text = text;
        this.cookie = cookie;
        this.finalResult = isFinal;
        this.sentenceIndex = sentenceIndex;

    }

    @Deprecated
    public String getCookie() {
        return cookie;
    }

    public int getSentenceIndex() {
        return sentenceIndex;
    }

    public int getSeq() {
        return seq;
    }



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
