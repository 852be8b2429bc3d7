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
	public void onText(RecognizeRequest request,String resutText);

	/**识别出错
	 *
	 * @param request 请求对象
	 * @param errorInfo 错误信息
	 * @param stage 阶段
	 */
	public void onError(RecognizeRequest request,ResultInfo errorInfo,int stage);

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
     * @param partialResult 识别结果
	 * @param chunkType 分句类型
     */
    public void onEnd(RecognizeRequest request, ResultInfo partialResult, int chunkType);
}
