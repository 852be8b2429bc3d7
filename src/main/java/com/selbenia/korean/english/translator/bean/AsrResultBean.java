/*
 * Holds one recognized sentence and its translation, both changeable through setters, and can be
 * written to and read from a Parcel.
 */
package com.selbenia.korean.english.translator.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AsrResultBean implements Parcelable {
    private String origText;
    private String transText;

    public AsrResultBean(String origText, String transText) {
        this.origText = origText;
        this.transText = transText;
    }

    public String getOrigText() {
        return origText;
    }

    public String getTransText() {
        return transText;
    }

    public void setOrigText(String origText) {
        this.origText = origText;
    }

    public void setTransText(String transText) {
        this.transText = transText;
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This method and the Parcel constructor must handle origText and then transText in the same
     * order, or the two fields swap when read back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.origText);
        dest.writeString(this.transText);
    }

    protected AsrResultBean(Parcel in) {
        this.origText  = in.readString();
        this.transText = in.readString();
    }

    /**
     * Parcelable requires this field to rebuild beans, which it does through the Parcel
     * constructor.
     */
    public static final Creator<AsrResultBean> CREATOR = new Creator<AsrResultBean>() {
        @Override
        public AsrResultBean createFromParcel(Parcel source) {
            return new AsrResultBean(source);
        }

        @Override
        public AsrResultBean[] newArray(int size) {
            return new AsrResultBean[size];
        }
    };
}
