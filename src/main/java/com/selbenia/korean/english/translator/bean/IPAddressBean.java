/*
 * Holds three strings, cip, cid and cname, each starting as an empty string, so a getter returns
 * null only after its setter has been given null.
 */
package com.selbenia.korean.english.translator.bean;

public class IPAddressBean {
    public String getCid() {
        return cid;
    }

    public String getCip() {
        return cip;
    }

    public String getCname() {
        return cname;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setCip(String cip) {
        this.cip = cip;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    private String cip     = "";
    private String cid     = "";
    private String cname   = "";
}
