/*
 * Wraps a single ResponseBean that holds an audio duration, a request id, a result string, a word
 * list and a word size, each with a getter and setter.
 */
package com.selbenia.korean.english.translator.bean;

public class OneSpeedResultBean {
    /**
     * Null until setResponse is called, so readers must check it before reaching Result.
     */
    private ResponseBean Response;

    public ResponseBean getResponse() {
        return Response;
    }

    public void setResponse(ResponseBean Response) {
        this.Response = Response;
    }

    public static class ResponseBean {
        private int AudioDuration;
        private String RequestId;
        private String Result;
        /**
         * Typed as Object, so any value set here is kept without a fixed structure and must be
         * cast by whoever reads it.
         */
        private Object WordList;
        private int WordSize;

        public int getAudioDuration() {
            return AudioDuration;
        }

        public String getRequestId() {
            return RequestId;
        }

        public String getResult() {
            return Result;
        }

        public Object getWordList() {
            return WordList;
        }

        public int getWordSize() {
            return WordSize;
        }

        public void setAudioDuration(int AudioDuration) {
            this.AudioDuration = AudioDuration;
        }

        public void setRequestId(String RequestId) {
            this.RequestId = RequestId;
        }

        public void setResult(String Result) {
            this.Result = Result;
        }

        public void setWordList(Object WordList) {
            this.WordList = WordList;
        }

        public void setWordSize(int WordSize) {
            this.WordSize = WordSize;
        }
    }
}
