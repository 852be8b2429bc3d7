package m.xz.universal.db;

/**
 * One row of the translate table: the text, its translation and the source language label.
 */
public class TranslateBean {
    /**
     * The id is filled in by a query and stays 0 for a new bean. Insert never writes it.
     */
    private int id;
    private String strOrigin;
    private String strResult;
    private String originLan;

    public int getId() {
        return id;
    }

    public String getStrOrigin() {
        return strOrigin;
    }

    public void setStrOrigin(String strOrigin) {
        this.strOrigin = strOrigin;
    }

    public String getStrResult() {
        return strResult;
    }

    public void setStrResult(String strResult) {
        this.strResult = strResult;
    }

    public String getOriginLan() {
        return originLan;
    }

    public void setOriginLan(String originLan) {
        this.originLan = originLan;
    }
}
