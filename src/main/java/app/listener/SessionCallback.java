package app.listener;

import app.request.RecognizeRequest;

/**
 * 识别会话回调接口
 */
public interface SessionCallback {

	/**
	 * 本次识别启动
	 * @param request 请求对象
	 */
	void onSessionStart(RecognizeRequest request);

	/**
	 * 本次识别结束
	 * @param request 请求对象
	 */
	void onSessionEnd(RecognizeRequest request);
}
