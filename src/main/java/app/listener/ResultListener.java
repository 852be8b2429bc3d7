package app.listener;

import app.error.RecognizeException;
import app.error.ServiceException;
import app.request.RecognizeRequest;
import app.request.ResultInfo;

/**
 * 识别结果回调接口
 */
public interface ResultListener{
	/**识别文本回调
	 *
	 * @param request 请求对象
	 */
	public void onText(RecognizeRequest request,String resultText);

	/**中间结果
	 *
	 * @param request 请求对象
	 * @param partialResult 中间结果
	 * @param index 序号
	 */
	public void onPartialResult(RecognizeRequest request,ResultInfo partialResult,int index);

	/**识别失败
	 *
	 * @param request 请求对象
	 * @param recognize 识别异常
	 * @param error 服务异常
	 */
	public void	onFailure(RecognizeRequest request,RecognizeException recognize,ServiceException error);

    /**识别结束
     *
     * @param request 请求对象
     * @param sentence 识别结果
	 * @param sentenceIndex 句子序号
     */
    public void onEnd(RecognizeRequest request, ResultInfo sentence, int sentenceIndex);
}
