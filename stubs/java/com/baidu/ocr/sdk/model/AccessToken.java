// Stand-in: the OCR SDK's access token, which only an accepted licence would give.
package com.baidu.ocr.sdk.model;

public class AccessToken {
}
