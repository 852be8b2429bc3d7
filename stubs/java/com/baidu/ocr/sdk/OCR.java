// Stand-in: the OCR SDK's entry point. Its licence check always refuses, so no access token is
// ever granted, and recognition without one is refused with an OCRError.
package com.baidu.ocr.sdk;

import android.content.Context;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;

import java.io.File;

public class OCR {
    private static OCR instance;

    private OCR() {
    }

    public static synchronized OCR getInstance(Context context) {
        if (instance == null) {
            instance = new OCR();
        }
        return instance;
    }

    public void initAccessToken(OnResultListener<AccessToken> listener, String licenseFile, Context context) {
        listener.onError(new OCRError("licence " + licenseFile + " refused"));
    }

    /**
     * Recognises the lines of text in the image file in the given language ("KOR", "ENG") and
     * answers with their JSON. It needs the access token that initAccessToken never grants, so it
     * is refused.
     */
    public void recognizeGeneralBasic(File image, String languageType, OnResultListener<String> listener) {
        listener.onError(new OCRError("no access token: the licence was not accepted"));
    }
}
