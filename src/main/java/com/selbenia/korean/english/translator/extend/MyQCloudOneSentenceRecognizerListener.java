/*
 * Callbacks a recognizer sends: a result or exception, and recording start and stop.
 */
package com.selbenia.korean.english.translator.extend;

public interface MyQCloudOneSentenceRecognizerListener {

    public void recognizeResult(MyQCloudOneSentenceRecognizer recognizer, String result, Exception exception);

    public void didStartRecord();

    public void didStopRecord();
}
