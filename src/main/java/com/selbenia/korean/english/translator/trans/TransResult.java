package com.selbenia.korean.english.translator.trans;

import java.util.List;

/**
 * The web translation API's reply: one trans_result item per line of the query.
 */
public class TransResult {
    /**
     * Named after the reply's key. It stays null when the reply has none.
     */
    private List<TransResultBean> trans_result;

    public List<TransResultBean> getTrans_result() {
        return trans_result;
    }

    public static class TransResultBean {
        /**
         * The translated text of one line.
         */
        private String dst;

        public String getDst() {
            return dst;
        }
    }
}
