/*
 * Holds a text recognition result: a long id, a direction, a count, and a list of WordsResultBean
 * entries that each carry one words string.
 */
package com.selbenia.korean.english.translator.bean;

import java.util.List;

public class OcrResultBean {
    private long log_id;
    private int direction;
    /**
     * Stored as given and not computed from words_result, so the two can differ.
     */
    private int words_result_num;
    /**
     * Null until setWords_result is called.
     */
    private List<WordsResultBean> words_result;

    public int getDirection() {
        return direction;
    }

    public long getLog_id() {
        return log_id;
    }

    public List<WordsResultBean> getWords_result() {
        return words_result;
    }

    public int getWords_result_num() {
        return words_result_num;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setLog_id(long log_id) {
        this.log_id = log_id;
    }

    public void setWords_result(List<WordsResultBean> words_result) {
        this.words_result = words_result;
    }

    public void setWords_result_num(int words_result_num) {
        this.words_result_num = words_result_num;
    }

    public static class WordsResultBean {
        private String words;

        public String getWords() {
            return words;
        }

        public void setWords(String words) {
            this.words = words;
        }
    }
}
